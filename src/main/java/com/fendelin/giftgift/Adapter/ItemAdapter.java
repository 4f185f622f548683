/*
 * Binds a list of products to rows of the other_item layout for an AdapterView. setData stores the
 * data source, an inflater, the context and an ImageLoader. getView then fills each row from index
 * position of that source's parallel lists, reusing recycled rows through a ViewHolder kept in the
 * row's tag. setData must run before the view first asks for getCount, because every other method
 * reads the fields it sets.
 */
package com.fendelin.giftgift.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelin.giftgift.R;
import com.fendelin.giftgift.classes.CashImage.ImageLoader;
import com.fendelin.giftgift.classes.ItemFeedItemList;
import com.fendelin.giftgift.classes.S;

public class ItemAdapter extends BaseAdapter {



    private LayoutInflater myInflater;
    public Context mContext;
    public Activity mActivity;
    public View row;

    public ItemFeedItemList itemList;
    private ImageLoader imgLoader;

    public void setData(ItemFeedItemList mainFeedItemList, Context context,Activity activity){
        this.itemList=mainFeedItemList;
        myInflater = LayoutInflater.from(context);
        mContext=context;
        imgLoader=new ImageLoader(mContext);
        mActivity=activity;
    }

    @Override
    public int getCount() {
        // The row count comes from the id list alone, but the title, price, instock and image
        // lists are read at the same index, so each must be at least this long.
        return itemList.getId().size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself, not the product, so callers look the data up in itemList by
        // index.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever its previous position set, so every field below is set on
        // both branches, including the button's text and its background.
        row = convertView;
        if(row == null){
            holder = new ViewHolder();

            row = myInflater.inflate(R.layout.other_item, null);
            holder.txt_name = ((TextView)row.findViewById(R.id.txt_name));
            holder.txt_price = ((TextView)row.findViewById(R.id.txt_price));
            holder.img_main = (ImageView)row.findViewById(R.id.img_main);
            holder.btn_product = (TextView) row.findViewById(R.id.btn_product);

            row.setTag(holder);
        }else{
            holder = (ViewHolder)row.getTag();
        }
        holder.txt_name.setText(itemList.getTitle().get(position));
        holder.txt_price.setText(S.getdecformat(itemList.getPrice().get(position))+" "+mContext.getResources().getString(R.string.currency));
        // Stock is compared as the exact string "0"; any other value, such as "3", shows the buy
        // label with a green background.
        if(itemList.getInstock().get(position).equals("0")){
            holder.btn_product.setText(mContext.getResources().getString(R.string.out_of_stock));
            holder.btn_product.setBackgroundResource(R.drawable.btn_red);
        }else{
            holder.btn_product.setText(mContext.getResources().getString(R.string.buy));
            holder.btn_product.setBackgroundColor(Color.parseColor("#388E3C"));
        }



        S.setTypeFace(row.findViewById(R.id.txt_name));
        S.setTypeFace(row.findViewById(R.id.txt_price));
        S.setTypeFace(row.findViewById(R.id.btn_product));
        imgLoader.DisplayImage(itemList.getImage().get(position), holder.img_main);


        return row;
    }


    /**
     * Holds the holder of the row most recently bound and is reassigned on every getView call.
     */
    private ViewHolder holder;




    static class ViewHolder{
        TextView txt_name,txt_price,btn_product;
        ImageView img_main;
    }
}
