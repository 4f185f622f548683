/*
 * Fetches question and answer pairs from the server and shows each question as an expandable group
 * whose single child is its answer. onCreateView binds the views, then init starts PostTask. Its
 * onPreExecute shows a blocking wait dialog, doInBackground calls getFAQs off the main thread, and
 * onPostExecute dismisses the dialog and passes the body to handleResponce, which parses it with
 * Gson and installs the adapter. The context handed to newInstance is kept in a field for the
 * adapter's views and the error toast. The dialog and the task are shared with onDestroyView,
 * which tears both down.
 */
package com.fendelin.giftgift;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fendelin.giftgift.classes.S;
import com.fendelin.giftgift.classes.gsonFAQ;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FAQActivity extends Fragment {

    /**
     * Key under which newInstance stores the position in the arguments bundle, read back in
     * onCreate.
     */
    private static final String ARG_POSITION = "position";
    private Context mContext;
    ProgressDialog pDialog;
    ArrayList<gsonFAQ> ol;
    /**
     * Kept so onDestroyView can cancel the request if the view goes away first.
     */
    PostTask post;
    public ExpandableListView ex;
    public TextView tv_title;
    public ProgressBar pb;
    private int position;

    /**
     * The context goes into the new fragment's own field. The adapter's views and the error toast
     * use it, so it must be set before the view is built.
     */
    public static FAQActivity newInstance(int position, Context context) {
        FAQActivity f = new FAQActivity();
        f.mContext = context;
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a fragment created another way has no bundle
        // here.
        position = getArguments().getInt(ARG_POSITION);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.activity_faq, container, false);
        // define must run first, because init uses tv_title and the task later touches pb and ex.
        define(view);
        init();
        S.sendEvent("activity", "Opened", "FAQ");
        return view;
    }


    public void define(View view) {
        ex = (ExpandableListView) view.findViewById(R.id.ex);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        pb = (ProgressBar) view.findViewById(R.id.pb);

    }

    @SuppressLint("NewApi")
    public void init() {
        S.sendEvent("activity", "Opened", "FAQ");
        post = new PostTask();
        S.setTypeFace(tv_title);
        // AsyncTask runs onPreExecute synchronously inside execute, so pDialog is assigned before
        // init returns and onDestroyView can dismiss it.
        post.execute();
    }


    @SuppressLint("NewApi")
    private void handleResponce(String responce) {
        Log.i("result", responce);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds an ArrayList
        // of gsonFAQ rather than raw maps.
        Type listType = new TypeToken<ArrayList<gsonFAQ>>() {
        }.getType();
        ArrayList<gsonFAQ> ol = new ArrayList<gsonFAQ>();
        // Malformed JSON is caught here and leaves the empty list, so the size check below still
        // shows the error toast instead of crashing.
        try {
            ol = gson.fromJson(responce, listType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty result ends in the toast; otherwise the first question is opened with
        // animation.
        if (ol != null && ol.size() > 0) {
            ex.setAdapter(new CustomExListAdapter(ol));
            ex.expandGroup(0, true);
        } else
            Toast.makeText(mContext, "خطا!", Toast.LENGTH_SHORT).show();

    }

    /**
     * Posts {"action":"getFAQ"} as UTF-8 JSON to S.url() and returns the body. It returns "failed"
     * when there is no content stream, or "" after any exception, which is also reported as a
     * crash event. Neither value parses as a list, so both reach the error toast.
     */
    public String getFAQs() {
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(S.url());
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "getFAQ");
            String json = jsonObject.toString();
            StringEntity se = new StringEntity(json, "UTF-8");
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpclient.execute(httpPost);

            InputStream inputStream = httpResponse.getEntity().getContent();
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else
                result = "failed";
        } catch (Exception e) {
            S.sendEvent("activity", "Crash", "getFAQ");
        }
        return result;
    }


    /**
     * Lines are joined without their line breaks, which leaves JSON meaning intact since those
     * breaks are only whitespace. Bytes are decoded with the platform default charset. The stream
     * is closed also when reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the task cancelled, AsyncTask skips onPostExecute, so handleResponce never touches
        // views that are being destroyed.
        post.cancel(true);
        // Dismissed here so the dialog does not outlive the fragment's view.
        pDialog.dismiss();
    }


    /**
     * Builds one group per gsonFAQ, showing q, each with one child showing a. getGroup and
     * getChild return null and every id is 0, so item lookups and ids cannot tell entries apart.
     */
    private class CustomExListAdapter extends BaseExpandableListAdapter {
        ArrayList<gsonFAQ> ol;

        public CustomExListAdapter(ArrayList<gsonFAQ> ol) {
            this.ol = ol;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int gPos, int pos, boolean b, View view,
                                 ViewGroup viewGroup) {

            TextView tv = new TextView(mContext);

            // Converts 10dp to pixels. At density 2.0 pad is 20, so the left inset becomes 90 px,
            // since the extra 70 is raw pixels and not scaled.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
            tv.setPadding(pad + 70, pad, pad, pad);
            tv.setTextColor(Color.parseColor("#ff6d6d6d"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            tv.setText(ol.get(gPos).a);
            // Alpha 0x10 over black is about 6% opacity, a faint grey tint behind the answer.
            tv.setBackgroundColor(Color.parseColor("#10000000"));
            S.setTypeFace(tv);


            return tv;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every question has exactly one child, its answer.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return ol.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int gPos, boolean b, View view, ViewGroup viewGroup) {

            // The root of header_faq must be a TextView, or this cast throws.
            TextView tv = (TextView) View.inflate(mContext, R.layout.header_faq, null);
            tv.setText(ol.get(gPos).q);
            S.setTypeFace(tv);

            return tv;
        }

        @Override
        public boolean hasStableIds() {
            // False because all ids are 0 and cannot identify rows.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    private class PostTask extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            // getActivity needs the fragment attached; the task starts from onCreateView, when it
            // is.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(mContext.getResources().getString(R.string.wait));
            // Not cancelable, so the wait dialog stays up until onPostExecute or onDestroyView dismisses it.
            pDialog.setCancelable(false);
            S.showCustomAlertDialog(pDialog);
        }

        @Override
        protected String doInBackground(Void... params) {
            return getFAQs();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before parsing, so the dialog is gone whether the list or the error toast
            // follows.
            pDialog.dismiss();
            handleResponce(result);
            // The spinner is hidden and the list shown even when parsing failed and the list has
            // no adapter.
            pb.setVisibility(View.GONE);
            ex.setVisibility(View.VISIBLE);

        }


    }

}
