/*
 * Screen for ordering a custom purchase by amount: the user enters a price and a description, gets
 * a quote from the server, picks a quantity and pays from the wallet or through a gateway from a
 * cached list. Every request is a JSON POST run off the UI thread by one of three AsyncTask
 * classes, and PostTask reuses Post, whose request is chosen by the shared NO field. changedPrice
 * and tmpPrice gate the order: only a successful quote for the amount still in the field lets the
 * order button start the RequestToken then SubmitCustomizedCart chain. Totals and the stored
 * wallet balance are both kept at one tenth of the server figures, so they are compared directly.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.S;
import com.fendelin.giftgift.classes.SpinnerFeedItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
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

public class AppActivity extends Activity implements View.OnClickListener {
	Button btnPur;
	Button btnCancel;
	EditText etDesc, etPrice;
	TextView tvCalculated;
	/**
	 * totalPrice is (receivedPrice + wage) / 10 × count; receivedPrice and wage hold the last
	 * successful quote.
	 */
	BigDecimal totalPrice = BigDecimal.ZERO;
	BigDecimal receivedPrice = BigDecimal.ZERO;
	BigDecimal wage = BigDecimal.ZERO;
	/**
	 * NO picks which request PostTask builds and how it reads the reply. It is one shared field,
	 * so it must be set right before each PostTask starts.
	 */
	int NO = 0, NO_GET_PRICE = 1, NO_SEND = 2, NO_CHECK_LOGIN = 3;
	LoadToast lt;
	LinearLayout li_pay;
	/**
	 * Stays true until a quote succeeds for the amount in etPrice, and the order button refuses to
	 * submit while it is true; starting at true forces a quote before the first order.
	 */
	boolean changedPrice = true;
	/**
	 * Raw RequestToken reply; Post parses its "token" member when it builds the order.
	 */
	String token;
	/**
	 * Amount last sent for a quote; the text watcher compares the field against it.
	 */
	BigDecimal tmpPrice = BigDecimal.ZERO;
	static Context c;
	public int count = 1;
	@InjectView(R.id.btn_price)
	Button btnPrice;
	@InjectView(R.id.sp_count)
	Spinner spCount;
	@InjectView(R.id.cb_payment)
	CheckBox cbPay;
	/**
	 * When true, the order names "wallet" as its gateway and the gateway spinner row is hidden.
	 */
	public boolean isUsingWallet;
	public Button btn_back;
	public TextView top_title;
	@InjectView(R.id.sp_pay)
	Spinner sp_pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_ativity);
		// Injection has to come before init, which adds listeners to the injected spinner,
		// checkbox and button.
		ButterKnife.inject(this);
		define();
		init();
		S.sendEvent("activity", "Opened", "App");
			// A non-empty cached gateway list is used directly; otherwise PostTaskPayment fetches
			// it and caches it.
			if (S.getPref("PaymentList", null) != null
					&& !"".equals(S.getPref("PaymentList", null))) {
				setPaymentGateway();
			} else {
				new PostTaskPayment().execute();
			}

	}

	private void define() {
		btnPur = (Button) findViewById(R.id.btn_pur);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		etDesc = (EditText) findViewById(R.id.et_desc);
		etPrice = (EditText) findViewById(R.id.et_price);
		tvCalculated = (TextView) findViewById(R.id.tv_calculated_price);
		li_pay = (LinearLayout) findViewById(R.id.li_pay);
		lt = new LoadToast(this);
		top_title = (TextView) findViewById(R.id.top_title);
		btn_back = (Button) findViewById(R.id.btn_back);
	}

	public void setPaymentGateway() {
		List<SpinnerFeedItem> list= new ArrayList<SpinnerFeedItem>();
		JSONArray j;
		try {
			// Each element must carry "title" and "id". A missing key or malformed JSON drops the
			// whole list silently, and an empty array leaves the spinner as it was.
			j = new JSONArray(S.getPref("PaymentList",null));
			if (j.length()>0) {
				for (int i = 0; i < j.length(); i++) {
					JSONObject json = j.getJSONObject(i);
					list.add(new SpinnerFeedItem (
							json.getString("title"),
							json.getString("id")
							));
				}
				ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this,
						android.R.layout.simple_spinner_item, list);
				adapter.setDropDownViewResource(R.layout.spinner_item);
				sp_pay.setAdapter(adapter);
			}
		} catch (JSONException e) {
		}

	}

	public void setCount() {
		 List<SpinnerFeedItem> list= new ArrayList<SpinnerFeedItem>();
		 // Quantities 1 to 5; spinner position p maps to count p+1 in the selection listener.
		 for (int i = 1; i< 6;i++) {
			 list.add(new SpinnerFeedItem(Integer.toString(i), Integer.toString(i)));
		 }
		 ArrayAdapter<SpinnerFeedItem> adapter = new ArrayAdapter<SpinnerFeedItem>(this,
					android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(R.layout.spinner_item);
			spCount.setAdapter(adapter);
	}
	
	/**
	 * Fetches the gateway list with 30-second connect and read timeouts. Returns "" on any
	 * exception and "Did not work!" when the reply has no content stream, and PostTaskPayment
	 * ignores both.
	 */
	public String PostPayment(String URL) {
		String result = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 30000;
			ConnManagerParams.setTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpPost httpPost = new HttpPost(URL);

			// 3. build jsonObject
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "getPaymentGateways");
			jsonObject.accumulate("LoginToken",
					S.getPref(S.LOGIN_TOKEN, ""));
			String json = jsonObject.toString();
			// 4. convert JSONObject to JSON to String
			// 5. set json to StringEntity
			StringEntity se = new StringEntity(json, "UTF-8");

			// 6. set httpPost Entity
			httpPost.setEntity(se);

			// 7. Set some headers to inform server about the type of the
			// content
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			// Execute POST request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// receive response as inputStream
			InputStream inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";

			// 11. return result
			return result;

		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The raw reply is cached once it parses as an array. Later launches then build the spinner
	 * from prefs without a request.
	 */
	public void handlePayment(String result) {
		try {
			// Parsing only validates: a reply that is JSON but not an array throws here, and
			// nothing is cached.
			new JSONArray(result);
			S.setPref("PaymentList", result);
			setPaymentGateway();
		} catch (Exception e) {
		}
	}
	

	private void init() {
		setCount();
		checkIfUserLogined();
		// The label shows the balance held in prefs at this moment; the CheckLogin reply started
		// below updates the pref but not this text.
		cbPay.setText(" "
				+ getResources().getString(R.string.pay_with_wallet) + " ("
				+ getResources().getString(R.string.stock) + " "
				+ S.getdecformat(Integer.toString(S.getPref(
						S.REFPOINT, 0)))
				+ " " + getResources().getString(R.string.currency) + ")");
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The launching intent must carry extras with a "title" string.
		top_title.setText(getIntent().getExtras().getString("title"));
		S.setTypeFace(top_title);
		// This PostTask reply refreshes REFPOINT, the wallet balance shown and checked against
		// totals.
		NO = NO_CHECK_LOGIN;
		new PostTask().execute();
		c = getApplicationContext();
		btnPrice.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnPur.setOnClickListener(this);
		etPrice.addTextChangedListener(new TextWatcher() {
			boolean busy = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// busy blocks re-entry while the handler is still running.
					if (!busy) {
						busy = true;
						String t = s.toString();
						if (t.length() > 0) {
							// compareTo makes "10" and "10.0" count as the quoted amount. Any
							// other value forces a new quote. Empty text leaves the flag as is,
							// and non-numeric text throws and is caught as a changed amount.
							if (tmpPrice.compareTo(new BigDecimal(t)) != 0) {
								changedPrice = true;
							} else {
								changedPrice = false;
							}
						}
						busy = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					changedPrice = true;
					busy = false;
				}
			}
		});
		spCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				count = position+1;
				// Recomputes the total from the last quote. For example, received 95, wage 5 and
				// position 1 give count 2 and (95+5)/10×2 = 20. Before any quote both values are
				// zero, so the total is 0.
				totalPrice = (receivedPrice.add(wage)).divide(new BigDecimal(10)).multiply(new BigDecimal(count));
				tvCalculated.setText(S.getdecformat(totalPrice)
						+ " " + getResources().getString(R.string.currency));
				// intValue drops the fraction, so a total of 20.9 passes against a balance of 20.
				// A total above the balance turns the wallet option off and shows the gateway
				// picker again.
				if (cbPay.isChecked() && totalPrice.intValue() > S.getPref(S.REFPOINT, 0)) {
					cbPay.setChecked(false);
					isUsingWallet = false;
					li_pay.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallet_not_enough), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		
        cbPay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A logged-out user gets error 1 and a balance below the total gets error 2. In
				// both cases the box stays checked until the dialog's button clears it.
				if (!S.getPref(S.PREF_LOGIN, false)) {
					ShowPayError(1);
				} else {
					if (cbPay.isChecked() && S.getPref(S.REFPOINT, 0) < totalPrice.intValue()) {
						ShowPayError(2);
					} else if (cbPay.isChecked()) {
						// using wallet
						isUsingWallet = true;
						li_pay.setVisibility(View.GONE);
					} else {
						isUsingWallet = false;
						li_pay.setVisibility(View.VISIBLE);
					}
				}
			}
		});
        
        S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));

	}

	private void ShowPayError(int i) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// 1 selects the login message and 2 the insufficient-balance message; any other value
		// gives a generic error.
		ab.setMessage((i==1) ? getResources().getString(R.string.please_login) : (i == 2) ? getResources().getString(R.string.stock_not_enought) : getResources().getString(R.string.error));
		ab.setPositiveButton(getResources().getString(R.string.btnSaw),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						cbPay.setChecked(false);
						isUsingWallet = false;
					}
				});
		S.showCustomAlertDialog(ab.create());
	}

	private void checkIfUserLogined() {
		// A logged-out user can only press this dialog's button, which closes the activity 100 ms
		// later.
		if (!S.getPref(S.PREF_LOGIN, false)) {
			new MaterialDialog.Builder(this)
					.content(getResources().getString(R.string.please_login))
					.positiveColor(Color.parseColor("#00A318"))
					.cancelable(false)
					.positiveText(
							getResources().getString(R.string.btnSaw))
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							super.onPositive(dialog);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									AppActivity.this.finish();
								}
							}, 100);

						}
					}).typeface("yekan.ttf", "yekan.ttf").show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_price:
			// The amount must parse as a BigDecimal before a quote is requested; blank or
			// non-numeric text only shows a toast and leaves NO unchanged.
			if (etPrice.getText().toString().trim().length() != 0) {
				try {
					tmpPrice = new BigDecimal(etPrice.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.please_fill_dollar),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// Set before the request, so a failed quote still blocks the order.
				changedPrice = true;
				NO = NO_GET_PRICE;
				new PostTask().execute();
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.please_fill_dollar),
						Toast.LENGTH_SHORT).show();
				etPrice.requestFocus();
			}
			break;
		case R.id.btn_cancel:
			finishPage();
			break;
		case R.id.btn_pur:
			if (etDesc.getText().toString().length() == 0) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.please_fill_request_comment),
						Toast.LENGTH_LONG).show();
			} else {
				NO = NO_SEND;
				// changedPrice is false only after a successful quote whose amount still equals
				// the field, so an edited amount needs another press of the price button.
				if (!changedPrice) {
					S.sendEvent("appActivity", "clicked", "AppPurchase");
					new RequestToken().execute();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.please_touch_update_button),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}

	}

	private void finishPage() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getResources().getString(R.string.accept_exit))
				.setPositiveButton(
						getResources().getString(R.string.btnYes),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btnNo),
						null);
		S.showCustomAlertDialog(ab.create());
	}

	public String Post() {
		String result = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url());
			JSONObject jsonObject = new JSONObject();
			// NO picks the action. CalculateAmount sends the entered amount, SubmitCustomizedCart
			// the order details, and CheckLogin the stored login token. Any other value sends an
			// empty object.
			if (NO == NO_GET_PRICE) {
				jsonObject.accumulate("action", "CalculateAmount");
				jsonObject.accumulate("amount", etPrice.getText().toString());
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));

			} else if (NO == NO_SEND) {
				jsonObject.accumulate("action", "SubmitCustomizedCart");
				jsonObject.accumulate("comment",
						etDesc.getText().toString());
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));
				jsonObject.accumulate("amount", etPrice.getText().toString());
				jsonObject.accumulate("quantity", getValue_Spinner(spCount));
				jsonObject.accumulate("IMEI", S.getIMEI());
				// Throws if token is not a JSON object with "token", e.g. "" after GETToken fails.
				// The catch then returns "", and the NO_SEND branch re-enables the button and
				// shows the error toast.
				jsonObject.accumulate("token", new JSONObject(token).getString("token"));
				if (!isUsingWallet) {
					jsonObject.accumulate("paymentgateway", getValue_Spinner(sp_pay));
				} else {
					jsonObject.accumulate("paymentgateway", "wallet");
				}
			} else if (NO == NO_CHECK_LOGIN) {
				jsonObject.accumulate("action", "CheckLogin");
				jsonObject.accumulate("token", S.getPref(S.LOGIN_TOKEN, ""));
			}

			String json = jsonObject.toString();

			StringEntity se = new StringEntity(json, "UTF-8");

			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "failed";

		} catch (Exception e) {
			S.sendEvent("activity", "Crash", "SubmitCustomizedCart");
		}
		return result;
	}
	
	/**
	 * Returns the value of the selected item, e.g. "3" for the third quantity; the spinner's
	 * adapter must hold SpinnerFeedItem objects.
	 */
	public String getValue_Spinner(Spinner sp) {
		SpinnerFeedItem s = (SpinnerFeedItem) sp.getSelectedItem();
		return s.value;
	}
	

	/**
	 * Joins the lines without their line breaks, which leaves JSON intact, then closes the stream.
	 * Bytes are decoded with the platform default charset.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String result = "";
		String line = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;
		inputStream.close();
		return result;

	}

	/**
	 * Static and independent of NO. Returns the raw reply, or "" on failure, and RequestToken
	 * stores it in token unparsed.
	 */
	public static String GETToken() {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(S.url());

			// 3. build jsonObject
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "RequestToken");
			String json = jsonObject.toString();
			// 4. convert JSONObject to JSON to String
			// 5. set json to StringEntity
			StringEntity se = new StringEntity(json, "UTF-8");

			// 6. set httpPost Entity
			httpPost.setEntity(se);

			// 7. Set some headers to inform server about the type of the
			// content
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			// Execute POST request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// receive response as inputStream
			InputStream inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";

			// 11. return result
			return result;

		} catch (Exception e) {
			S.sendEvent("activity", "Crash", "RequestToken");
			return result;
		}
	}

	/**
	 * Runs Post off the UI thread and handles the reply on it according to the request kind it
	 * captured. Only price quotes show the loader in onPreExecute.
	 */
	private class PostTask extends AsyncTask<Void, Void, String> {
		// The request this task was started for: a later task may change NO before this one ends.
		int no = NO;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (no == NO_GET_PRICE) {
				lt.setText(getResources().getString(R.string.wait));
				lt.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return Post();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (no == NO_GET_PRICE) {

				try {
					JSONObject j = new JSONObject(result);
					if (j.getString("status").equals("success")) {

						// "calculated" is the quoted price and "wage" the fee. For example,
						// calculated 95, wage 5 and count 3 give (95+5)×3/10 = 30.
						totalPrice = new BigDecimal(j.getString("calculated"));
						receivedPrice = new BigDecimal(j.getString("calculated"));
						wage = new BigDecimal(j.getString("wage"));
						totalPrice = (receivedPrice.add(wage)).multiply(new BigDecimal(count));
						totalPrice = totalPrice.divide(new BigDecimal(10));
						// Clearing changedPrice here is what lets the order button go on to
						// RequestToken.
						changedPrice = false;
						lt.success();
						tvCalculated.setText(S.getdecformat(totalPrice)
								+ " "
								+ getResources().getString(R.string.currency));
						if (totalPrice.intValue() > S.getPref(S.REFPOINT, 0) && cbPay.isChecked()) {
							cbPay.setChecked(false);
							isUsingWallet = false;
							li_pay.setVisibility(View.VISIBLE);
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.wallet_not_enough), Toast.LENGTH_SHORT).show();
						}

						new MaterialDialog.Builder(AppActivity.this)
								.content(
										getResources().getString(R.string.amount)
												+ " "
												+ S
														.getdecformat(totalPrice.toString()))
								.positiveText(
										getResources()
												.getString(R.string.this_confirm))
								.typeface("yekan.ttf", "yekan.ttf").show();

					} else {
						Toast.makeText(getApplicationContext(),
								j.getString("message"), Toast.LENGTH_LONG)
								.show();
						lt.error();
					}
				} catch (Exception e) {
					e.printStackTrace();
					lt.error();
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.error),
							Toast.LENGTH_LONG).show();
				}
			} else if (no == NO_SEND) {
				// Re-enables the button that RequestToken disabled, whatever the reply.
				btnPur.setEnabled(true);
				try {
					JSONObject j = new JSONObject(result);
					if (j.getString("status").equals("success")) {
						lt.success();
						// On success, passes the reply's token to WebViewActivity and closes this
						// screen.
						startActivity(new Intent(AppActivity.this , WebViewActivity.class)
								.putExtra("token", j.getString("token")));
						finish();
					} else {
						lt.error();
						Toast.makeText(getApplicationContext(),
								Html.fromHtml(j.getString("message")),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					lt.error();
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.error),
							Toast.LENGTH_LONG).show();
				}
			} else if (no == NO_CHECK_LOGIN) {
				try {
					JSONObject j = new JSONObject(result);
					if (j.getString("status").equals("success")) {
						JSONObject jws = j.getJSONObject("userinfo");
						// Stores the wallet at one tenth using integer division, e.g. 255 becomes
						// 25, the same scale as totalPrice.
						S.setPref(S.REFPOINT,
								jws.getInt("wallet") / 10);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * First step of an order: disables the order button and shows the loader, then fetches a token
	 * and chains the submit PostTask.
	 */
	public class RequestToken extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lt.setText(getResources().getString(R.string.wait));
			lt.setBackgroundColor(Color.parseColor("#ccffffff"));
			btnPur.setEnabled(false);
			lt.show();
		}

		@Override
		protected String doInBackground(Void... s) {
			return GETToken();
		}

		@Override
		protected void onPostExecute(String result) {
			token = result;
			super.onPostExecute(result);
			// Set again because another PostTask may have changed NO since the click.
			NO = NO_SEND;
			new PostTask().execute();
		}

	}
	
	public class PostTaskPayment extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... arg0) {
			return PostPayment(S.url());

		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lt.setText(getString(R.string.wait));
			lt.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Passes on only a non-empty reply that is not the no-stream marker; the loader is
			// marked success either way.
			if (!(result.equals("") || result.equals("Did not work!"))) {
				handlePayment(result);
			}
			lt.success();

		}
	}

}
