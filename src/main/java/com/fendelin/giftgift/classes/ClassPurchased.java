/*
 * Stores purchase records in their own SQLite database file and turns server purchase responses
 * into those records. Rows enter through the insert overloads, which all use insert or replace,
 * and come back out through getAll and getById via convertCtoO. The deleteFirst overloads wipe the
 * table and then store a single purchase. The GsonPurchase path flattens the order's egoods,
 * virtuals or customcart list into the item, redeem and text columns, and
 * convertGSONToObjPurchased does the same flattening without writing to the database.
 */
package com.fendelin.giftgift.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ClassPurchased extends SQLiteOpenHelper {
    String sql;
    Context c;
    String TABLE_NAME = "tablepurchase";

    public ClassPurchased(Context context) {
        // This is a separate database file at version 12, and onUpgrade rebuilds any older
        // version.
        super(context, "db_purchase", null, 12);
        c = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        createTable(db);

    }

    private void createTable(SQLiteDatabase db) {
        // The unique purchaseCode constraint is what makes insert or replace overwrite: a second
        // row with the same purchase code removes the first. Nulls are written as the text null,
        // so two purchases that both lack a code also collide.
        String sql = "CREATE TABLE if not exists `tablepurchase` (" +
                "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                " `orderid` INTEGER DEFAULT 0,"+
                "\t`item`\tTEXT," +
                "\t`price`\tTEXT," +
                "\t`date`\tTEXT," +
                "\t`redeem`\tTEXT , `paymentGate` text, `paymentRef` text, `purchaseCode` text , `text` text ,isWallet tinyint(1) default 0, unique(purchaseCode))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data: the table and every stored purchase are dropped, and an
        // empty table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    public ArrayList<ObjectPurchased> getAll() {
        ArrayList<ObjectPurchased> ol = new ArrayList<>();
        // date is a TEXT column, so newest-first is a string comparison and matches time order
        // only if the stored dates sort that way as text.
        sql = "select * from " + TABLE_NAME + " order by date desc";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                ObjectPurchased o = convertCtoO(c);
                ol.add(o);
            } while (c.moveToNext());
        }
        c.close();
        return ol;
    }

    public ObjectPurchased getById(int id) {
        ObjectPurchased o = new ObjectPurchased();
        // A missing id yields the empty ObjectPurchased created above, not null.
        sql = "select * from " + TABLE_NAME + " where id =" + id;
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            o = convertCtoO(c);
        }
        c.close();
        return o;
    }

    public void insert(ObjectPurchased o) {
        sql = "insert or replace into " + TABLE_NAME
                + " (orderid , item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?,?)";
        // A null price is stored as 0. The wallet flag comes from the object itself and is written
        // as 1 or 0.
        getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.orderid), String.valueOf(o.item),
                String.valueOf(o.price != null ? o.price : 0), String.valueOf(o.date), String.valueOf(o.redeem),
                String.valueOf(o.paymentGate), String.valueOf(o.paymentRef), String.valueOf(o.purchaseCode),
                String.valueOf(o.text), (o.isWallet) ? 1 : 0});
    }
    public void insert(ObjectPurchased o,boolean isWallet) {
        sql = "insert or replace into " + TABLE_NAME
                + " (orderid , item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text ,iswallet) values (?,?,?,?,?,?,?,?,?,?)";
        // This is the same statement as the single-argument insert, except that the wallet flag
        // comes from the parameter and o.isWallet is ignored.
        getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.orderid), String.valueOf(o.item),
                String.valueOf(o.price != null ? o.price : 0), String.valueOf(o.date), String.valueOf(o.redeem),
                String.valueOf(o.paymentGate), String.valueOf(o.paymentRef), String.valueOf(o.purchaseCode),
                String.valueOf(o.text), (isWallet) ? 1 : 0});
    }
    public void insert(GsonPurchaseHistory o) {
        sql = "insert or replace into " + TABLE_NAME
                        + "(orderid ,date ,paymentGate ,paymentRef, purchaseCode,item ,price,redeem,text) values (?,?,?,?,?,?,?,?,?)";
        // History rows map title to item, the egoods string to redeem and virtuals to text.
        // totalprice is bound as an int, and the wallet column is not listed, so it takes its
        // default of 0.
        getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.orderid), String.valueOf(o.datetime),
                String.valueOf(o.paymentgateway), String.valueOf(o.paymentref), String.valueOf(o.purchasecode),
                String.valueOf(o.title), o.totalprice, String.valueOf(o.egoods), String.valueOf(o.virtuals)});
    }

    public void insertAll(ArrayList<ObjectPurchased> ol) {
        for (ObjectPurchased o : ol) {
            sql = "insert or replace into " + TABLE_NAME
                    + " (orderid , item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?,?)";
            // Each row is its own statement with no enclosing transaction. Here a null price is
            // written as the text null rather than 0.
            getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(o.orderid), String.valueOf(o.item),
                    String.valueOf(o.price), String.valueOf(o.date), String.valueOf(o.redeem),
                    String.valueOf(o.paymentGate), String.valueOf(o.paymentRef), String.valueOf(o.purchaseCode),
                    String.valueOf(o.text), (o.isWallet) ? 1 : 0});
        }
    }

    private ObjectPurchased convertCtoO(Cursor c) {
        ObjectPurchased o = new ObjectPurchased();
        // The id is read by position, which relies on it being the table's first column.
        o.id = c.getInt(0);
        o.orderid = c.getInt(c.getColumnIndex("orderid"));
        o.item = c.getString(c.getColumnIndex("item"));
        o.redeem = c.getString(c.getColumnIndex("redeem"));
        o.date = c.getString(c.getColumnIndex("date"));
        o.price = c.getString(c.getColumnIndex("price"));
        o.paymentGate = c.getString(c.getColumnIndex("paymentGate"));
        o.paymentRef = c.getString(c.getColumnIndex("paymentRef"));
        o.purchaseCode = c.getString(c.getColumnIndex("purchaseCode"));
        o.text = c.getString(c.getColumnIndex("text"));
        try {

            // If reading the flag throws, the exception is caught, isWallet stays false and the
            // rest of the row is still returned.
            o.isWallet = c.getInt(c.getColumnIndex("iswallet")) == 1;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return o;
    }

    public boolean isFirst() {
        boolean isFirst = true;

        sql = "select * from " + TABLE_NAME;

        Cursor c = getReadableDatabase().rawQuery(sql, null);

        if (c.moveToFirst()) {
            isFirst = false;
            c.close();
        } else {
            c.close();
            isFirst = true;
        }
        return isFirst;
    }

    /**
     * Clears every purchase and then stores only this one, so the table ends up holding just this
     * purchase.
     */
    public void deleteFirst(GsonPurchase o ,boolean isWallet) {
        sql = "delete from " + TABLE_NAME;
        getWritableDatabase().execSQL(sql);
        insert(o ,isWallet);
    }

    public void deleteFirst(GsonPurchaseHistory o) {
        sql = "delete from " + TABLE_NAME;
        getWritableDatabase().execSQL(sql);
        insert(o);
    }

    public void deleteFirst(ObjectPurchased o, boolean isWallet) {
        sql = "delete from " + TABLE_NAME;
        getWritableDatabase().execSQL(sql);
        insert(o ,isWallet);
    }

    public void deleteAll() {
        sql = "delete from " + TABLE_NAME;
        getWritableDatabase().execSQL(sql);
    }

    public void insert(GsonPurchase obj,boolean isWallet) {


        GsonPurchase.Result o = obj.result;

        String price = o.totalprice;
        String item = "";
        String redeem = "";
        String text = "";
        int orderid = o.orderid;
        // Only the first non-empty list counts, checked in the order egoods, virtuals, customcart,
        // and item is the title of its first entry. If all three are empty, item, redeem and text
        // stay empty strings.
        if (o.egoods != null && o.egoods.size() > 0) {
            item = obj.result.egoods.get(0).title;
            for (int i = 0; i < o.egoods.size(); i++) {
                // Each egood adds the value of its first data entry plus a newline, so values A
                // and B give "A\nB\n". An egood with an empty data list throws here.
                redeem += o.egoods.get(i).data.get(0).value + "\n";
            }
        } else if (o.virtuals != null && o.virtuals.size() > 0) {
            item = o.virtuals.get(0).title;
            for (int i = 0; i < o.virtuals.size(); i++) {
                // Virtual texts and custom cart notes go into text instead of redeem, one per
                // line, each followed by a newline.
                text += o.virtuals.get(i).text + "\n";
            }
        } else if (o.customcart != null && o.customcart.size() > 0) {
            item = o.customcart.get(0).title;
            for (int i = 0; i < o.customcart.size(); i++) {
                text += o.customcart.get(i).note + "\n";
            }
        }

        sql = "insert or replace into " + TABLE_NAME
                        + " (orderid , item , price , date , redeem,paymentGate,paymentRef,purchaseCode , text,iswallet) values (?,?,?,?,?,?,?,?,?,?)";

        getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(orderid), String.valueOf(item),
                String.valueOf(price == null ? 0 : price), String.valueOf(obj.datetime), String.valueOf(redeem),
                String.valueOf(o.paymentgateway), String.valueOf(o.paymentref), String.valueOf(o.purchasecode),
                String.valueOf(text), isWallet ? 1 : 0});
    }

    /**
     * Derives the same values as insert(GsonPurchase, boolean) but does not touch the database.
     * Here a null totalprice stays null and isWallet is always false.
     */
    public ObjectPurchased convertGSONToObjPurchased(GsonPurchase obj) {
        ObjectPurchased b = new ObjectPurchased();

        GsonPurchase.Result o = obj.result;

        String price = o.totalprice;
        String item = "";
        String redeem = "";
        String text = "";
        int orderid = o.orderid;
        if (o.egoods != null && o.egoods.size() > 0) {
            item = obj.result.egoods.get(0).title;
            for (int i = 0; i < o.egoods.size(); i++) {
                redeem += o.egoods.get(i).data.get(0).value + "\n";
            }
        } else if (o.virtuals != null && o.virtuals.size() > 0) {
            item = o.virtuals.get(0).title;
            for (int i = 0; i < o.virtuals.size(); i++) {
                text += o.virtuals.get(i).text + "\n";
            }
        } else if (o.customcart != null && o.customcart.size() > 0) {
            item = o.customcart.get(0).title;
            for (int i = 0; i < o.customcart.size(); i++) {
                text += o.customcart.get(i).note + "\n";
            }
        }

        b.orderid = orderid;
        b.item = item;
        b.price = price;
        b.date = obj.datetime;
        b.redeem = redeem;
        b.paymentGate = o.paymentgateway;
        b.paymentRef = o.paymentref;
        b.purchaseCode = o.purchasecode;
        b.text = text;
        b.isWallet = false;

        return b;
    }
}
