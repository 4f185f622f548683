/*
 * Shows the status history of one order. onCreate lays out the screen, reads the order id and
 * login token from the launching intent, installs an empty list and starts PostTask. Its
 * background step PostOrderStatus posts {action getOrderStatus, OrderId, LoginToken}, and
 * onPostExecute fills the list with each history entry's status and datetime, or shows a message
 * and closes the screen when the request did not succeed. A non-cancelable progress dialog covers
 * the request.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelin.giftgift.classes.GsonDesc;
import com.fendelin.giftgift.classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDescActivity extends Activity {

    public LinearLayout parent_layout;
    public Button btn_back;
    public int orderid;
    ListView lv;
    PostTask post;
    ProgressDialog dialog;
    public String loginToken;
    public TextView top_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_desc);
        // define must run first: init sets text and listeners on the views that define looks up.
        define();
        init();
    }

    public void define(){
        lv = (ListView)findViewById(R.id.lv);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.wait));
        dialog.setCancelable(false);
        top_title = (TextView)findViewById(R.id.top_title);
        btn_back = (Button)findViewById(R.id.btn_back);
    }

    public void init(){
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_title.setText(getResources().getString(R.string.type_order));
        S.setTypeFace(top_title);
        // getExtras() must not be null here, so the launching intent has to carry "logintoken" and
        // "orderid".
        loginToken =getIntent().getExtras().getString("logintoken");
        orderid=getIntent().getExtras().getInt("orderid");
        // An empty adapter keeps the list showing nothing while the request runs.
        lv.setAdapter(new CustomListAdapter(new ArrayList< GsonDesc >()));
        post = new PostTask();
        post.execute();
    }

    @Override
    protected void onDestroy() {
        // the request's task no longer touches this screen, nor its dialog
        post.cancel(true);
        dialog.dismiss();
        super.onDestroy();
    }

    private class PostTask
            extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        protected String doInBackground(Void... arg0) {
            return PostOrderStatus();
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            ArrayList<GsonDesc >ol = new ArrayList<GsonDesc>();
            try {
                JSONObject o = new JSONObject(result);
                // Expected reply: {status:"success", history:[{status, datetime}, ...]}, or any
                // other status together with a message field.
                if(o.getString("status").equals("success")) {

                    JSONArray h = o.getJSONArray("history");
                    for(int i=0;i<h.length();i++) {
                        //create json object for get order view list
                        JSONObject j = h.getJSONObject(i);
                        // i always equals the list's current size, so this appends and keeps the
                        // server's order.
                        ol.add(i,new GsonDesc(j.getString("status"),j.getString("datetime")));
                    }
                    lv.setAdapter(new CustomListAdapter(ol));
                }
                else {
                    //show the server's message when the request did not succeed
                    Toast.makeText(getApplicationContext(),o.getString("message"),Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (JSONException e) {
                //show, because of error
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                finish();
            }
        }
    }


    /**
     * Returns the body as one string, "failed" if there is no content stream, or "" if anything
     * throws. Neither "failed" nor "" parses as JSON, so both reach the JSONException branch of
     * onPostExecute, which shows the generic error and closes the screen.
     */
    public String PostOrderStatus() {
        String result = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(S.url());
            JSONObject jsonObj = new JSONObject();
            jsonObj.accumulate("action", "getOrderStatus");
            jsonObj.accumulate("OrderId", orderid);
            jsonObj.accumulate("LoginToken", loginToken);

            String json = jsonObj.toString();
            StringEntity se = new StringEntity(
                    json,
                    "UTF-8");

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setEntity(se);

            HttpResponse response = httpClient.execute(httpPost);
            InputStream inputStream = response.getEntity().getContent();

            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
                Toast.makeText(getApplicationContext(),result,Toast.LENGTH_LONG).show();
            }else{
                result = "failed";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("result", result);
        return result;
    }


    //convert inputstream to string
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            // The finally block closes the stream even if a read fails partway.
            inputStream.close();
        }
        return result;

    }

    /**
     * Rows are built from ol alone; getView inflates a new row on every call and does not reuse
     * arg1.
     */
    private class CustomListAdapter extends BaseAdapter {
        ArrayList<GsonDesc >ol;
        public CustomListAdapter(ArrayList<GsonDesc >ol){
            this.ol=ol;
        }

        @Override
        public int getCount() {
            return ol.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int pos, View arg1, ViewGroup arg2) {
            View view = View.inflate(getApplicationContext(), R.layout.purchase_desc_item, null);
            TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
            TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_desc.setText(ol.get(pos).desc);
            tv_date.setText(ol.get(pos).date);
            S.setTypeFace(tv_desc);
            S.setTypeFace(tv_date);
            return view;
        }



    }
}
