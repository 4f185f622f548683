/*
 * Fills main_item rows from a MainFeedItem whose key, title and image lists run in parallel by
 * index. setData supplies the source and an ImageLoader, and it must run before the view first
 * queries getCount. Rows are recycled through a ViewHolder stored in the row tag, and each row's
 * button is shown or hidden according to its key.
 */
package com.fendelin.giftgift.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelin.giftgift.R;
import com.fendelin.giftgift.classes.CashImage.ImageLoader;
import com.fendelin.giftgift.classes.MainFeedItem;
import com.fendelin.giftgift.classes.S;

public class MainAdapter extends BaseAdapter {



    private LayoutInflater myInflater;
    public Context mContext;
    public Activity mActivity;
    public View row;

    private MainFeedItem itemList;
    private ImageLoader imgLoader;

    public void setData( MainFeedItem mainFeedItemList, Context context, Activity activity){
        this.itemList=mainFeedItemList;
        myInflater = LayoutInflater.from(context);
        mContext=context;
        imgLoader=new ImageLoader(mContext);
        mActivity=activity;
    }

    @Override
    public int getCount() {
        // The count follows the key list, but title and image are read at the same index, so both
        // must be at least as long.
        return itemList.getKey().size();
    }

    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Visibility is set on both branches because a recycled row could otherwise keep GONE from
        // an earlier "Game" row.
        row = convertView;
        if(row == null){
            holder = new ViewHolder();

            row = myInflater.inflate(R.layout.main_item, null);
            holder.title = ((TextView)row.findViewById(R.id.txt_title));
            holder.img = (ImageView)row.findViewById(R.id.img);
            holder.btn_product = (TextView) row.findViewById(R.id.btn_product);

            row.setTag(holder);
        }else{
            holder = (ViewHolder)row.getTag();
        }
        // Only the exact, case-sensitive keys "Game", "App" and "Wallet" hide the button; a key of
        // "wallet" in lower case leaves it visible.
        if(itemList.getKey().get(position).equals("Game")||itemList.getKey().get(position).equals("App")||itemList.getKey().get(position).equals("Wallet")){
         holder.btn_product.setVisibility(View.GONE);
        }else{
         holder.btn_product.setVisibility(View.VISIBLE);
        }
        holder.title.setText(itemList.getTitle().get(position));
        imgLoader.DisplayImage(itemList.getImage().get(position), holder.img);
        S.setTypeFace(holder.title);
        S.setTypeFace(holder.btn_product);


        return row;
    }


    private ViewHolder holder;




    static class ViewHolder{
        TextView title,btn_product;
        ImageView img;
    }
}
