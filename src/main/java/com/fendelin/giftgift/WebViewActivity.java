/*
 * Shows a WebView with an editable address bar and opens a start page chosen by the "type" intent
 * extra. With no type, or with "wallet" or "coin", it loads a payment page built from S.url() and
 * the "token" extra. checkResult then polls the WebView's URL once a second through handler and
 * runnable until the URL contains "GiftGift-Result,". handleBase64 decodes the Base64 JSON after
 * that marker and, on success, stores values by type, opens ResultActivity and finishes; otherwise
 * it shows the server's message and finishes. The ran and showed flags stop each outcome from
 * firing twice, and onDestroy stops the polling.
 */
package com.fendelin.giftgift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelin.giftgift.classes.S;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {

    String type = "";
    String link = "";
    WebView wv;
    EditText et;
    public Activity activity ;
    ImageButton btn;
    /**
     * handler and runnable form the polling loop: checkResult reposts runnable after 1000 ms until
     * the marker appears. The loop therefore runs on the thread that built this activity, the main
     * thread, and can touch wv directly.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkResult();
        }
    };

    /**
     * Set once a successful result has been acted on, so a later decode cannot start
     * ResultActivity a second time.
     */
    boolean ran = false;
    int counter = 0;
    String urlForPayment = S.url();
    String lastTypedText = "";
    /**
     * Makes sure the failure toast and finish() happen at most once; onCreate resets it to false.
     */
    boolean showed = false;
    String source="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_view);
        getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        activity = this ;
        showed = false;
        // define must run before init, because init attaches listeners to the views that define
        // looks up.
        define();
        init();
        S.sendEvent("activity","Opened","WebView");
    }

    private void define() {
        wv = (WebView) findViewById(R.id.wv);
        et = (EditText) findViewById(R.id.et);
        btn = (ImageButton) findViewById(R.id.btn);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void init() {
        type = getIntent().getStringExtra("type");

        et.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event)
                {
                    // Only the GO action loads the typed text. Returning true consumes every
                    // editor action, so all other actions do nothing.
                    if(actionId == EditorInfo.IME_ACTION_GO){
                        if(et.getText().toString().trim().length()>0){
                            try{
                                wv.loadUrl(et.getText().toString());
                            }catch (Exception e){

                            }
                        }
                    }
                    return true;
                }
            });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    activity.setTitle(progress + "%");
                    // Window progress runs from 0 to 10000, so 42% becomes 4200. The title shows
                    // the percentage until it reaches 100, when it is cleared.
                    activity.setProgress(progress * 100);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (progress == 100) {
                    try{
                        activity.setTitle("");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    // The setText below fires this watcher again with the same characters, because
                    // toString drops the font span. This comparison ends that second call instead
                    // of letting it recurse.
                    if (!s.toString().equals(lastTypedText)) {
                        lastTypedText = s.toString();
                        String text = s.toString();
                        if (text.contains("https")) {
                            // limit -1 keeps t[0] even when the text is just "https"; the text
                            // before and after the first "https" both stay
                            String[] t = text.split("https", -1);
                            et.setText(Html.fromHtml(t[0] + "<font color = \"#0f9f00\">https</font>" +
                                    text.substring(t[0].length() + 5)));
                            // setText puts the cursor at the start, so moving it to the end lets
                            // typing continue after the recoloured text.
                            et.setSelection(et.getText().length());
                        }

                    }
                }
            }
        });


        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(et.getText().toString().length()>0){
                    try{
                        wv.loadUrl(et.getText().toString());
                    }catch (Exception e){
                        // Only an exception thrown by loadUrl leads to this fallback home page; an
                        // empty field loads nothing at all.
                        wv.loadUrl("http://www.rewardsite.example/");
                    }
                }
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Pages whose URL contains api.rewardsite or api.jewelsite are not copied into the
                // address bar. Any other URL replaces the bar's text, which also runs the https
                // colouring watcher.
                if (wv.getUrl() != null && !wv.getUrl().contains("api.rewardsite") && !wv.getUrl().contains("api.jewelsite") ) {
                    et.setText(wv.getUrl());
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!wv.getUrl().contains("api.rewardsite")&& !wv.getUrl().contains("api.jewelsite")) {
                    et.setText(wv.getUrl());
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // This handler parameter is the SslErrorHandler, not the polling field of the same
                // name. Calling cancel stops the load on any SSL error.
                handler.cancel();
            }
        });
        // no type, wallet or coin: open the payment page and poll for its result
        if (type == null || ((type != null && getIntent().getExtras().getString("type").equals("wallet"))|| (type != null && getIntent().getExtras().getString("type").equals("coin")))) {
            // The token is appended to S.url() as further query parameters. runnable.run() then
            // calls checkResult at once on this thread, which starts the one-second loop.
            urlForPayment += "&m=payment&token=" + getIntent().getExtras().getString("token");
            wv.clearCache(true);
            wv.loadUrl(urlForPayment);
            runnable.run();
        }else if (type != null && type.equals("buy")) {
            link = getIntent().getStringExtra("link");
            wv.loadUrl(link);
        }else if (type != null && type.equals("slider")) {
            link = getIntent().getStringExtra("link");
            wv.loadUrl(link);
        }else
            if(type!=null && type.equals("free_gem")){
                wv.loadUrl("http://www.rewardsite.example/link?q=free_gem&v=1");
            }else if(type!=null && type.equals("free_coin")){
                wv.loadUrl("http://www.rewardsite.example/link?q=free_coin&v=1");
            }else if(type!=null && type.equals("support")){
                wv.loadUrl("http://www.rewardsite.example/support/");
            }else if(type!=null && type.equals("winner")){
                wv.loadUrl("http://www.rewardsite.example/link?q=winner&v=1");
            }else if(type!=null && type.equals("learn")){
                wv.loadUrl("http://www.rewardsite.example/link?q=learn&v=1");
            }else if(type!=null && type.equals("enamad")){
                wv.loadUrl("http://www.rewardsite.example/enamad.html");
        }else if(type!=null && type.equals("behpardakht")){
                wv.loadUrl("http://www.rewardsite.example/how-to-solve-ssl-error/"+"آموزش-رفع-مشکل-خرید-از-درگاه-بانکی");
        }else if(type!=null && type.equals("noti")){
                wv.loadUrl(getIntent().getExtras().getString("url"));
        }else if(type!=null && type.equals("changepass")){
            wv.loadUrl(getIntent().getExtras().getString("url"));
        }

    }

    public void checkResult() {
        if (wv.getUrl() != null && wv.getUrl().contains("GiftGift-Result,")) {
            // lastIndexOf picks the last marker if it appears more than once. The 16 skipped
            // characters are exactly "GiftGift-Result,", so everything after the comma goes to
            // handleBase64.
            int sub = wv.getUrl().lastIndexOf("GiftGift-Result,");
            handleBase64(wv.getUrl().substring(sub + 16));
            // Passing null clears every pending post, and the return skips the repost below, which
            // ends the loop.
            handler.removeCallbacksAndMessages(null);
            return;
        }
        handler.postDelayed(runnable, 1000);
    }

    private void handleBase64(String base64) {
        // The string is decoded as standard Base64 and then read as UTF-8 JSON with a "status"
        // field. A JSONException or an encoding error is only printed, and ran stays false.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        try {
            if (!ran) {
                String text = new String(data, "UTF-8");
                JSONObject object = new JSONObject(text);
                if (object.getString("status").equals("success")) {
                    if (type != null && type.equals("wallet")) {
                        try {
                            // Integer division by 10 drops the remainder, so a wallet of "125"
                            // stores 12. If result.wallet is missing or not a number, the
                            // top-level wallet field is tried instead.
                            S.setPref(S.REFPOINT,Integer.parseInt(object.getJSONObject("result").getString("wallet"))/10);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                S.setPref(S.REFPOINT,Integer.parseInt(object.getString("wallet"))/10);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        startActivity(new Intent(WebViewActivity.this, ResultActivity.class).putExtra("json", object.toString()).putExtra("status", object.getString("status").equals("success")).putExtra("type","wallet"));
                    } else if (type != null && type.equals("coin")) {
                        // There is no fallback here. A missing result or coin field throws a
                        // JSONException to the outer catch, so ResultActivity is not started and
                        // the activity stays open.
                        S.setPref(S.COIN, Integer.parseInt(object.getJSONObject("result").getString("coin")));
                        startActivity(new Intent(WebViewActivity.this, ResultActivity.class).putExtra("json", object.toString()).putExtra("status", object.getString("status").equals("success")).putExtra("type","coin"));
                    } else {
                        // The status extra is always true on this branch, since only a "success"
                        // status reaches it.
                        startActivity(new Intent(WebViewActivity.this, ResultActivity.class).putExtra("json", object.toString()).putExtra("status", object.getString("status").equals("success")));
                    }
                    ran = true;
                    finish();
                } else {
                    if (!showed) {
                        // A non-success status shows the server's message field and closes the
                        // activity; checkResult does not reschedule after this call.
                        Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();
                        showed=true;
                    }

                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow enabled in init finishes the activity, and the call still falls through
        // to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never steps through the WebView's history; it asks whether to leave, and the No
        // button has no listener, so it only dismisses the dialog.
        S.showCustomAlertDialog(new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.sure_to_exit))
                .setNegativeButton(getResources().getString(R.string.btnNo),
                        null)
                .setPositiveButton(getResources().getString(R.string.btnYes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();

                            }

                        }).create());
    }
    @Override
    protected void onPause() {
        // Clearing history here drops the back and forward entries each time the activity leaves
        // the foreground.
        wv.clearHistory();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending poll so checkResult cannot run against a destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
