/*
 * Shows a list of past purchases and, when launched with a purchase result, first parses that
 * result, passes it to S.p.insert and opens a detail dialog for it. onCreate inflates the layout,
 * define binds the views, and init then reads the intent extras. The "type" extra picks the
 * parser: Gson via convert when it is absent, org.json via convertForCoin for "coin" and via
 * convertForWallet for "wallet". Afterwards init assigns the list returned by S.p.getAll to ol,
 * which backs MyListAdapter, and tapping a row reuses showDetails. The isFailed flag is set only
 * by convert and gates the whole result branch.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendelin.giftgift.classes.GsonPurchase;
import com.fendelin.giftgift.classes.ObjectPurchased;
import com.fendelin.giftgift.classes.S;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends Activity {

	boolean isSuccess = false;
	ListView lv;
	/**
	 * Replaced in init by the list S.p.getAll returns and handed by reference to MyListAdapter, so
	 * a tapped position indexes the same entries the rows display.
	 */
	ArrayList<ObjectPurchased> ol;
	boolean isShowing = false;
	/**
	 * Set only when Gson parsing in convert throws; init reads it once to choose between handling
	 * the result and showing an error toast.
	 */
	boolean isFailed = false;
	String jsondata = "";
	String type = "";
	public TextView top_title;
	public Button btn_back;

	TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_result);
		// define must run before init, because init dereferences the view fields that define
		// assigns.
		define();
		init();
	}

	private void define() {
		lv = (ListView) findViewById(R.id.lv);
		tv = (TextView) findViewById(R.id.tv);
		top_title = (TextView) findViewById(R.id.top_title);
		btn_back = (Button) findViewById(R.id.btn_back);

	}

	private void init() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_title.setText(getResources().getString(R.string.purchase_list));
		S.setTypeFace(top_title);
		ol = new ArrayList<>();
		type = getIntent().getStringExtra("type");
		TextView tvtitle = (TextView) findViewById(R.id.tv_title);

		S.setTypeFace(tvtitle);
		S.setTypeFace(tv);

		// Both extras must be present to handle a new result; otherwise only the existing list is
		// shown.
		if (getIntent().hasExtra("json") && getIntent().hasExtra("status")) {// showing
																				// one
																				// item
			isShowing = true;
			jsondata = getIntent().getExtras().getString("json");
			// The returned object is discarded here; the call runs so that isFailed is set before
			// the check below, and the Gson branch parses the same JSON again.
			convert(jsondata);
			if (!isFailed) {
				if (type == null) {
					GsonPurchase o = convert(jsondata);

					// A missing or empty datetime skips the insert and the dialog without any
					// message.
					if (o.datetime != null && !TextUtils.isEmpty(o.datetime)) {
						S.p.insert(o, false);

						// The insert, the isFirst check, the second insert and deleteFirst run in
						// this order for all three types; only the flags passed differ, false on
						// the Gson path and true for coin and wallet.
						if (S.p.isFirst()) {
							S.p.insert(o, false);
							S.p.deleteFirst(o, false);
						}

						showDetails(S.p.convertGSONToObjPurchased(o));
					}

				} else if (type != null && type.equals("coin")) {
					ObjectPurchased oo = convertForCoin(jsondata);
					if (oo.date != null && !TextUtils.isEmpty(oo.date)) {
						// Coin and wallet purchases are flagged isWallet before they are passed to
						// S.p.insert.
						oo.isWallet = true;
						S.p.insert(oo);
						if (S.p.isFirst()) {
							S.p.insert(oo);
							S.p.deleteFirst(oo, true);
						}
						showDetailsCoin(oo);
					}

				} else if (type != null && type.equals("wallet")) {
					ObjectPurchased oo = convertForWallet(jsondata);
					if (oo.date != null && !TextUtils.isEmpty(oo.date)) {
						oo.isWallet = true;
						S.p.insert(oo);
						if (S.p.isFirst()) {
							S.p.insert(oo);
							S.p.deleteFirst(oo, true);
						}
						showDetails(oo);
					}

				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT)
						.show();
			}

		}

		isSuccess = getIntent().getBooleanExtra("status", false);
		ol = S.p.getAll();
		// With nothing in the list, the list view is hidden and the activity finishes 500 ms
		// later; the adapter is still attached below, with zero rows.
		if (ol.size() == 0) {
			lv.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_purchase_list),
					Toast.LENGTH_SHORT).show();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 500);
		}
		lv.setAdapter(new MyListAdapter(ol));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// pos indexes ol directly, which works because the adapter counts its rows from
				// the same list.
				showDetails(ol.get(pos));
			}
		});
	}

	/**
	 * Builds the same dialog as showDetails; the only difference is the fallback label for a
	 * missing item, buy_game_coin instead of increase_amount.
	 */
	private void showDetailsCoin(final ObjectPurchased o) {
		String message = getResources().getString(R.string.item);
		// The literal string "null" counts as missing, the same as null or empty.
		if (o.item != null && !TextUtils.isEmpty(o.item) && !o.item.equals("null")) {
			message += o.item;
		} else {
			message += getResources().getString(R.string.buy_game_coin);
		}
		message += getResources().getString(R.string.date) + o.date + getResources().getString(R.string.amount_pay)
				+ S.getdecformat(o.price) + getResources().getString(R.string.currency)
				+ getResources().getString(R.string.number_factor) + o.paymentRef
				+ getResources().getString(R.string.payment_get) + o.paymentGate;
		if (o.redeem != null && !TextUtils.isEmpty(o.redeem) && !o.redeem.equals("null")) {
			message += "<br><br>" + o.redeem;
		}

		if (o.text != null && !TextUtils.isEmpty(o.text) && !o.text.equals("null")) {
			message += o.text;
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(ResultActivity.this);
		// The message is parsed as HTML, so the <br><br> before redeem becomes a blank line.
		ab.setMessage(Html.fromHtml(message))
				.setPositiveButton(getResources().getString(R.string.type_order), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ResultActivity.this, PurchaseDescActivity.class);
						intent.putExtra("orderid", o.orderid);
						intent.putExtra("logintoken", S.getPref(S.LOGIN_TOKEN, ""));
						startActivity(intent);
					}
				}).setNegativeButton(getResources().getString(R.string.btnSaw), null);
		AlertDialog alert = ab.create();

		S.showCustomAlertDialog(alert);
	}

	/**
	 * Used both for a freshly parsed Gson or wallet result and for list taps. The positive button
	 * opens PurchaseDescActivity with the order id and the saved login token.
	 */
	private void showDetails(final ObjectPurchased o) {

		String message = getResources().getString(R.string.item);
		if (o.item != null && !TextUtils.isEmpty(o.item) && !o.item.equals("null")) {
			message += o.item;
		} else {
			message += getResources().getString(R.string.increase_amount);
		}
		message += getResources().getString(R.string.date) + o.date + getResources().getString(R.string.amount_pay)
				+ S.getdecformat(o.price) + getResources().getString(R.string.currency)
				+ getResources().getString(R.string.number_factor) + o.paymentRef
				+ getResources().getString(R.string.payment_get) + o.paymentGate;
		if (o.redeem != null && !TextUtils.isEmpty(o.redeem) && !o.redeem.equals("null")) {
			message += "<br><br>" + o.redeem;
		}
		if (o.text != null && !TextUtils.isEmpty(o.text) && !o.text.equals("null")) {
			message += o.text;
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(ResultActivity.this);
		ab.setMessage(Html.fromHtml(message))
				.setPositiveButton(getResources().getString(R.string.type_order), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ResultActivity.this, PurchaseDescActivity.class);
						intent.putExtra("orderid", o.orderid);
						intent.putExtra("logintoken", S.getPref(S.LOGIN_TOKEN, ""));
						startActivity(intent);
					}
				}).setNegativeButton(getResources().getString(R.string.btnSaw), null);
		AlertDialog alert = ab.create();

		S.showCustomAlertDialog(alert);

	}

	/**
	 * On a parsing exception it sets isFailed and returns the empty instance created first,
	 * skipping the adjustments below.
	 */
	private GsonPurchase convert(String json) {
		GsonPurchase o = new GsonPurchase();
		Gson gson = new Gson();
		try {
			o = gson.fromJson(json, GsonPurchase.class);
		} catch (Exception e) {
			e.printStackTrace();
			isFailed = true;
			return o;
		}
		// A positive wallet value is divided by ten with integer division, so 257 becomes 25; zero
		// or negative values are left unchanged.
		if (o.wallet > 0) {
			o.wallet = o.wallet / 10;
		}
		// Drops the last character of totalprice, so "150000" becomes "15000"; both org.json
		// parsers apply the same trim.
		o.result.totalprice = o.result.totalprice.substring(0, o.result.totalprice.length() - 1);
		return o;
	}

	/**
	 * Reads datetime and the result object key by key; on a JSONException it logs and returns the
	 * partly filled object, so fields after the failing key keep their constructed values and the
	 * caller's date check decides whether the object is used.
	 */
	private ObjectPurchased convertForWallet(String json) {
		ObjectPurchased o = new ObjectPurchased();
		try {
			JSONObject jsonObject = new JSONObject(json);
			o.date = jsonObject.getString("datetime");
			JSONObject result = jsonObject.getJSONObject("result");
			o.paymentRef = result.getString("paymentref");
			o.purchaseCode = result.getString("purchasecode");
			o.price = result.getString("totalprice").substring(0, result.getString("totalprice").length() - 1);
			o.paymentGate = result.getString("paymentgateway");
			// Unlike convertForCoin, which passes coin unchanged to S.setPref under S.COIN, this
			// passes wallet divided by ten under S.REFPOINT, so "250" gives 25 and "257" also
			// gives 25.
			S.setPref(S.REFPOINT, Integer.parseInt(result.getString("wallet")) / 10);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	private ObjectPurchased convertForCoin(String json) {
		ObjectPurchased o = new ObjectPurchased();
		try {
			JSONObject jsonObject = new JSONObject(json);
			o.date = jsonObject.getString("datetime");
			JSONObject result = jsonObject.getJSONObject("result");
			o.paymentRef = result.getString("paymentref");
			o.purchaseCode = result.getString("purchasecode");
			o.price = result.getString("totalprice").substring(0, result.getString("totalprice").length() - 1);
			o.paymentGate = result.getString("paymentgateway");
			S.setPref(S.COIN, Integer.parseInt(result.getString("coin")));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	private class MyListAdapter extends BaseAdapter {
		ArrayList<ObjectPurchased> ol;

		public MyListAdapter(ArrayList<ObjectPurchased> ol) {

			this.ol = ol;
		}

		@Override
		public View getView(int pos, View arg1, ViewGroup arg2) {
			View view = View.inflate(getApplicationContext(), R.layout.result_item, null);
			String text = "";
			// A missing, empty or "null" item falls back to the increase_amount label, the same
			// fallback that showDetails uses.
			if (ol.get(pos).item != null && !TextUtils.isEmpty(ol.get(pos).item) && !ol.get(pos).item.equals("null")) {
				text = ol.get(pos).item;
			} else {
				text = getResources().getString(R.string.increase_amount);
			}
			TextView tvMoney = (TextView) view.findViewById(R.id.tv_money);
			TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
			TextView tv_comment = (TextView) view.findViewById(R.id.tv_comment);
			tv_comment.setText(text);
			tvMoney.setText(S.getdecformat(ol.get(pos).price) + " تومان");

			tvDate.setText(ol.get(pos).date);
			S.setTypeFace(tv_comment);
			S.setTypeFace(tvMoney);
			S.setTypeFace(tvDate);
			return view;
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
			// Row ids come from each purchase's id field, not from list positions.
			return ol.get(position).id;
		}

	}
}
