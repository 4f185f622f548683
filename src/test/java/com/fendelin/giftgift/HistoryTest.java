/*
 * Tests the purchase history kept in S.p and the screens that show it. The first test buys on the
 * server, lets MainActivity fill the local store, lists the purchase in ResultActivity, opens its
 * detail dialog and follows it to PurchaseDescActivity, which loads the order's status rows. The
 * second exercises the store directly: which part of a purchase becomes its item text, and how
 * inserts and deleteFirst treat purchase codes. The third closes the order status screen during
 * its load and checks its dialog.
 */
package com.fendelin.giftgift;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelin.giftgift.classes.GsonPurchase;
import com.fendelin.giftgift.classes.ObjectPurchased;
import com.fendelin.giftgift.classes.S;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void menuListsPurchasesAndDetailOpensOrderHistory() throws Exception {
        String login = logIn("buyer");
        buyFromWallet(login, "201");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Opening MainActivity is what fills the local store here; the wait ends once it holds any
        // row.
        waitFor(() -> !S.p.getAll().isEmpty());

        // Built without extras, ResultActivity lists the stored purchases.
        ResultActivity a = Robolectric.buildActivity(ResultActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv);
        View item = lv.getAdapter().getView(0, null, lv);
        assertEquals("گیفت کارت ۲ دلاری اپل", text(item, R.id.tv_comment));
        assertEquals("125,000 تومان", text(item, R.id.tv_money));
        shadowOf(lv).performItemClick(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("گیفت کارت ۲ دلاری اپل"));
        // Confirming the detail dialog starts the order history screen, carrying the user's login
        // token.
        confirm();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(login, i.getStringExtra("logintoken"));

        PurchaseDescActivity p = Robolectric.buildActivity(PurchaseDescActivity.class, i).setup().get();
        final ListView h = p.findViewById(R.id.lv);
        // The order status list comes from the server with three rows; the second carries the paid
        // status text.
        waitFor(() -> h.getAdapter().getCount() == 3);
        assertEquals("پرداخت شد", text(h.getAdapter().getView(1, null, h), R.id.tv_desc));
    }

    @Test
    public void purchasesAreKeyedByPurchaseCodeAndTakeEgoodsOverVirtualsOverCustomcart() {
        // The store starts empty, where isFirst is true.
        assertTrue(S.p.isFirst());
        GsonPurchase o = new Gson().fromJson("{\"datetime\":\"2025-01-01 10:00:00\",\"result\":{\"orderid\":7,\"totalprice\":\"50000\",\"purchasecode\":\"P1\","
                + "\"paymentref\":\"R1\",\"egoods\":[{\"title\":\"کارت\",\"data\":[{\"value\":\"A\"}]},{\"title\":\"کارت\",\"data\":[{\"value\":\"B\"}]}],"
                + "\"virtuals\":[{\"title\":\"سکه\",\"text\":\"v1\"},{\"title\":\"سکه\",\"text\":\"v2\"}],\"customcart\":[{\"title\":\"سفارش\",\"note\":\"n1\"}]}}", GsonPurchase.class);
        ObjectPurchased b = S.p.convertGSONToObjPurchased(o);
        // With egoods present the item is their title and each value is followed by a newline
        // across redeem and text; virtuals and customcart are ignored.
        assertEquals("کارت A\nB\n", b.item + " " + b.redeem + b.text);
        o.result.egoods = null;
        b = S.p.convertGSONToObjPurchased(o);
        assertEquals("سکه v1\nv2\n", b.item + " " + b.redeem + b.text);
        // An empty virtuals list is treated like a missing one, so customcart's note is used.
        o.result.virtuals = new ArrayList<>();
        b = S.p.convertGSONToObjPurchased(o);
        assertEquals("سفارش n1\n", b.item + " " + b.redeem + b.text);

        S.p.insert(o, false);
        assertFalse(S.p.isFirst());
        // Inserting the same purchase code again replaces the row: one row stays and carries the
        // newer reference R2.
        o.result.paymentref = "R2";
        S.p.insert(o, false);
        List<ObjectPurchased> rows = S.p.getAll();
        assertEquals(1, rows.size());
        assertEquals("R2", rows.get(0).paymentRef);
        // A new code adds a second row.
        o.result.purchasecode = "P2";
        S.p.insert(o, false);
        assertEquals(2, S.p.getAll().size());
        // deleteFirst with code P3 leaves P3 as the only row, so both earlier rows go and the
        // given purchase is stored.
        o.result.purchasecode = "P3";
        S.p.deleteFirst(o, false);
        rows = S.p.getAll();
        assertEquals(1, rows.size());
        assertEquals("P3", rows.get(0).purchaseCode);
    }

    @Test
    public void closingOrderStatusWhileItLoadsDismissesItsDialog() {
        // The screen is built and destroyed while this thread holds the server object's monitor,
        // and its loading dialog must already be dismissed after destroy.
        synchronized (server) {
            PurchaseDescActivity p = Robolectric.buildActivity(PurchaseDescActivity.class, new Intent(app, PurchaseDescActivity.class)
                    .putExtra("orderid", 1001).putExtra("logintoken", "")).setup().destroy().get();
            assertFalse(p.dialog.isShowing());
        }
    }
}
