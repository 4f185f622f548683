/*
 * Builds a purchase screen for one item whose id, title, unit price, description, type and
 * custom-field JSON arrive as intent extras. onCreate reads the extras and looks up views. init
 * then adds rows to the li layout in this order: optional custom fields, quantity and payable
 * amount, description, a wallet checkbox and a payment-gateway picker. The gateway list is the
 * value S.getPref returns for PaymentList; when that is empty, PostTaskPayment fetches it, passes
 * it to S.setPref and builds the picker late. Accepting the buy dialog runs one of two background
 * chains, each posting JSON and then either opening WebViewActivity with the returned token or
 * showing the server's failure message.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.fendelin.giftgift.classes.Objects;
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

public class PurchaseActivity extends Activity {
    public Button btn_back, btn_cancel, btn_buy;
    public TextView top_title, txt_price, txt_pay;
    /**
     * Copied from the intent extras in define(). price must be whole-number text, because
     * update_price parses it with Integer.parseInt.
     */
    public String title, price, id, desc;
    public LinearLayout li, root, li_desc_txt;
    public Spinner sp_number, sp_pay;
    public EditText et_desc;
    /**
     * type picks the purchase chain: "coin_game" posts through POSTCoin and hides the quantity and
     * description rows, while any other value, including the "" default, goes through RequestToken
     * and POST. CustomFields is the JSON array text that show() turns into rows.
     */
    public String type, CustomFields;
    public ExpandableTextView desc_txt;
    /**
     * Payable total as integer text. show_price sets it to price, update_price sets it to quantity
     * times price, and the wallet checkbox compares the balance against it.
     */
    public String full_price;
    /**
     * Assigned only on the non-coin path. SendDataToServer cancels it when finished, which works
     * because that task is only ever started from RequestToken.onPostExecute.
     */
    RequestToken reqTokenFromServer;
    public LoadToast ltt;
    /**
     * Scratch field reused by every row builder; each builder assigns a fresh instance before use,
     * so no two views share one LayoutParams object.
     */
    public LinearLayout.LayoutParams params;

    /**
     * define must run before init, because init reads the extras and the views that define looks
     * up or creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        define();
        init();
        S.sendEvent("activity", "Opened", "Purchase");
    }

    /**
     * Only type has a default. getString returns null for any other missing extra, and init calls
     * equals on desc and CustomFields, so callers must pass custom, title, price, id and desc.
     */
    private void define() {
        if (getIntent().hasExtra("type")) {
            type = getIntent().getExtras().getString("type");
        } else {
            type = "";
        }
        CustomFields = getIntent().getExtras().getString("custom");
        title = getIntent().getExtras().getString("title");
        price = getIntent().getExtras().getString("price");
        id = getIntent().getExtras().getString("id");
        desc = getIntent().getExtras().getString("desc");
        Log.i("custom", CustomFields);
        li = (LinearLayout) findViewById(R.id.li);
        root = (LinearLayout) findViewById(R.id.root);
        top_title = (TextView) findViewById(R.id.top_title);
        btn_back = (Button) findViewById(R.id.btn_back);
        // The load toast gets its text once here; PostTaskPayment shows it and ends it with
        // success or error.
        ltt = new LoadToast(this);
        ltt.setText(getResources().getString(R.string.wait));
        // txt_price and sp_number are built in code rather than found in the layout, so they exist
        // before init attaches the quantity listener and before show_price places them in li.
        txt_price = new TextView(PurchaseActivity.this);
        sp_number = new Spinner(PurchaseActivity.this);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_buy = (Button) findViewById(R.id.btn_buy);
        desc_txt = (ExpandableTextView) findViewById(R.id.description_txt);
        li_desc_txt = (LinearLayout) findViewById(R.id.li_desc_txt);
    }

    private void init() {
        // An empty description hides its whole container; any other text is rendered as HTML.
        if (desc.equals("")) {
            li_desc_txt.setVisibility(View.GONE);
        } else {
            desc_txt.setText(Html.fromHtml(desc));
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Nothing is sent until the user accepts the terms dialog; with no connection a short
        // toast appears instead.
        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (S.isConnected()) {
                    S.sendEvent("purchaseActivity", "clicked", "ProductPurchase");
                    S.showCustomAlertDialog(new AlertDialog.Builder(PurchaseActivity.this).
                            setMessage(Html.fromHtml(getResources().getString(R.string.purchase_desc)))
                            .setNegativeButton(getResources().getString(R.string.notaccept), null).
                            setPositiveButton(getResources().getString(R.string.accept),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The button is disabled before either chain starts,
                                            // so a second tap cannot start a second order; the
                                            // send tasks enable it again in onPostExecute.
                                            btn_buy.setEnabled(false);
                                            // Coin purchases post directly without a token. Other
                                            // purchases first fetch a token with RequestToken,
                                            // whose onPostExecute then starts SendDataToServer.
                                            if (type.equals("coin_game")) {
                                                sendCoinDataToServer = new SendCoinDataToServer();
                                                sendCoinDataToServer.execute(S.url());
                                            } else {
                                                reqTokenFromServer = new RequestToken();
                                                reqTokenFromServer.execute(S.url());
                                            }
                                        }
                                    }).create());

                } else {
                    // Uses the application context because only a toast is shown and no dialog is
                    // attached to the activity.
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.connection_timeout),Toast.LENGTH_SHORT).show();
                }

            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_title.setText(getResources().getString(R.string.buy) + " " + title);
        S.setTypeFace(top_title);
        // Each quantity change recomputes full_price and the amount label through update_price.
        sp_number.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                update_price();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Both branches run the same five calls in the same order. The custom branch also sets
        // hascustomfields, which makes POST send the field values, and builds the custom rows
        // first so they sit at the top of li. GetPayment comes before show_pay so a fetch can
        // start while show_pay tries the existing list. show_wallet's listener reads frm_pay and
        // txt_pay only when tapped, and by then show_pay has already run.
        if (!CustomFields.equals("")) {
            hascustomfields = true;
            GetPayment();
            show(CustomFields);
            show_price();
            show_desc();
            show_wallet();
            show_pay();
        }else{
            GetPayment();
            show_price();
            show_desc();
            show_wallet();
            show_pay();
        }
        // S.SetFontViewGroup is called once every row has been added. PostTaskPayment calls it
        // again on li after a late show_pay, so views added afterwards also pass through it.
        S.SetFontViewGroup(li);
        S.SetFontViewGroup(root);
    }

    /**
     * Adds the quantity label, a frame holding sp_number with a small button layered over it, and
     * the payable-amount label. For coin_game the label and frame are added but hidden, so
     * sp_number stays at its first item and the amount stays one unit.
     */
    private void show_price() {
        TextView txt = new TextView(PurchaseActivity.this);
        txt.setTextColor(0xff565656);
        txt.setText(getResources().getString(R.string.number));
        txt.setGravity(Gravity.RIGHT);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        txt.setLayoutParams(params);
        if (type.equals("coin_game"))
            txt.setVisibility(View.GONE);
        li.addView(txt);
        FrameLayout frm = new FrameLayout(PurchaseActivity.this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        params.setMargins(10, 10, 10, 0);
        frm.setLayoutParams(params);
        final List<SpinnerFeedItem> list = new ArrayList<SpinnerFeedItem>();
        // Quantities 1 to 5 use the same text as label and value. update_price works from the
        // position, so position 0 means quantity 1.
        for (int j = 1; j < 6; j++) {
            list.add(new SpinnerFeedItem(Integer.toString(j), Integer.toString(j)));
        }
        ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this, android.R.layout.simple_spinner_item, list);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            sp_number.setPopupBackgroundResource(R.drawable.bg_shadow);
        sp_number.setBackgroundResource(R.drawable.et);
        sp_number.setAdapter(adapter);
        // Setting the drop-down layout after setAdapter still takes effect, because ArrayAdapter
        // reads it each time it builds a drop-down row.
        adapter.setDropDownViewResource(R.layout.spinner_item);
        sp_number.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sp_number.setPadding(10, 10, 30, 10);
        frm.addView(sp_number);
        LinearLayout l = new LinearLayout(PurchaseActivity.this);
        l.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        Button btn = new Button(PurchaseActivity.this);
        btn.setBackgroundResource(R.drawable.select_item);
        // The 20 by 20 button is drawn after the spinner in the FrameLayout and is right-aligned,
        // so it sits on top of the spinner's right edge.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(20, 20);
        param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        param.rightMargin = 8;
        btn.setLayoutParams(param);
        l.addView(btn);
        frm.addView(l);
        sp_number.setTag("number");
        if (type.equals("coin_game"))
            frm.setVisibility(View.GONE);
        li.addView(frm);
        txt_price.setTextColor(0xff565656);
        // Starts at one unit, which matches the first quantity item.
        full_price = price;
        txt_price.setText(getResources().getString(R.string.payable_amount) + " " + S.getdecformat(full_price) + " " + getResources().getString(R.string.currency));
        // Only the RIGHT gravity set next stays in effect.
        txt_price.setGravity(Gravity.LEFT);
        txt_price.setGravity(Gravity.RIGHT);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        txt_price.setLayoutParams(params);
        li.addView(txt_price);
    }

    /**
     * isUsingWallet decides whether POST and POSTCoin send the selected gateway or "wallet".
     * hascustomfields decides whether POST sends the custom field values.
     */
    public Boolean isUsingWallet = false, hascustomfields = false;

    /**
     * Adds a checkbox whose text shows the balance from S.getPref(S.REFPOINT, 0). The balance is
     * read once at build time, so the text does not follow later changes.
     */
    public void show_wallet() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final CheckBox ch = (CheckBox) inflater.inflate(R.layout.checkbox, null);
        ch.setText(" " + getResources().getString(R.string.pay_with_wallet) + " (" + getResources().getString(R.string.stock) + " " + S.getdecformat(Integer.toString(S.getPref(S.REFPOINT, 0))) + " " + getResources().getString(R.string.currency) + ")");
        ch.setTag("wallet");
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        ch.setLayoutParams(params);
        ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking is accepted only for a logged-in user whose balance covers full_price.
                // Example: a balance of 5000 against a full_price of 7500 fails the comparison and
                // shows the shortage dialog, whose button unchecks the box again.
                if (ch.isChecked()) {
                    if (!S.getPref(S.PREF_LOGIN, false)) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(getResources().getString(R.string.please_signup_or_signin));
                        ab.setPositiveButton(getResources().getString(R.string.btnSaw), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ch.setChecked(false);
                                isUsingWallet = false;
                            }
                        });
                        S.showCustomAlertDialog(ab.create());
                    } else if (S.getPref(S.REFPOINT, 0) < Integer.parseInt(full_price)) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(getResources().getString(R.string.stock_not_enought));
                        ab.setPositiveButton(getResources().getString(R.string.btnSaw), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ch.setChecked(false);
                                isUsingWallet = false;
                            }
                        });
                        S.showCustomAlertDialog(ab.create());
                    } else {
                        // Paying from the wallet hides the gateway label and picker, since the
                        // request then sends "wallet" in place of a gateway.
                        isUsingWallet = true;
                        frm_pay.setVisibility(View.GONE);
                        txt_pay.setVisibility(View.GONE);
                    }
                } else {
                    // Unchecking shows the picker again, so sp_pay's selection is what gets sent.
                    isUsingWallet = false;
                    frm_pay.setVisibility(View.VISIBLE);
                    txt_pay.setVisibility(View.VISIBLE);

                }
            }
        });
        li.addView(ch);
    }

    /**
     * Assigned by show_pay or show_pay_en; the wallet checkbox toggles its visibility together
     * with txt_pay.
     */
    public FrameLayout frm_pay;

    /**
     * Builds the gateway label and picker from the JSON array S.getPref returns for PaymentList;
     * each object supplies a title and an id for one SpinnerFeedItem. sp_pay is assigned only
     * after the whole list parses, and PostTaskPayment's null check depends on that.
     */
    public void show_pay() {
        try {
            txt_pay = new TextView(PurchaseActivity.this);
            txt_pay.setTextColor(0xff565656);
            txt_pay.setText(getResources().getString(R.string.select_pay));
            txt_pay.setGravity(Gravity.RIGHT);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 0);
            txt_pay.setLayoutParams(params);

            li.addView(txt_pay);
            frm_pay = new FrameLayout(PurchaseActivity.this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT;
            params.setMargins(10, 10, 10, 0);
            frm_pay.setLayoutParams(params);
            final List<SpinnerFeedItem> list = new ArrayList<SpinnerFeedItem>();
            // If the stored list is not a JSON array, parsing throws here. The label is taken out
            // again and frm_pay is never added, so sp_pay stays unassigned until a fetched list
            // arrives and PostTaskPayment runs show_pay again.
            JSONArray jArray = new JSONArray(S.getPref("PaymentList", ""));
            for (int j = 0; j < jArray.length(); j++) {
                // A missing title or id also throws JSONException, which ends in the same catch.
                JSONObject json = jArray.getJSONObject(j);
                list.add(new SpinnerFeedItem(json.getString("title"), json.getString("id")));
            }

            ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this, android.R.layout.simple_spinner_item, list);
            sp_pay = new Spinner(PurchaseActivity.this);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                sp_pay.setPopupBackgroundResource(R.drawable.bg_shadow);
            sp_pay.setBackgroundResource(R.drawable.et);
            sp_pay.setAdapter(adapter);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            sp_pay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sp_pay.setPadding(10, 10, 30, 10);
            frm_pay.addView(sp_pay);
            LinearLayout l = new LinearLayout(PurchaseActivity.this);
            l.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            Button btn = new Button(PurchaseActivity.this);
            btn.setBackgroundResource(R.drawable.select_item);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(20, 20);
            param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            param.rightMargin = 8;
            btn.setLayoutParams(param);
                l.addView(btn);
            frm_pay.addView(l);
            sp_pay.setTag("paymentgateway");
            li.addView(frm_pay);
        } catch (JSONException e) {
            // The label is already in li by this point, so it has to be taken out again to avoid
            // an orphaned heading.
            li.removeView(txt_pay);
        }
    }

    /**
     * Adds the optional-description label and a four-line input. POST sends its text as desc. For
     * coin_game both are added but hidden, so et_desc always exists.
     */
    public void show_desc() {
        TextView txt = new TextView(PurchaseActivity.this);
        txt.setTextColor(0xff565656);
        txt.setText(getResources().getString(R.string.desc_optional));
        txt.setGravity(Gravity.RIGHT);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        txt.setLayoutParams(params);
        if (type.equals("coin_game"))
            txt.setVisibility(View.GONE);
        li.addView(txt);
        et_desc = new EditText(PurchaseActivity.this);
        et_desc.setBackgroundDrawable(Objects.selectorBackgroundColor(0xffffffff, 0xffffffff, 5, 1, 0xffCCCCCC));
        et_desc.setPadding(5, 5, 5, 5);
        et_desc.setTextColor(0xff565656);
        et_desc.setGravity(Gravity.RIGHT);
        et_desc.setTag("description");
        et_desc.setMaxLines(4);
        et_desc.setLines(4);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        et_desc.setLayoutParams(params);
        if (type.equals("coin_game"))
            et_desc.setVisibility(View.GONE);
        li.addView(et_desc);
    }

    /**
     * Filled by show or show_en in field order. POST walks both lists and keys each value by the
     * view's tag, which is the field id.
     */
    List<EditText> allEdt = new ArrayList<EditText>();
    List<Spinner> allSpn = new ArrayList<Spinner>();

    /**
     * Turns the custom-field JSON array into rows: an entry of type select becomes a labelled
     * spinner, type input becomes a labelled text box, and any other type is skipped. Each entry
     * needs label and id, and a select also needs values. Any exception ends the loop silently,
     * and rows already added stay in place.
     */
    private void show(final String item) {

        try {
            JSONArray array = new JSONArray(item);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject c = array.getJSONObject(i);
                if (c.getString("type").equals("select")) {
                    TextView txt = new TextView(PurchaseActivity.this);
                    txt.setTextColor(0xff565656);
                    txt.setText(c.getString("label"));
                    txt.setGravity(Gravity.RIGHT);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);
                    txt.setLayoutParams(params);
                    li.addView(txt);
                    FrameLayout frm = new FrameLayout(PurchaseActivity.this);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    params.setMargins(10, 10, 10, 0);
                    frm.setLayoutParams(params);
                    final List<SpinnerFeedItem> list = new ArrayList<SpinnerFeedItem>();
                    JSONArray jArray = new JSONArray(c.getString("values"));
                    for (int j = 0; j < jArray.length(); j++) {
                        // Each values item is turned back into text and reparsed, so it must
                        // itself be a JSON array with at least two entries. Example: ["7","Blue"]
                        // becomes SpinnerFeedItem("Blue", "7").
                        JSONArray valueArray = new JSONArray(jArray.get(j).toString());
                        list.add(new SpinnerFeedItem(valueArray.get(1).toString(), valueArray.get(0).toString()));
                    }
                    ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this, android.R.layout.simple_spinner_item, list);
                    Spinner sp = new Spinner(PurchaseActivity.this);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                        sp.setPopupBackgroundResource(R.drawable.bg_shadow);
                    sp.setBackgroundResource(R.drawable.et);
                    sp.setAdapter(adapter);
                    allSpn.add(sp);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sp.setPadding(10, 10, 30, 10);
                    frm.addView(sp);
                    LinearLayout l = new LinearLayout(PurchaseActivity.this);
                    l.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    Button btn = new Button(PurchaseActivity.this);
                    btn.setBackgroundResource(R.drawable.select_item);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(20, 20);
                    param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    param.rightMargin = 8;
                    btn.setLayoutParams(param);

                        l.addView(btn);

                    frm.addView(l);
                    // The tag becomes the key under usercustomfields in POST.
                    sp.setTag(c.getString("id"));
                    li.addView(frm);
                } else if (c.getString("type").equals("input")) {
                    TextView txt = new TextView(PurchaseActivity.this);
                    txt.setTextColor(0xff565656);
                    txt.setText(c.getString("label"));
                    txt.setGravity(Gravity.RIGHT);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);
                    txt.setLayoutParams(params);
                    li.addView(txt);
                    EditText ed = new EditText(PurchaseActivity.this);
                    ed.setBackgroundDrawable(Objects.selectorBackgroundColor(0xffffffff, 0xffffffff, 5, 1, 0xffCCCCCC));
                    ed.setPadding(5, 5, 5, 5);
                    ed.setTextColor(0xff565656);
                    ed.setGravity(Gravity.RIGHT);
                    ed.setTag(c.getString("id"));
                    allEdt.add(ed);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);
                    ed.setLayoutParams(params);
                    li.addView(ed);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Multiplies the unit price by the selected position plus one. Example: position 2 with price
     * "2500" gives 3 × 2500 = 7500, which is then formatted by S.getdecformat for the label.
     */
    public void update_price() {
        full_price = Integer.toString(((sp_number.getSelectedItemPosition() + 1)) * Integer.parseInt(price));
        txt_price.setText(getResources().getString(R.string.payable_amount) + " " + S.getdecformat(full_price) + " " + getResources().getString(R.string.currency));
    }

    /**
     * Fetches only when S.getPref gives "" for PaymentList, and only if the user is logged in or
     * sign-up is not required. A logged-out user with sign-up required gets no fetch. Once the
     * value is non-empty, neither branch fetches.
     */
    private void GetPayment() {
        if (!S.getPref(S.PREF_LOGIN, false) && !S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
            if (S.getPref("PaymentList", "").equals("")) {
                PostTaskPayment background = new PostTaskPayment();
                background.execute();
            }
        } else if (S.getPref(S.PREF_LOGIN, false)) {
            if (S.getPref("PaymentList", "").equals("")) {
                PostTaskPayment background = new PostTaskPayment();
                background.execute();
            }
        }
    }

    /**
     * Runs on the PostTaskPayment worker thread. It posts action getPaymentGateways with the login
     * token as a JSON body, using 30-second connection, socket and connection-manager timeouts. It
     * returns the body text; any exception gives "" and a missing stream gives "Did not work!",
     * and onPostExecute treats both as failure.
     */
    public String PostPayment(String Url) {
        String result = "";
        try {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 30000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 30000;
            ConnManagerParams.setTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(Url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "getPaymentGateways");
            jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
            String json = jsonObject.toString();
            StringEntity se = new StringEntity(json, "UTF-8");
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            HttpResponse httpResponse = httpclient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";
        } catch (Exception e) {
            S.sendEvent("activity", "Crash", "getPaymentGateways");
        }
        return result;
    }


    /**
     * Passes the response text to S.setPref under PaymentList exactly as received, with no check
     * on its shape; show_pay is the first code to parse it.
     */
    public void handlePayment(String result) {
        try {
            S.setPref("PaymentList", result);
        } catch (Exception e) {
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them, which is
     * harmless for JSON bodies. Bytes are decoded with the platform default charset. The stream is
     * closed also when reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }

    /**
     * The load toast is shown while the gateway list is fetched and marked successful or failed
     * when the task ends. A failed fetch stores nothing and is not repeated, so the next opening
     * fetches again.
     */
    public class PostTaskPayment extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            // The task's Integer parameters are not used; the URL comes from S.url().
            return PostPayment(S.url());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the toast can be shown from here.
            ltt.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("") && !result.equals("Did not work!")) {
                handlePayment(result);
                // This runs GetPayment again after storing; it finds the list stored and starts no
                // other fetch.
                GetPayment();
                // A picker that had no list yet is built now from the stored one.
                if (sp_pay == null) {
                    show_pay();
                    S.SetFontViewGroup(li);
                }
                ltt.success();
            } else
                ltt.error();
        }
    }

    /**
     * Same checkbox, text and checks as show_wallet, and it relies in the same way on frm_pay and
     * txt_pay from a pay-row builder.
     */
    public void show_wallet_en() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final CheckBox ch = (CheckBox) inflater.inflate(R.layout.checkbox, null);
        ch.setText(" " + getResources().getString(R.string.pay_with_wallet) + " (" + getResources().getString(R.string.stock) + " " + S.getdecformat(Integer.toString(S.getPref(S.REFPOINT, 0))) + " " + getResources().getString(R.string.currency) + ")");
        ch.setTag("wallet");
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        ch.setLayoutParams(params);
        ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ch.isChecked()) {
                    if (!S.getPref(S.PREF_LOGIN, false)) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(getResources().getString(R.string.please_signup_or_signin));
                        ab.setPositiveButton(getResources().getString(R.string.btnSaw), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ch.setChecked(false);
                                isUsingWallet = false;
                            }
                        });
                        S.showCustomAlertDialog(ab.create());
                    } else if (S.getPref(S.REFPOINT, 0) < Integer.parseInt(full_price)) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(getResources().getString(R.string.stock_not_enought));
                        ab.setPositiveButton(getResources().getString(R.string.btnSaw), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ch.setChecked(false);
                                isUsingWallet = false;
                            }
                        });
                        S.showCustomAlertDialog(ab.create());
                    } else {
                        isUsingWallet = true;
                        frm_pay.setVisibility(View.GONE);
                        txt_pay.setVisibility(View.GONE);
                    }
                } else {
                    isUsingWallet = false;
                    frm_pay.setVisibility(View.VISIBLE);
                    txt_pay.setVisibility(View.VISIBLE);

                }
            }
        });
        li.addView(ch);
    }

    /**
     * Differs from show_pay in giving the label and frame left gravity. Its catch leaves the label
     * in place when the list cannot be parsed.
     */
    public void show_pay_en() {
        try {
            txt_pay = new TextView(PurchaseActivity.this);
            txt_pay.setTextColor(0xff565656);
            txt_pay.setText(getResources().getString(R.string.select_pay));
            txt_pay.setGravity(Gravity.LEFT);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 0);
            txt_pay.setLayoutParams(params);

            li.addView(txt_pay);
            frm_pay = new FrameLayout(PurchaseActivity.this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            params.setMargins(10, 10, 10, 0);
            frm_pay.setLayoutParams(params);
            final List<SpinnerFeedItem> list = new ArrayList<SpinnerFeedItem>();
            JSONArray jArray = new JSONArray(S.getPref("PaymentList", ""));
            for (int j = 0; j < jArray.length(); j++) {
                JSONObject json = jArray.getJSONObject(j);
                list.add(new SpinnerFeedItem(json.getString("title"), json.getString("id")));
            }

            ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this, android.R.layout.simple_spinner_item, list);
            sp_pay = new Spinner(PurchaseActivity.this);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                sp_pay.setPopupBackgroundResource(R.drawable.bg_shadow);
            sp_pay.setBackgroundResource(R.drawable.et);
            sp_pay.setAdapter(adapter);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            sp_pay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sp_pay.setPadding(10, 10, 30, 10);
            frm_pay.addView(sp_pay);
            LinearLayout l = new LinearLayout(PurchaseActivity.this);
            l.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            Button btn = new Button(PurchaseActivity.this);
            btn.setBackgroundResource(R.drawable.select_item);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(20, 20);
            param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            param.rightMargin = 8;
            btn.setLayoutParams(param);
            l.addView(btn);
            frm_pay.addView(l);
            sp_pay.setTag("paymentgateway");
            li.addView(frm_pay);
        } catch (JSONException e) {
        }
    }

    /**
     * Like show_desc, except that the input text is left-aligned; the label keeps right gravity.
     */
    public void show_desc_en() {
        TextView txt = new TextView(PurchaseActivity.this);
        txt.setTextColor(0xff565656);
        txt.setText(getResources().getString(R.string.desc_optional));
        txt.setGravity(Gravity.RIGHT);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        txt.setLayoutParams(params);
        if (type.equals("coin_game"))
            txt.setVisibility(View.GONE);
        li.addView(txt);
        et_desc = new EditText(PurchaseActivity.this);
        et_desc.setBackgroundDrawable(Objects.selectorBackgroundColor(0xffffffff, 0xffffffff, 5, 1, 0xffCCCCCC));
        et_desc.setPadding(5, 5, 5, 5);
        et_desc.setTextColor(0xff565656);
        et_desc.setGravity(Gravity.LEFT);
        et_desc.setTag("description");
        et_desc.setMaxLines(4);
        et_desc.setLines(4);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);
        et_desc.setLayoutParams(params);
        if (type.equals("coin_game"))
            et_desc.setVisibility(View.GONE);
        li.addView(et_desc);
    }

    /**
     * Same parsing, skipping and field lists as show, with left gravity for labels, frames and
     * inputs; the small button stays right-aligned inside its frame.
     */
    private void show_en(final String item) {

        try {
            JSONArray array = new JSONArray(item);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject c = array.getJSONObject(i);
                if (c.getString("type").equals("select")) {
                    TextView txt = new TextView(PurchaseActivity.this);
                    txt.setTextColor(0xff565656);
                    txt.setText(c.getString("label"));
                    txt.setGravity(Gravity.LEFT);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);
                    txt.setLayoutParams(params);
                    li.addView(txt);
                    FrameLayout frm = new FrameLayout(PurchaseActivity.this);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT;
                    params.setMargins(10, 10, 10, 0);
                    frm.setLayoutParams(params);
                    final List<SpinnerFeedItem> list = new ArrayList<SpinnerFeedItem>();
                    JSONArray jArray = new JSONArray(c.getString("values"));
                    for (int j = 0; j < jArray.length(); j++) {
                        JSONArray valueArray = new JSONArray(jArray.get(j).toString());
                        list.add(new SpinnerFeedItem(valueArray.get(1).toString(), valueArray.get(0).toString()));
                    }
                    ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this, android.R.layout.simple_spinner_item, list);
                    Spinner sp = new Spinner(PurchaseActivity.this);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                        sp.setPopupBackgroundResource(R.drawable.bg_shadow);
                    sp.setBackgroundResource(R.drawable.et);
                    sp.setAdapter(adapter);
                    allSpn.add(sp);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sp.setPadding(10, 10, 30, 10);
                    frm.addView(sp);
                    LinearLayout l = new LinearLayout(PurchaseActivity.this);
                    l.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    Button btn = new Button(PurchaseActivity.this);
                    btn.setBackgroundResource(R.drawable.select_item);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(20, 20);
                    param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    param.rightMargin = 8;
                    btn.setLayoutParams(param);
                    l.addView(btn);
                    frm.addView(l);
                    sp.setTag(c.getString("id"));
                    li.addView(frm);
                } else if (c.getString("type").equals("input")) {
                    TextView txt = new TextView(PurchaseActivity.this);
                    txt.setTextColor(0xff565656);
                    txt.setText(c.getString("label"));
                    txt.setGravity(Gravity.LEFT);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);
                    txt.setLayoutParams(params);
                    li.addView(txt);
                    EditText ed = new EditText(PurchaseActivity.this);
                    ed.setBackgroundDrawable(Objects.selectorBackgroundColor(0xffffffff, 0xffffffff, 5, 1, 0xffCCCCCC));
                    ed.setPadding(5, 5, 5, 5);
                    ed.setTextColor(0xff565656);
                    ed.setGravity(Gravity.LEFT);
                    ed.setTag(c.getString("id"));
                    allEdt.add(ed);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);
                    ed.setLayoutParams(params);
                    li.addView(ed);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static, so shared by every PurchaseActivity instance. token holds the full RequestToken
     * response text, and POST reads its token field; it keeps its last value until RequestToken
     * overwrites it.
     */
    static String token = "", cart = "";

    /**
     * Posts only action RequestToken and returns the response text, giving "" on any exception or
     * "Did not work!" when there is no stream. Being static, it touches no activity state;
     * RequestToken stores the result.
     */
    public static String GETToken(String url) {
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "RequestToken");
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
                result = "Did not work!";
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Runs on SendDataToServer's worker thread and builds the CompleteOrder body from the form: a
     * cart array with one {id, q} object, the description, login token, IMEI, gateway, token and
     * custom fields. Any exception, such as a token text that is not JSON or an empty picker,
     * returns "" without sending.
     */
    public String POST(String url) {
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            JSONObject object = new JSONObject();
            object.put("id", id);
            // q is the value of the quantity item, "1" to "5", so the server receives a count and
            // not a total.
            object.put("q", getValue_Spinner(sp_number));
            cart = "{\"cart\":[" + object.toString() + "],";
            JSONArray cartArray = new JSONArray();
            try {
                cartArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("cart", cartArray);
            jsonObject.accumulate("action", "CompleteOrder");
            jsonObject.accumulate("desc", et_desc.getText().toString());
            jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
            jsonObject.accumulate("IMEI", S.getIMEI());
            // When the wallet is chosen the gateway picker is never read, so it may be hidden or
            // may never have been built.
            if (!isUsingWallet)
                jsonObject.accumulate("paymentgateway", getValue_Spinner(sp_pay));
            else
                jsonObject.accumulate("paymentgateway", "wallet");
            // An empty token means the token request returned nothing. The error toast is posted
            // to the main thread because this code runs in the background, and the order is still
            // sent without a token field.
            if (!TextUtils.isEmpty(token)) {
                jsonObject.accumulate("token", new JSONObject(token).getString("token"));
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            JSONObject customjson = new JSONObject();
            JSONObject selectJson = new JSONObject();
            // accumulate turns a second value under an existing key into an array, so two fields
            // sharing an id reach the server as one array-valued key. Without custom fields the
            // key is still sent, as an empty string.
            if (hascustomfields) {
                for (int i = 0; i < allEdt.size(); i++) {
                    customjson.accumulate(allEdt.get(i).getTag().toString(), allEdt.get(i).getText().toString());
                }
                for (int i = 0; i < allSpn.size(); i++) {
                    customjson.accumulate(allSpn.get(i).getTag().toString(), getValue_Spinner(allSpn.get(i)));
                }
                jsonObject.accumulate("usercustomfields", customjson);
            } else
                jsonObject.accumulate("usercustomfields", "");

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
                result = "Did not work!";
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Casts the selected item to SpinnerFeedItem, so it works only with spinners filled by this
     * class. A spinner with no items has no selection, which gives null, and reading value then
     * throws a NullPointerException.
     */
    public String getValue_Spinner(Spinner sp) {
        SpinnerFeedItem s = (SpinnerFeedItem) sp.getSelectedItem();
        return s.value;
    }

    /**
     * Kept in fields so that each task's onPostExecute can cancel itself.
     */
    SendDataToServer sendDataToServer;
    SendCoinDataToServer sendCoinDataToServer;

    /**
     * First step of the non-coin chain. The response is stored in token even when it is "" or "Did
     * not work!", and SendDataToServer starts either way; POST then reports an empty token, and a
     * non-JSON one makes POST return "".
     */
    public class RequestToken extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return GETToken(strings[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            token = result;
            super.onPostExecute(result);
            sendDataToServer = new SendDataToServer();
            sendDataToServer.execute(S.url());
        }
    }

    /**
     * Posts the order and acts on the reply. A token field opens WebViewActivity with that token
     * and closes this screen; otherwise a status of failed shows the server's message as HTML in a
     * dialog that cannot be cancelled.
     */
    private class SendDataToServer extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
            btn_buy.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return POST(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            btn_buy.setEnabled(true);
            // Starting from an empty object lets an unparsable reply such as "" fall through to
            // the lookups below, which throw and are caught, so the only visible effect is the
            // re-enabled buy button.
            JSONObject resultObject = new JSONObject();
            try {
                resultObject = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendDataToServer.cancel(true);
            reqTokenFromServer.cancel(true);

            try {
                startActivity(new Intent(PurchaseActivity.this, WebViewActivity.class).putExtra("token", resultObject.getString("token")));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // A reply with no token and any status other than failed shows nothing.
                    if (resultObject.getString("status").equals("failed")) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(Html.fromHtml(resultObject.getString("message")));
                        ab.setTitle(getResources().getString(R.string.error));
                        ab.setNeutralButton(getResources().getString(R.string.btnSaw), null);
                        ab.setCancelable(false);
                        S.showCustomAlertDialog(ab.create());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Coin variant of POST. It sends only id, action LotteryBuyCoin, login token, IMEI and
     * gateway, with no quantity, description, custom fields or token, so sp_number and et_desc are
     * never read on this path.
     */
    public String POSTCoin(String url) {
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("id", id);
            jsonObject.accumulate("action", "LotteryBuyCoin");
            jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
            jsonObject.accumulate("IMEI", S.getIMEI());
            if (!isUsingWallet)
                jsonObject.accumulate("paymentgateway", getValue_Spinner(sp_pay));
            else
                jsonObject.accumulate("paymentgateway", "wallet");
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
                result = "Did not work!";
        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Mirrors SendDataToServer for coin purchases: it adds type "coin" to the WebViewActivity
     * intent and cancels only its own task, since no token task ran.
     */
    private class SendCoinDataToServer extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            btn_buy.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return POSTCoin(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // result is "" rather than null on failure, because POSTCoin starts from "" and only
            // replaces it with body text.
            Log.i("result", result);
            btn_buy.setEnabled(true);
            JSONObject resultObject = new JSONObject();
            try {
                resultObject = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCoinDataToServer.cancel(true);

            try {
                startActivity(new Intent(PurchaseActivity.this, WebViewActivity.class).putExtra("type", "coin").putExtra("token", resultObject.getString("token")));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    if (resultObject.getString("status").equals("failed")) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(Html.fromHtml(resultObject.getString("message")));
                        ab.setTitle(getResources().getString(R.string.error));
                        ab.setNeutralButton(getResources().getString(R.string.btnSaw), null);
                        ab.setCancelable(false);
                        S.showCustomAlertDialog(ab.create());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
