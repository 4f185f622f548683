/*
 * Signs a user up or logs them in against a JSON endpoint, and sends password or username recovery
 * requests from dialogs. A sign-up or login click stores the wanted request kind in the static NO,
 * then runs PostTask with NO_TOKEN. When that task returns, the raw reply is kept in the static
 * token and a second PostTask of kind NO sends the form fields plus that token. Post builds and
 * sends each JSON body off the main thread, and onPostExecute routes the reply to one handler per
 * kind. The static token, NO, isLoading, input and user fields carry state between tasks and
 * dialogs.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.google.gson.Gson;
import com.fendelin.giftgift.classes.GsonLoginResponse;
import com.fendelin.giftgift.classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {

	/**
	 * Form fields looked up in define(); Post reads their text when it builds the sign-up and
	 * login bodies.
	 */
	public EditText etFname, etLname, etEmail, etMobile, etUsername, etPass, etPhone, etPassConfirm;
	Button btnOk, btnCancel;
	public static String token;
	/**
	 * Request kinds passed to PostTask. NO holds the kind to send once a token request finishes,
	 * and each click or dialog send overwrites it.
	 */
	public static int NO_TOKEN = 1, NO_SIGN_UP = 2, NO_LOGIN = 3, NO_FORGET = 4, NO_FORGET_USERNAME = 5, NO = 0;
	PostTask post;
	ProgressDialog progress;
	/**
	 * Reassigned each time a recovery dialog is built, so the dialog callbacks read the views of
	 * the most recently built dialog.
	 */
	EditText ett, et2;
	/**
	 * Controls the progress dialog in PostTask.onPreExecute. Clicks reset it to false so the token
	 * request shows progress. Post sets it to true for token, sign-up and login requests, so the
	 * follow-up task does not show progress again.
	 */
	public static boolean isLoading = false;
	boolean isSignUp = false;
	public Spinner sp_country;
	public LinearLayout li_country;
	@InjectView(R.id.tv_forget_pass)
	TextView tvForgot;
	public TextView tv_forget_username;
	/**
	 * Recovery values that Post reads: input is the email or mobile entered, and user is the
	 * username. Because both are static, they keep their values from one dialog to the next.
	 */
	public static String input = "", user = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be dropped before setContentView, and views exist only after it.
		// ButterKnife.inject has to run before init, which registers a listener on tvForgot.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signup);
		getWindow().setWindowAnimations(R.style.fade);
		S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));
		ButterKnife.inject(this);
		define();
		init();

		S.sendEvent("activity", "Opened", "SignUp");
	}

	/**
	 * Looks up the views of activity_signup and prepares a non-cancelable progress dialog that the
	 * response handlers dismiss.
	 */
	private void define() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		etFname = (EditText) findViewById(R.id.et_fname);
		etLname = (EditText) findViewById(R.id.et_lname);
		etEmail = (EditText) findViewById(R.id.et_email);
		etUsername = (EditText) findViewById(R.id.et_username);
		etPass = (EditText) findViewById(R.id.et_password);
		etPassConfirm = (EditText) findViewById(R.id.et_password_confirm);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		etPhone = (EditText) findViewById(R.id.et_phone);
		tv_forget_username = (TextView) findViewById(R.id.tv_forget_username);
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.wait));
		progress.setCancelable(false);
		sp_country = (Spinner) findViewById(R.id.sp_country);
		li_country = (LinearLayout) findViewById(R.id.li_country);

	}

	/**
	 * Fills the country spinner, picks sign-up or login mode from the intent extra, and wires the
	 * cancel button and the recovery links.
	 */
	private void init() {
		Locale[] locale = Locale.getAvailableLocales();
		ArrayList<String> countries = new ArrayList<String>();
		// Countries come from every available locale. Locales without a country give an empty
		// display name and are skipped, and a country name shown by several locales is added only
		// once.
		for (Locale loc : locale) {
			String country = loc.getDisplayCountry();
			if (country.length() > 0 && !countries.contains(country)) {
				countries.add(country);
			}
		}

		Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
		sp_country.setAdapter(adapter);
		etUsername.requestFocus();

		// The launching intent must carry extras. A false S.ISSIGNUP, which is also getBoolean's
		// default when the key is absent, selects login mode.
		isSignUp = getIntent().getExtras().getBoolean(S.ISSIGNUP);
		if (!isSignUp) {
			((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.login));
			// In login mode the username field accepts at most 55 characters.
			int maxLength = 55;
			etUsername.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		if (isSignUp)
			initSignUp();
		else
			initLogin();

		tvForgot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The recovery choice dialog sends its positive button to email recovery and its
				// neutral button to mobile recovery.
				new MaterialDialog.Builder(SignupActivity.this).content(getResources().getString(R.string.recovery_password_desc)).contentGravity(GravityEnum.CENTER).positiveText(getResources().getString(R.string.email)).neutralText(getResources().getString(R.string.mobile)).callback(new ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						showEmailMethod();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						super.onNeutral(dialog);
						showMobileMethod();
					}
				}).show();
			}
		});

		tv_forget_username.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMobileMethod_Username();
			}
		});
	}

	/**
	 * Password recovery that asks for both fields of forgot_pass_dialog. The et2 text becomes
	 * input and the ett text becomes user for a NO_FORGET request.
	 */
	public void showMobileMethod() {
		final MaterialDialog dialog = new MaterialDialog.Builder(this).title(getResources().getString(R.string.recovery_password)).customView(R.layout.forgot_pass_dialog, true).positiveText(getResources().getString(R.string.btnSend)).negativeText(getResources().getString(R.string.btnCancel)).callback(new ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				// Whitespace-only text counts as empty. On failure a toast shows and a fresh
				// dialog is built, which also rebinds ett and et2.
				if (et2.getText().toString().trim().length() == 0 || ett.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_fill_two_fields), Toast.LENGTH_SHORT).show();
					showMobileMethod();
				} else {

					input = et2.getText().toString();
					user = ett.getText().toString();
					// NO is set alongside the request, but PostTask itself uses the kind passed to
					// execute.
					NO = NO_FORGET;
					new PostTask().execute(NO_FORGET);
				}
			}

			@Override
			public void onNegative(MaterialDialog dialog) {

			}
		}).build();
		// Bound after build() so that the callback above, which runs later, reads these views.
		ett = (EditText) dialog.getCustomView().findViewById(R.id.et);
		et2 = (EditText) dialog.getCustomView().findViewById(R.id.et2);

		dialog.show();
	}

	/**
	 * Username recovery by mobile number using forgot_username_dialog. The entered mobile becomes
	 * input for a NO_FORGET_USERNAME request.
	 */
	public void showMobileMethod_Username() {
		final MaterialDialog dialog = new MaterialDialog.Builder(this).title(getResources().getString(R.string.recovery_username)).customView(R.layout.forgot_username_dialog, true).positiveText(getResources().getString(R.string.btnSend)).negativeText(getResources().getString(R.string.btnCancel)).callback(new ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				if (et2.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_mobile), Toast.LENGTH_SHORT).show();
					showMobileMethod_Username();
				} else {
					input = et2.getText().toString();
					NO = NO_FORGET_USERNAME;
					new PostTask().execute(NO_FORGET_USERNAME);
				}
			}

			@Override
			public void onNegative(MaterialDialog dialog) {

			}
		}).build();

		et2 = (EditText) dialog.getCustomView().findViewById(R.id.et2);
		S.setTypeFace(et2);
		S.setTypeFace(dialog.findViewById(R.id.tv));
		dialog.show();
	}

	/**
	 * Email-only password recovery that reuses forgot_pass_dialog. Only input is set here, so user
	 * keeps whatever an earlier mobile recovery stored.
	 */
	public void showEmailMethod() {
		final MaterialDialog dialog = new MaterialDialog.Builder(this).title(getResources().getString(R.string.recovery_password)).customView(R.layout.forgot_pass_dialog, true).positiveText(getResources().getString(R.string.btnSend)).negativeText(getResources().getString(R.string.btnCancel)).callback(new ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				if (ett.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_email), Toast.LENGTH_SHORT).show();
					showEmailMethod();
				} else {
					input = ett.getText().toString();
					NO = NO_FORGET;
					new PostTask().execute(NO_FORGET);
				}

			}

			@Override
			public void onNegative(MaterialDialog dialog) {

			}
		}).build();
		ett = (EditText) dialog.getCustomView().findViewById(R.id.et);
		ett.setHint(getResources().getString(R.string.email));
		S.setTypeFace(ett);
		S.setTypeFace(dialog.findViewById(R.id.tv));
		((TextView) dialog.getCustomView().findViewById(R.id.tv)).setText(getResources().getString(R.string.please_enter_email));
		// Hides the second field so that only the email field is shown.
		dialog.findViewById(R.id.et2).setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Sign-up sends nothing unless isValid passes. It then queues NO_SIGN_UP behind a token
	 * request.
	 */
	private void initSignUp() {
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isValid()) {
					S.sendEvent("signUpActivity", "clicked", "SignUp");
					// Reset so that the token task's onPreExecute shows the progress dialog.
					isLoading = false;
					NO = NO_SIGN_UP;
					post = new PostTask();
					post.execute(NO_TOKEN);
				}
			}
		});

	}

	/**
	 * Login mode hides the sign-up fields, skips isValid, and goes straight to a token request
	 * followed by NO_LOGIN.
	 */
	private void initLogin() {
		etPassConfirm.setVisibility(View.GONE);
		etFname.setVisibility(View.GONE);
		etLname.setVisibility(View.GONE);
		etEmail.setVisibility(View.GONE);
		etMobile.setVisibility(View.GONE);
		etPhone.setVisibility(View.GONE);
		li_country.setVisibility(View.GONE);

		btnOk.setText(getResources().getString(R.string.login));
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				S.sendEvent("loginActivity", "clicked", "Login");
				isLoading = false;
				NO = NO_LOGIN;
				post = new PostTask();
				post.execute(NO_TOKEN);
			}
		});
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing its toast and
	 * focusing that field. For example, an empty first name with a filled username fails on the
	 * first name even if later fields are also empty. The mobile, phone and country fields are not
	 * checked.
	 */
	private boolean isValid() {
		boolean res = true;
		if (etUsername.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
			etUsername.requestFocus();
			res = false;
		} else if (etFname.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_name), Toast.LENGTH_SHORT).show();
			etFname.requestFocus();
			res = false;
		} else if (etLname.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_family), Toast.LENGTH_SHORT).show();
			etLname.requestFocus();
			res = false;
		} else if (etEmail.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_email), Toast.LENGTH_SHORT).show();
			etEmail.requestFocus();
			res = false;
		} else if (etPass.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
			etPass.requestFocus();
			res = false;
		} else if (etPassConfirm.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
			etPassConfirm.requestFocus();
			res = false;
		} else if (!etPassConfirm.getText().toString().equals(etPass.getText().toString())) {
			// Reached when both passwords are non-empty but differ. The comparison is on the exact
			// text, so case and spaces count.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_same_password), Toast.LENGTH_SHORT).show();
			etPassConfirm.requestFocus();
			res = false;
		} else if (etUsername.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
			etUsername.requestFocus();
			res = false;
		}
		return res;
	}

	/**
	 * Builds a JSON body for the given kind, posts it to url, and returns the response body with
	 * its line breaks removed. On any exception it sends a crash event and returns the empty
	 * string, which the handlers' JSON parsing then rejects with an error toast.
	 */
	public String Post(String url, int type) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			JSONObject jsonObject = new JSONObject();
			// Each key is added once to a fresh JSONObject, so accumulate acts like put here.
			if (type == NO_TOKEN) {
				jsonObject.accumulate("action", "RequestToken");
				// Setting isLoading here, before the task finishes, keeps the follow-up task's
				// onPreExecute from showing progress a second time.
				isLoading = true;
			} else if (type == NO_SIGN_UP) {
				jsonObject.accumulate("action", "SignUp");
				jsonObject.accumulate("firstname", etFname.getText().toString());
				jsonObject.accumulate("lastname", etLname.getText().toString());
				jsonObject.accumulate("email", etEmail.getText().toString());
				jsonObject.accumulate("mobilephone", etMobile.getText().toString());
				jsonObject.accumulate("username", etUsername.getText().toString());
				jsonObject.accumulate("password", etPass.getText().toString());
				jsonObject.accumulate("phone", etPhone.getText().toString());
				jsonObject.accumulate("IMEI", S.getIMEI());
				isLoading = true;
				// token first holds the raw token reply, and this step extracts its "token" field.
				// If the text is not such a JSON object, for example because it was already
				// extracted, the exception is ignored and the value is sent unchanged.
				try {
					token = new JSONObject(token).getString("token");
				} catch (Exception e) {
				}
				jsonObject.accumulate("token", token);
			} else if (type == NO_LOGIN) {
				jsonObject.accumulate("action", "Login");
				jsonObject.accumulate("username", etUsername.getText().toString());
				jsonObject.accumulate("password", etPass.getText().toString());
				isLoading = true;
				try {
					token = new JSONObject(token).getString("token");
				} catch (Exception e) {
				}
				jsonObject.accumulate("token", token);
			} else if (type == NO_FORGET) {
				jsonObject.accumulate("action", "ForgotPassword");
				jsonObject.accumulate("input", input);
				jsonObject.accumulate("username", user);
				jsonObject.accumulate("IMEI", S.getIMEI());
			} else if (type == NO_FORGET_USERNAME) {
				jsonObject.accumulate("action", "ForgotUsername");
				jsonObject.accumulate("mobilephone", input);
				jsonObject.accumulate("IMEI", S.getIMEI());

			}
			// Any other type adds no keys, so "{}" is posted.
			String json = jsonObject.toString();
			StringEntity se = new StringEntity(json, "UTF-8");
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse httpResponse = httpclient.execute(httpPost);

			InputStream inputStream = httpResponse.getEntity().getContent();

			// When the entity has no content stream, the marker text "Did not work!" is returned
			// instead, and it fails JSON parsing in the handlers.
			if (inputStream != null) {

				result = convertInputStreamToString(inputStream);
			} else {
				result = "Did not work!";

			}
		} catch (Exception e) {

			S.sendEvent("activity", "Crash", "SignupOrLogin");
		}
		return result;
	}

	/**
	 * Joins the lines that readLine returns, without their terminators. For example, a body of
	 * "{\"a\":" followed by a newline and "1}" becomes "{\"a\":1}".
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";

		while ((line = bufferedReader.readLine()) != null)
			result += line;
		inputStream.close();
		return result;

	}

	/**
	 * Each execution sends one request kind, taken from the first execute argument.
	 */
	public class PostTask extends AsyncTask<Integer, Void, String> {
		int type;

		@Override
		protected String doInBackground(Integer... arg0) {
			// Stored for onPostExecute, which runs on the main thread after doInBackground.
			type = arg0[0];
			return Post(S.url(), arg0[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isLoading)
				progress.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// The token reply is saved raw and a follow-up request of kind NO is started. Any
			// other NO value starts nothing.
			if (type == NO_TOKEN) {
				token = result;
				cancel(true);
				if (NO == NO_SIGN_UP)
					new PostTask().execute(NO_SIGN_UP);
				else if (NO == NO_LOGIN)
					new PostTask().execute(NO_LOGIN);
			} else if (type == NO_SIGN_UP)
				getResponceOfSignUp(result);
			else if (type == NO_LOGIN)
				handleLoginResponse(result);
			else if (type == NO_FORGET)
				handleForgotResponse(result);
			else if (type == NO_FORGET_USERNAME)
				handleForgotUsernameResponse(result);
			super.onPostExecute(result);

		}

	}

	/**
	 * Both status branches dismiss the progress dialog, then the server's message is shown
	 * whatever the status. A reply that is not JSON with status and message keys raises
	 * JSONException and gives an error toast instead.
	 */
	private void handleForgotUsernameResponse(String result) {
		try {

			JSONObject j = new JSONObject(result);
			if (j.getString("status").equals("success")) {
				progress.dismiss();

			} else {
				progress.dismiss();
			}
			new MaterialDialog.Builder(this).content(j.getString("message")).positiveText(getResources().getString(R.string.btnSaw)).positiveColor(Color.parseColor("#836633")).typeface("yekan.ttf", "yekan.ttf").show();
		} catch (JSONException e) {
			progress.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Handles password recovery replies the same way handleForgotUsernameResponse handles username
	 * replies.
	 */
	private void handleForgotResponse(String result) {
		try {

			JSONObject j = new JSONObject(result);
			if (j.getString("status").equals("success")) {
				progress.dismiss();

			} else {
				progress.dismiss();
			}
			new MaterialDialog.Builder(this).content(j.getString("message")).positiveText(getResources().getString(R.string.btnSaw)).positiveColor(Color.parseColor("#836633")).typeface("yekan.ttf", "yekan.ttf").show();
		} catch (JSONException e) {
			progress.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * On success the reply is mapped onto GsonLoginResponse and its userinfo is saved to
	 * preferences before the activity returns RESULT_OK. Any other status gives the
	 * incorrect-username toast.
	 */
	private void handleLoginResponse(String result) {
		try {
			if (new JSONObject(result).getString("status").equals("success")) {
				Gson gson = new Gson();
				GsonLoginResponse log = new GsonLoginResponse();
				try {
					log = gson.fromJson(result, GsonLoginResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progress.dismiss();
				Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.welcome), log.userinfo.fullname), Toast.LENGTH_SHORT).show();
				S.setPref(S.LOGIN_TOKEN, log.userinfo.logintoken);
				S.setPref(S.PREF_LOGIN, true);
				// The stored points are the wallet divided by ten; for example, a wallet of 250
				// stores 25.
				S.setPref(S.REFPOINT, log.userinfo.wallet / 10);
				S.setPref("Refer_link", log.userinfo.reflink);
				S.setPref(S.NAME, log.userinfo.fullname);

				setResult(RESULT_OK);
				finish();
			} else {
				// After a login Post, isLoading is true, so the progress dialog is dismissed here.
				if (isLoading)
					progress.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.incorrect_username), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			progress.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * On success the reply's login token and the form's username and name are saved, and the
	 * activity returns RESULT_OK. Otherwise the server message is shown in an alert.
	 */
	public void getResponceOfSignUp(String result) {
		try {
			JSONObject j = new JSONObject(result);
			if (j.getString("status").equals("success")) {
				progress.dismiss();
				S.setPref(S.LOGIN_TOKEN, j.getString("logintoken"));
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.signup_is_success), Toast.LENGTH_SHORT).show();
				login();
				setResult(RESULT_OK);
				finish();
			} else {
				progress.dismiss();
				showAlertDialog(j.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			progress.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the user as logged in, stores an empty password, and saves a display name joined with
	 * one space; for example, "Ana" and "Lee" give "Ana Lee".
	 */
	private void login() {
		S.setPref(S.PREF_LOGIN, true);
		S.setPref(S.USERNAME, etUsername.getText().toString());
		S.setPref(S.PASSWORD, "");
		S.setPref(S.NAME, etFname.getText().toString() + " " + etLname.getText().toString());

	}

	/**
	 * The message is rendered as HTML. The dialog can only be closed with its button, which
	 * dismisses the progress dialog again.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(Html.fromHtml(message));
		ab.setNeutralButton(getResources().getString(R.string.btnSaw), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				progress.dismiss();
			}
		});
		ab.setCancelable(false);
		S.showCustomAlertDialog(ab.create());
	}

}
