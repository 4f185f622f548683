/*
 * Shows the products of one category in a grid, loaded from the server. The intent extras "key",
 * "title" and "desc" choose the category and fill the header. A key of "coin_game" runs
 * CoinItemsTask (action LotteryGetCoinItems); any other key runs CategoryTask (action
 * getProductListByCategoryId with the key as id, IMEI and login token). Both tasks parse the
 * returned JSON array into parsedList and call displayData, which binds the grid and loads the
 * first item's url into the small WebView. Tapping an item that is in stock opens PurchaseActivity
 * with that item's values, taken from the parallel lists in parsedList.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelin.giftgift.Adapter.ItemAdapter;
import com.fendelin.giftgift.classes.ItemFeedItemList;
import com.fendelin.giftgift.classes.MyGridView;
import com.fendelin.giftgift.classes.S;

import java.io.InputStream;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity extends Activity {
    /**
     * Appended to once per product, field by field, so index i of every getter list describes the
     * same product. Each task's onPostExecute replaces it with a new one.
     */
    public ItemFeedItemList parsedList;
    public Button btn_back;
    public Context mContext;
    public TextView txt_desc, top_title;
    /**
     * key is the category id from the intent. It is sent as "id" in CategoryTask and forwarded to
     * PurchaseActivity as "type".
     */
    public String type, key;
    public ItemAdapter mAdapter;
    public WebView wv_small;
    public MyGridView mGridView;
    public LinearLayout li_txt_desc;
    public LoadToast ltt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        define();
        init();
    }

    private void init() {
        // Requires a "desc" extra. An empty value hides the description block; any other value is
        // rendered as HTML.
        if (getIntent().getExtras().getString("desc").equals(""))
            li_txt_desc.setVisibility(View.GONE);
        else
            txt_desc.setText(Html.fromHtml(getIntent().getExtras().getString("desc")));

        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // a browser; the overrides only call super.
        wv_small.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
            }
        });
        top_title.setText(getIntent().getExtras().getString("title"));

        S.setTypeFace(txt_desc);
        S.setTypeFace(top_title);


        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemActivity.this.finish();
            }
        });

        getCategory();

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes each parallel list. For example, an item whose instock
                // is "0" only shows a toast, while coin items are stored with "1" and are always
                // purchasable.
                if (parsedList.getInstock().get(position).equals("0")) {
                    Toast.makeText(mContext, getResources().getString(R.string.product_out_of_stock), Toast.LENGTH_LONG).show();

                } else {
                    Intent i = new Intent(mContext, PurchaseActivity.class);
                    i.putExtra("custom", parsedList.getFields().get(position));

                    i.putExtra("title", parsedList.getTitle().get(position));
                    i.putExtra("price", parsedList.getPrice().get(position));
                    i.putExtra("id", parsedList.getId().get(position));
                    i.putExtra("desc", parsedList.getDetails().get(position));

                    // The category key travels to the purchase screen under the extra name "type".
                    i.putExtra("type", key);

                    startActivity(i);

                }
            }

        });
    }

    private void define() {
        mGridView = (MyGridView) findViewById(R.id.mGridview);
        mAdapter = new ItemAdapter();
        btn_back = (Button) findViewById(R.id.btn_back);
        // The base context is what the adapter and every toast in this activity use.
        mContext = getBaseContext();
        txt_desc = (TextView) findViewById(R.id.txt_desc);
        top_title = (TextView) findViewById(R.id.top_title);
        key = getIntent().getExtras().getString("key");
        li_txt_desc = (LinearLayout) findViewById(R.id.li_txt_desc);
        wv_small = (WebView) findViewById(R.id.wv_small);

        // JavaScript and plugins are enabled for the page loaded from the first product's url.
        wv_small.getSettings().setJavaScriptEnabled(true);
        wv_small.getSettings().setPluginState(WebSettings.PluginState.ON);


        ltt = new LoadToast(this);
        ltt.setText(getResources().getString(R.string.wait));

    }

    public void getCategory() {
        // The key "coin_game" selects the coin-item request; every other key is treated as a
        // category id.
        if (key.equals("coin_game")) {
            Log.i("1", "1");
            new CoinItemsTask().execute();
        } else
            new CategoryTask().execute();
    }

    private void displayData() {
        mAdapter.setData(parsedList, mContext, ItemActivity.this);
        mGridView.setAdapter(mAdapter);
        // Only the first product's url is shown; an empty url, as coin items always have, leaves
        // the WebView unloaded. It is never called on an empty list, because both tasks check the
        // length first.
        if (!parsedList.getUrl().get(0).equals(""))
            wv_small.loadUrl(parsedList.getUrl().get(0));

        mAdapter.notifyDataSetChanged();
    }


    public class CategoryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ltt.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return postCategory();
        }

        @Override
        protected void onPostExecute(String result) {
            // On a network failure result is "", and "Did not work!" when there is no stream.
            // Neither parses as a JSONArray, so both land in the catch and show the timeout toast.
            Log.i("result_Item", result);
            parsedList = new ItemFeedItemList();
            try {
                JSONArray mJsonArray = new JSONArray(result);
                // An empty array skips displayData but still reports success, leaving an empty
                // grid.
                if (mJsonArray.length() > 0) {
                    JSONObject mObj;
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        mObj = mJsonArray.getJSONObject(i);

                        parsedList.setId(Integer.toString(mObj.getInt("id")));
                        parsedList.setTitle(mObj.getString("title"));
                        parsedList.setImage(mObj.getString("image"));
                        // Integer division drops the last digit; for example, 12345 is stored as
                        // "1234".
                        parsedList.setPrice(Integer.toString((mObj.getInt("price") / 10)));
                        parsedList.setUrl(mObj.getString("url"));
                        parsedList.setDetails(mObj.getString("details"));
                        parsedList.setFields(mObj.getString("customfields"));
                        // Stored as a string and compared with "0" in the grid's click listener.
                        parsedList.setInstock(mObj.getString("instock"));
                    }
                    displayData();
                }
                ltt.success();
            } catch (JSONException je) {
                ltt.error();
                Toast.makeText(mContext, getResources().getString(R.string.connection_timeout), Toast.LENGTH_LONG).show();
            }

        }


        /**
         * Runs on the worker thread. Any exception is logged and leaves result as "", which
         * onPostExecute turns into the error path.
         */
        private String postCategory() {
            String result = "";
            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(S.url());
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("action", "getProductListByCategoryId");
                jsonObject.accumulate("id", key);
                jsonObject.accumulate("IMEI", S.getIMEI());
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN,""));
                String json = jsonObject.toString();
                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpclient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null)
                    result = S.convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";
            } catch (Exception e) {
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }
    }


    public class CoinItemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ltt.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return postCategoryGame();
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("result_Item", result);
            parsedList = new ItemFeedItemList();
            try {
                JSONArray mJsonArray = new JSONArray(result);
                if (mJsonArray.length() > 0) {
                    JSONObject mObj;
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        mObj = mJsonArray.getJSONObject(i);

                        parsedList.setId(Integer.toString(mObj.getInt("id")));
                        parsedList.setTitle(mObj.getString("title"));
                        parsedList.setImage(mObj.getString("image"));
                        parsedList.setPrice(Integer.toString((mObj.getInt("price") / 10)));
                        // Coin items have no url, custom fields or stock flag. Fixed values are
                        // stored instead, so every parallel list keeps the same length and
                        // displayData skips the WebView.
                        parsedList.setUrl("");
                        parsedList.setDetails(mObj.getString("details"));
                        parsedList.setFields("");
                        parsedList.setInstock("1");
                    }
                    displayData();
                }
                ltt.success();
            } catch (JSONException je) {
                ltt.error();
                Toast.makeText(mContext, getResources().getString(R.string.connection_timeout), Toast.LENGTH_LONG).show();
            }

        }


        /**
         * Sends only the action and the login token, with no category id or IMEI, and returns the
         * body, or "" on any exception.
         */
        private String postCategoryGame() {
            String result = "";
            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(S.url());
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("action", "LotteryGetCoinItems");
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN,""));
                String json = jsonObject.toString();
                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpclient.execute(httpPost);

                InputStream inputStream = httpResponse.getEntity().getContent();
                if (inputStream != null)
                    result = S.convertInputStreamToString(inputStream);
                else
                    result = "Did not work!";
            } catch (Exception e) {
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }
    }


}
