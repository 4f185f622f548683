/*
 * Lets a logged-in user see their balance and charge their wallet. On open it fills the gateway
 * spinner from the "PaymentList" pref, or fetches that list with a getPaymentGateways POST when
 * the pref is missing or empty. It also sends CheckLogin, whose reply updates the stored REFPOINT
 * balance and the balance text. Confirming an amount sends ChargeWallet with the token, amount,
 * IMEI and selected gateway. A reply carrying "token" opens WebViewActivity in wallet mode and
 * closes this screen; otherwise a "failed" status shows the server message. Network calls run in
 * AsyncTask background work, and their results are handled back on the main thread.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.CurrencyTextWatcher;
import com.fendelin.giftgift.classes.S;
import com.fendelin.giftgift.classes.SpinnerFeedItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet charge screen. A single PostTask class sends either CheckLogin or ChargeWallet, depending
 * on the value of NO. The body follows whatever NO holds on the background thread; onPreExecute
 * and onPostExecute go by the mode the task was made in.
 */
public class WalletActivity extends Activity {
    /**
     * Shown while the gateway list loads, and ended with success or error by PostTaskPayment.
     */
    public LoadToast ltt;
    public Spinner sp_pay;
    public int NO_CHECK_LOGIN = 2;
    public int NO_SEND = 1;
    /**
     * Starts at 0, which matches neither mode; init sets NO_CHECK_LOGIN before the first task is
     * created.
     */
    public int NO = 0;
    public TextView top_title;
    public Button btn_back;
    Button btnOk;
    /**
     * Null until the first charge, since only charge-mode tasks create it.
     */
    ProgressDialog pDialog;
    PostTask post;
    Button btnCancel;
    EditText et;
    TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        define();
        init();
        S.sendEvent("activity", "Opened", "Wallet");
        // Null and an empty string both count as no cached list; the empty string is what
        // setPaymentGateway stores after a parse error.
        if (S.getPref("PaymentList", null) == null || "".equals(S.getPref("PaymentList", null))) {
            new PostTaskPayment().execute();
        } else {
            setPaymentGateway();
        }

    }

    @Override
    protected void onDestroy() {
        // A charge still running dismisses its progress dialog here, while this screen's window
        // is there; its own later dismiss then does nothing.
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    private void init() {
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        top_title.setText(getResources().getString(R.string.charge_wallet));
        S.setTypeFace(top_title);
        // NO has to be set before the task is constructed, because the task copies it into its own
        // field at that point.
        NO = NO_CHECK_LOGIN;
        new PostTask().execute();

        // Shows the stored balance at once; a successful CheckLogin reply replaces this text
        // later.
        tv.setText(getResources().getString(R.string.your_wallet_amount) + " " + S.getdecformat(S.getPref(S.REFPOINT, 0) + "") + " " + getResources().getString(R.string.currency));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishPage();
            }
        });
        S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only an empty or whitespace-only amount is refused here; any other text goes to
                // the confirmation dialog.
                if (et.getText().toString().trim().length() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_amount_product), Toast.LENGTH_SHORT).show();
                } else {
                    MaterialDialog.Builder ab = new MaterialDialog.Builder(WalletActivity.this);
                    // The string resource is a format string filled with the formatted amount,
                    // then rendered as HTML.
                    String msg = String.format(getResources().getString(R.string.charge_wallet_desc), S.getdecformat(et.getText().toString()));
                    ab.content(Html.fromHtml(msg));
                    ab.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            S.sendEvent("walletActivity", "clicked", "ChargeWallet");
                            super.onPositive(dialog);
                            // Set before the new task is built, so that task takes charge mode for
                            // its dialog and result handling.
                            NO = NO_SEND;
                            // keep a reference so the progress dialog's back key can cancel it
                            post = new PostTask();
                            post.execute();
                        }
                    });
                    ab.positiveText(getResources().getString(R.string.btnYes));
                    ab.typeface("yekan.ttf", "yekan.ttf");
                    ab.negativeText(getResources().getString(R.string.btnNo));
                    ab.negativeColor(Color.parseColor("#ff5500"));
                    ab.show();
                }
            }
        });


        et.addTextChangedListener(new CurrencyTextWatcher());
    }

    private void define() {
        ltt = new LoadToast(this);
        ltt.setText(getResources().getString(R.string.wait));
        sp_pay = (Spinner) findViewById(R.id.sp_pay);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        et = (EditText) findViewById(R.id.et);
        tv = (TextView) findViewById(R.id.tv_mojudi);
        top_title = (TextView) findViewById(R.id.top_title);
        btn_back = (Button) findViewById(R.id.btn_back);
    }

    public void setPaymentGateway() {
        List<SpinnerFeedItem> list = new ArrayList<SpinnerFeedItem>();
        try {
            // Each entry needs "title" and "id". A bad entry throws before the adapter is set,
            // which leaves the spinner without items and drops the stored list, so the next
            // opening fetches it again. An empty array also sets no adapter.
            JSONArray j = new JSONArray(S.getPref("PaymentList", null));
            if (j.length() > 0) {
                for (int i = 0; i < j.length(); i++) {
                    JSONObject json = j.getJSONObject(i);
                    list.add(new SpinnerFeedItem(json.getString("title"), json.getString("id")));
                }
                // The closed spinner uses the platform item layout, while dropdown rows use the
                // app's spinner_item; ArrayAdapter shows each item's toString.
                ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this, android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                sp_pay.setAdapter(adapter);
            }
        } catch (JSONException e) {
            S.setPref("PaymentList", "");
        }

    }

    /**
     * Posts getPaymentGateways with the login token to the given url. It returns the body with
     * line breaks removed, "Did not work!" when the entity gives no stream, or "" after any
     * exception. PostTaskPayment treats both of the last two as failure.
     */
    public String PostPayment(String url) {
        InputStream inputStream = null;
        String result = "";
        try {

            HttpParams httpParams = new BasicHttpParams();
            // The connection-manager wait, connect and socket-read limits are each 50000 ms, that
            // is 50 seconds.
            ConnManagerParams.setTimeout(httpParams, 50000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpPost httpPost = new HttpPost(url);

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "getPaymentGateways");
            jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));


            String json = jsonObject.toString();

            // set json to StringEntity
            StringEntity se = new StringEntity(json, "UTF-8");

            // set httpPost Entity
            httpPost.setEntity(se);

            // Set some headers to inform server about the type of the content
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Called on the main thread from PostTaskPayment.onPostExecute; it caches the raw reply and
     * then rebuilds the spinner from it.
     */
    public void handlePayment(String result) {
        try {
            // The raw response is stored without validation. setPaymentGateway's parse is what
            // rejects non-array content, and drops it.
            S.setPref("PaymentList", result);
            setPaymentGateway();
        } catch (Exception e) {
        }
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped. The stream is decoded with
     * the platform default charset, and closed also when reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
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

    /**
     * Closes the screen only after the user confirms; the null negative listener just lets the
     * dialog close.
     */
    private void finishPage() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(getResources().getString(R.string.sure_to_exit)).setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).setNegativeButton(getResources().getString(R.string.btnNo), null);
        S.showCustomAlertDialog(ab.create());
    }

    /**
     * Runs on the background thread and reads the amount field and the spinner from there. The
     * request depends on NO at that moment. It returns "" after an exception (once the crash event
     * is sent) and "failed" when there is no stream. Unlike PostPayment, its client sets no
     * timeouts.
     */
    public String sendAmount() {
        String result = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(S.url());

            JSONObject jsonObject = new JSONObject();
            if (NO == NO_SEND) {
                jsonObject.accumulate("action", "ChargeWallet");
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
                jsonObject.accumulate("amount", et.getText().toString());
                jsonObject.accumulate("IMEI", S.getIMEI());
                // With no gateway loaded, getValue_Spinner hits a null item. The exception is
                // caught below, so the result is "".
                jsonObject.accumulate("paymentgateway", getValue_Spinner(sp_pay));
            } else if (NO == NO_CHECK_LOGIN) {
                jsonObject.accumulate("action", "CheckLogin");
                jsonObject.accumulate("token", S.getPref(S.LOGIN_TOKEN, ""));
            }
            String json = jsonObject.toString();
            StringEntity se = new StringEntity(json, "UTF-8");
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpClient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else
                result = "failed";
        } catch (Exception e) {
            S.sendEvent("activity", "Crash", "ChargeWallet");
        }
        return result;
    }

    /**
     * Returns the value field of the selected item; with nothing selected the cast gives null and
     * the field access throws.
     */
    public String getValue_Spinner(Spinner sp) {
        SpinnerFeedItem s = (SpinnerFeedItem) sp.getSelectedItem();
        return s.value;
    }

    /**
     * Each instance runs only once, so a new one is created for every request.
     */
    private class PostTask extends AsyncTask<Void, Void, String> {
        // The request this task was made for: a charge may change NO before the check-login ends.
        int no = NO;

        @Override
        protected void onPreExecute() {
            // Only a charge shows a blocking progress dialog; CheckLogin runs with no visible
            // indicator.
            if (no == NO_SEND) {

                pDialog = new ProgressDialog(WalletActivity.this);
                pDialog.setMessage(getResources().getString(R.string.wait));
                // Because the dialog cannot be cancelled, back does not dismiss it by default; the
                // key listener below handles back instead.
                pDialog.setCancelable(false);
                S.showCustomAlertDialog(pDialog);

                pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int key, KeyEvent arg2) {
                        // Back closes the dialog, cancels the charge task and closes the screen;
                        // for a cancelled task AsyncTask calls onCancelled instead of
                        // onPostExecute.
                        if (key == KeyEvent.KEYCODE_BACK) {
                            pDialog.dismiss();
                            post.cancel(true);
                            finish();
                        }
                        return false;
                    }
                });

            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return sendAmount();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (no == NO_SEND) {
                // Starts as an empty object, so a reply that is not JSON still reaches the lookups
                // below, and they then throw.
                JSONObject resultObject = new JSONObject();
                try {
                    resultObject = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pDialog.dismiss();
                try {
                    // Success needs a "token" in the reply, which is passed on with type "wallet"
                    // and S.IS_WALLET set to true.
                    startActivity(new Intent(WalletActivity.this, WebViewActivity.class).putExtra("type", "wallet").putExtra("token", resultObject.getString("token")).putExtra(S.IS_WALLET, true));
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // With no token, status "failed" shows the server message in a non-cancelable
                    // dialog. Any other status shows nothing. A missing status or message leads to
                    // the error toast.
                    try {
                        if (resultObject.getString("status").equals("failed")) {
                            new MaterialDialog.Builder(WalletActivity.this)
                                    .content(Html.fromHtml(resultObject.getString("message")))
                                    .title(getResources().getString(R.string.error))
                                    .neutralText(getResources().getString(R.string.btnSaw))
                                    .neutralColor(Color.parseColor("#000000"));
                            AlertDialog.Builder ab = new AlertDialog.Builder(WalletActivity.this);
                            ab.setMessage(Html.fromHtml(resultObject.getString("message")));
                            ab.setTitle(getResources().getString(R.string.error));
                            ab.setNeutralButton(getResources().getString(R.string.btnSaw), null);
                            ab.setCancelable(false);
                            S.showCustomAlertDialog(ab.create());
                        }
                    } catch (Exception e1) {
                        // For example, an empty result "" gives an empty object, so both the
                        // "token" and "status" lookups throw and this toast appears.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (no == NO_CHECK_LOGIN) {
                    try {
                        JSONObject j = new JSONObject(result);
                        // Any other status, or a reply that cannot be parsed, leaves the stored
                        // balance and its text unchanged.
                        if (j.getString("status").equals("success")) {
                            // Integer division by 10, so a wallet of 12345 is stored as 1234.
                            S.setPref(S.REFPOINT, j.getJSONObject("userinfo").getInt("wallet") / 10);
                            tv.setText(getResources().getString(R.string.your_wallet_amount) + " " + S.getdecformat(Integer.toString(S.getPref(S.REFPOINT, 0))) + " " + getResources().getString(R.string.currency));


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Created only from onCreate, when no gateway list is cached.
     */
    public class PostTaskPayment extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... arg0) {
            return PostPayment(S.url());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The toast stays visible until onPostExecute ends it with success or error.
            ltt.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Failure results are not cached, so the next opening fetches again. The load toast
            // shows success or error accordingly.
            if (!result.equals("") && !result.equals("Did not work!")) {
                handlePayment(result);
                ltt.success();
            } else
                ltt.error();
        }

    }


}
