/*
 * Drives the main screen fragment: a grid of product categories, an image slider, support contact
 * text, and either login/signup buttons or a logged-in panel. onCreateView binds views in
 * define(), then init() starts background tasks that each POST a JSON body with an "action" field
 * to S.url(). Their onPostExecute callbacks parse the reply, update views and call S.setPref.
 * PostTask serves several request kinds chosen by its integer parameter, while the static NO
 * decides whether its loading toast shows. isLoad guards the one LoadToast, parsedList feeds grid
 * and slider taps, and taps are gated on the PREF_LOGIN and SIGN_UP_IS_REQUIRED flags.
 */
package com.fendelin.giftgift;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.plus.PlusOneButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fendelin.giftgift.Adapter.MainAdapter;
import com.fendelin.giftgift.classes.CashImage.ImageLoader;
import com.fendelin.giftgift.classes.DownloadReceiver;
import com.fendelin.giftgift.classes.DownloadService;
import com.fendelin.giftgift.classes.GsonCommonResponce;
import com.fendelin.giftgift.classes.GsonImage;
import com.fendelin.giftgift.classes.GsonLoginResponse;
import com.fendelin.giftgift.classes.GsonNumbers;
import com.fendelin.giftgift.classes.GsonPurchaseHistory;
import com.fendelin.giftgift.classes.GsonUserInfo;
import com.fendelin.giftgift.classes.MainFeedItem;
import com.fendelin.giftgift.classes.MyGridView;
import com.fendelin.giftgift.classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardMain extends Fragment implements View.OnClickListener {
    private static final String ARG_POSITION = "position";
    /**
     * Passed to PlusOneButton.initialize in onResume.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Request kind for getAccountInformation, and the only kind for which PostTask.onPreExecute
     * shows the loading toast.
     */
    private static final int NO_GET_USER_INFO = 55;

    private int position;
    private Context mContext;
    public Activity mActivity;
    /**
     * True while the shared LoadToast ltt is showing. Every show first checks that it is false,
     * and every success or error first checks that it is true, so overlapping tasks show the toast
     * once and the first one to finish ends it.
     */
    public boolean isLoad = false;
    /**
     * Filled from the change-password dialog, then replaced by their MD5 hex in post() just before
     * sending.
     */
    public String oldPass = "", newPass = "";
    public LoadToast ltt;
    public FrameLayout li_slider;


    public TextView btn_login , btn_signup;
    public Button txt_name, txt_phone, txt_ref;
    public ViewFlipper flipper;
    public TextView txt_coin,txt_game;
    public LinearLayout li_info_logedin_detail;
    public LinearLayout li_info, li_info_logedin,item_game,item_coin;
    PlusOneButton mPbutton_standard;
    /**
     * Static, so it is shared by every CardMain. Callers set it just before starting a PostTask
     * because onPreExecute reads it instead of the task parameter. Its default of 0 equals
     * NO_CHECK_VERSION.
     */
    public static int NO = 0;
    /**
     * Request kinds handed to PostTask and post(). post() picks the JSON action by comparing
     * against them, so they must stay distinct from each other and from NO_GET_USER_INFO.
     */
    public static int NO_CHECK_VERSION = 0;
    public static int NO_CHECK_LOGIN = 1;
    public static int NO_GET_PURCHASES = 2;
    public static int NO_GET_PHONE = 3;
    public static int NO_CHANGE_PASS = 5;
    private ImageLoader imgLoader;
    public FrameLayout banner_game;

    AlertDialog passChangeDialog;
    EditText etPassOld, etPassNew, etPassConfirm;

    public MyGridView mGridView;
    public MainAdapter mAdapter;
    /**
     * Categories from the last getProductCategories reply, held as parallel key/title/image/desc
     * lists indexed by grid position; slider taps also search it by key.
     */
    public MainFeedItem parsedList;

    public LinearLayout root;

    TextView tvUserName, tvFName, tvLName, tvEmail, tvMobile, tvInvited, tvWallet, tvUserGroup;

    public CardMain() {
    }

    /**
     * The SDK check comes first, so Context.checkSelfPermission, added in API 23, is never called
     * on older platforms, where permissions are granted at install. handlePhoneResponse needs
     * WRITE_CONTACTS before adding the support contact.
     */
    public boolean isPermissionGranted(){
        return Build.VERSION.SDK_INT < 23 || mContext.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only position goes into the arguments Bundle. The context and activity live in plain fields,
     * so they are set only when the fragment is built here, and define() and init() need mContext
     * to be non-null.
     */
    public static CardMain newInstance(int position, Context c, Activity activity) {
        CardMain f = new CardMain();
        f.mContext = c;
        f.mActivity = activity;
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Must run before init(): it binds every view field that init() and the tasks use, creates the
     * adapter, image loader and LoadToast, and registers this fragment as the click listener for
     * the login, signup, coin and game views.
     */
    public void define(View view) {
        mPbutton_standard = (PlusOneButton) view.findViewById(R.id.plus_one_button);
        mGridView = (MyGridView) view.findViewById(R.id.mGridview);
        mAdapter = new MainAdapter();

        txt_phone = (Button) view.findViewById(R.id.txt_phone);
        txt_name = (Button) view.findViewById(R.id.txt_name);
        li_info = (LinearLayout) view.findViewById(R.id.li_info);
        li_info_logedin = (LinearLayout) view.findViewById(R.id.li_info_logedin);
        li_info_logedin_detail = (LinearLayout) view.findViewById(R.id.li_info_logedin_detail);

        btn_login = (TextView) view.findViewById(R.id.btn_login);
        btn_signup = (TextView) view.findViewById(R.id.btn_signup);

        txt_ref = (Button) view.findViewById(R.id.txt_ref);

        flipper = (ViewFlipper) view
                .findViewById(R.id.flipper1);

        li_slider = (FrameLayout) view.findViewById(R.id.li_slider);

        txt_game = (TextView) view.findViewById(R.id.txt_game);
        txt_coin = (TextView) view.findViewById(R.id.txt_coin);

        banner_game = (FrameLayout) view.findViewById(R.id.banner_game);

        // Resets the static slider list that all instances share; SliderTask fills it again.
        ol = null;

        root = (LinearLayout) view.findViewById(R.id.root);

        item_game=(LinearLayout) view.findViewById(R.id.item_game);
        item_coin=(LinearLayout) view.findViewById(R.id.item_coin);


        imgLoader = new ImageLoader(mContext);
        ltt = new LoadToast(getActivity());
        ltt.setText(getResources().getString(R.string.wait));


        // The same dialog is shown by the Yes button in downloadNewVersion; because it is not
        // cancelable, Back cannot dismiss it.
        S.mProgressDialog = new ProgressDialog(getActivity());
        S.mProgressDialog.setMessage(getString(R.string.downloading));
        S.mProgressDialog.setCancelable(false);

        btn_login.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
        item_coin.setOnClickListener(this);
        item_game.setOnClickListener(this);

    }

    /**
     * Requests that pending finalizers run and that garbage be collected, right before
     * AnimationActivity opens. The VM is free to treat these calls only as hints.
     */
    public void freeMemory(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Sets up the screen after define(). It applies fonts, picks the logged-in or logged-out
     * layout, shows the cached support numbers and wires grid taps. When S.isConnected() is true
     * it also starts the six startup requests.
     */
    @SuppressLint("NewApi")
	public void init() {

		// permitAll lifts StrictMode's checks for this thread, so network or disk work done on the
		// main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		S.SetFontViewGroup(root);
		initUserStatus();

		S.sendEvent("activity", "Opened", "MainMenu");

		// Shows the numbers an earlier handlePhoneResponse cached under "Phone_num", or the
		// support_mail string when none are stored, until the fresh reply arrives.
		txt_phone.setText(S.getPref("Phone_num",
				getResources().getString(R.string.support_mail)));
		// Three cases. PREF_LOGIN false with SIGN_UP_IS_REQUIRED true shows the sign-up or login
		// prompt; PREF_LOGIN true, or both flags false, opens the tapped category. position
		// indexes parsedList's parallel lists, which line up with the adapter's cells.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (S.getPref(S.PREF_LOGIN, false) || S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
                    if (!S.getPref(S.PREF_LOGIN, false) && S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
                        showSignupOrLoginAlert();
                    } else if (S.getPref(S.PREF_LOGIN, false)) {
                        // A null key passes the first test, since "".equals(null) is false, but
                        // fails the null test. So both empty and null keys fall through to
                        // reloading the categories.
                        if (!"".equals(parsedList.getKey().get(position)) && parsedList.getKey().get(position) != null) {
                            if (parsedList.getKey().get(position).equals("Game")) {
                                Intent i = new Intent(mContext, AppActivity.class);
                                i.putExtra("title", parsedList.getTitle().get(position));
                                // FLAG_ACTIVITY_NEW_TASK is set because mContext need not be an
                                // activity context, and starting an activity from a non-activity
                                // context requires this flag.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                                S.sendEvent("mainActivity", "clicked", "Game");
                            }else if (parsedList.getKey().get(position).equals("App")) {
                                Intent i = new Intent(mContext, AppActivity.class);
                                i.putExtra("title", parsedList.getTitle().get(position));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                                S.sendEvent("mainActivity", "clicked", "App");
                            } else if (parsedList.getKey().get(position).equals("Wallet")) {
                                Intent i = new Intent(mContext, WalletActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                                S.sendEvent("mainActivity", "clicked", "Wallet");
                            } else {
                                // Any key other than Game, App or Wallet opens ItemActivity with
                                // the key, description and title taken from the same position.
                                Intent i = new Intent(mContext, ItemActivity.class);
                                i.putExtra("key", parsedList.getKey().get(position));
                                i.putExtra("desc", parsedList.getDesc().get(position));
                                i.putExtra("title", parsedList.getTitle().get(position));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                                S.sendEvent("mainActivity", "clicked", "MainMenu");
                            }
                        } else {
                            getMainProduct();
                        }
                    } else {
                        Toast.makeText(mContext, (mContext.getResources().getString(R.string.t_err_connection)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached only when PREF_LOGIN and SIGN_UP_IS_REQUIRED are both false, so
                    // guests run the same key dispatch without any prompt.
                    if (!"".equals(parsedList.getKey().get(position)) && parsedList.getKey().get(position) != null) {
                        if (parsedList.getKey().get(position).equals("Game")) {
                            Intent i = new Intent(mContext, AppActivity.class);
                            i.putExtra("title", parsedList.getTitle().get(position));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                            S.sendEvent("mainActivity", "clicked", "Game");
                        }else if (parsedList.getKey().get(position).equals("App")) {
                            Intent i = new Intent(mContext, AppActivity.class);
                            i.putExtra("title", parsedList.getTitle().get(position));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                            S.sendEvent("mainActivity", "clicked", "App");
                        } else if (parsedList.getKey().get(position).equals("Wallet")) {
                            Intent i = new Intent(mContext, WalletActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                            S.sendEvent("mainActivity", "clicked", "Wallet");
                        } else {
                            Intent i = new Intent(mContext, ItemActivity.class);
                            i.putExtra("key", parsedList.getKey().get(position));
                            i.putExtra("desc", parsedList.getDesc().get(position));
                            i.putExtra("title", parsedList.getTitle().get(position));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                            S.sendEvent("mainActivity", "clicked", "MainMenu");
                        }
                    } else {
                        getMainProduct();
                    }
                }
            }
        });

		// Request order is payment gateways, support numbers, categories, slider, login check,
		// then version check. The version reply may start one more login check, guarded by
		// isLoginChecked.
		if (S.isConnected()) {
            new PostTaskPayment().execute();
            getPhoneNumbers();
            getMainProduct();
            getImageSlider();
            checkLogin();
            new PostTask().execute(NO_CHECK_VERSION);
		} else {
			// When S.isConnected() is false nothing is requested, so the grid and slider stay
			// empty for this view.
			Toast.makeText(mContext,
					getResources().getString(R.string.t_err_connection),
					Toast.LENGTH_SHORT).show();
		}

	}

    /**
     * Routes a slider tap. key is a whole urn such as "Category-App", and the caller looks up
     * title and desc in parsedList. url is used only by the empty-key branch, which opens a web
     * view.
     */
    public void clickSlider(String key ,String title,String desc , String url) {

        // Proceeds when PREF_LOGIN is true or SIGN_UP_IS_REQUIRED is false. The only other case,
        // logged out with sign-up required, shows the prompt at the end.
        if ((!S.getPref(S.PREF_LOGIN, false) && !S.getPref(S.SIGN_UP_IS_REQUIRED, false))
                || S.getPref(S.PREF_LOGIN, false)) {

            // An empty key means a plain link, opened in WebViewActivity with url as the "link"
            // extra.
            if (key.equals("")) {
                startActivity(new Intent(mContext, WebViewActivity.class).putExtra("type", "slider").putExtra("link",url));
                S.sendEvent("mainActivity", "clicked", "slider");
            } else if (key.equals("Category-Wallet")) {
                Intent i = new Intent(mContext, WalletActivity.class);
                i.putExtra("title", title);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                S.sendEvent("mainActivity", "clicked", "Wallet");
            } else if (key.equals("Category-App")) {
                Intent i = new Intent(mContext, AppActivity.class);
                i.putExtra("title", title);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                S.sendEvent("mainActivity", "clicked", "App");
            }else if (key.equals("Category-Game")) {
                Intent i = new Intent(mContext, AppActivity.class);
                i.putExtra("title", title);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                S.sendEvent("mainActivity", "clicked", "Game");
            } else if (key.equals("Instagram")) {

                // If no installed app can handle the link, ActivityNotFoundException is caught and
                // the tap does nothing.
                try {
                    Intent i =new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/example_account/"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                    S.sendEvent("mainActivity", "clicked", "Instagram");
                } catch (ActivityNotFoundException e) {

                }
            } else if (key.equals("Telegram")) {
                try {
                    Intent i =new Intent("android.intent.action.VIEW", Uri.parse("https://telegram.me/example_channel"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                    S.sendEvent("mainActivity", "clicked", "Telegram");
                } catch (ActivityNotFoundException e) {

                }
            } else {
                // keys look like "Category-xyz": the part after the dash is the item key
                String key2 = key.substring(key.indexOf('-') + 1);

                // For a key without a dash, indexOf returns -1, so key2 is the whole key; for
                // "Category-charge" it is "charge".
                Intent i = new Intent(mContext, ItemActivity.class);
                i.putExtra("key", key2);
                i.putExtra("desc", desc);
                i.putExtra("title", title);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                S.sendEvent("mainActivity", "clicked", "MainMenu");
            }
        } else if (!S.getPref(S.PREF_LOGIN, false) && S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
            showSignupOrLoginAlert();
        }
    }

    /**
     * Runs postImage off the main thread; SliderTask builds the flipper pages from the reply.
     */
    private void getImageSlider() {
        new SliderTask().execute();
    }

    /**
     * POSTs {"action":"GetSlider"} to S.url() and returns the body text. It returns "Did not
     * work!" when the entity has no content stream and "" when anything throws. It blocks, so it
     * runs inside SliderTask's background step.
     */
    private String postImage() {
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(S.url());
            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("action", "GetSlider");

            String json = jsonObject.toString();
            StringEntity se = new StringEntity(json, "UTF-8");
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            HttpResponse httpResponse = httpclient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {
                result = S.convertInputStreamToString(inputStream);
            } else {
                result = "Did not work!";
            }

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        return result;
    }

    /**
     * Downloads src with a GET and decodes it. The result is null when the request fails with a
     * protocol or I/O error, or when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap img = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(src);

        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // BufferedHttpEntity reads the whole body into memory first, so decoding works from a
            // complete copy instead of the live connection.
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
            InputStream inputStream = bufferedEntity.getContent();
            img = BitmapFactory.decodeStream(inputStream);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Starts PhoneTask, whose reply fills txt_phone; PhoneTask does not read NO.
     */
    private void getPhoneNumbers() {
		NO = NO_GET_PHONE;
		new PhoneTask().execute();
	}

    /**
     * Each call replaces parsedList with the new reply. Besides init(), it runs when a grid cell
     * with an empty or null key is tapped.
     */
    private void getMainProduct() {
        new PostTaskMain().execute();
    }

	/**
	 * Handles taps on the game, coin, login and signup views. When S.isConnected() is false, every
	 * tap is ignored without feedback.
	 */
	@Override
	public void onClick(View v) {
		if (S.isConnected()) {
			switch (v.getId()) {
				case R.id.item_game:

                    // Same gate as grid taps: logged out with sign-up required shows the prompt,
                    // while logged in, or sign-up not required, opens the screen.
                    if (S.getPref(S.PREF_LOGIN, false) || S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {

                        if (!S.getPref(S.PREF_LOGIN, false) && S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
                            showSignupOrLoginAlert();
                        } else if (S.getPref(S.PREF_LOGIN, false)) {
                            Intent i = new Intent(mContext, AnimationActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // freeMemory runs first, so collection is requested before
                            // AnimationActivity starts.
                            freeMemory();
                            mContext.startActivity(i);
                            S.sendEvent("mainActivity", "clicked", "MainMenu");
                        }


                    }else{
                        Intent i = new Intent(mContext, AnimationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        freeMemory();
                        mContext.startActivity(i);
                        S.sendEvent("mainActivity", "clicked", "MainMenu");
                    }
					break;
                case R.id.item_coin:
                    if (S.getPref(S.PREF_LOGIN, false) || S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {

                        if (!S.getPref(S.PREF_LOGIN, false) && S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
                            showSignupOrLoginAlert();
                        } else if (S.getPref(S.PREF_LOGIN, false)) {
                            // Opens ItemActivity on the fixed key "coin_game", with an empty
                            // description and the buy_game_coin title.
                            Intent i = new Intent(mContext, ItemActivity.class);
                            i.putExtra("key", "coin_game");
                            i.putExtra("desc", "");
                            i.putExtra("title", getResources().getString(R.string.buy_game_coin));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                            S.sendEvent("mainActivity", "clicked", "Purchase_coin_game");
                        }


                    }else{
                        Intent i = new Intent(mContext, ItemActivity.class);
                        i.putExtra("key", "coin_game");
                        i.putExtra("desc", "");
                        i.putExtra("title", getResources().getString(R.string.buy_game_coin));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(i);
                        S.sendEvent("mainActivity", "clicked", "Purchase_coin_game");
                    }
                    break;
                case R.id.btn_login:
                    // Login uses request code 201 and signup uses 200; onActivityResult handles
                    // both results in the same way.
                    startActivityForResult(new Intent(getActivity(),SignupActivity.class).putExtra(S.ISSIGNUP,false), 201);
                    break;
				case R.id.btn_signup:
					startActivityForResult(new Intent(getActivity(),SignupActivity.class).putExtra(S.ISSIGNUP,true), 200);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * POSTs {"action":"getContactInformation"} with the same result rules as postImage: body text,
	 * "Did not work!" when there is no stream, and "" on any exception.
	 */
	private String postPhone() {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url());
			JSONObject jsonObject = new JSONObject();

			jsonObject.accumulate("action", "getContactInformation");

			String json = jsonObject.toString();
			StringEntity se = new StringEntity(json, "UTF-8");
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse httpResponse = httpclient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null) {
				result = S.convertInputStreamToString(inputStream);
			} else {
				result = "Did not work!";
			}

		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
		}

		return result;
	}

	/**
	 * An empty body or "[]" leaves txt_phone untouched, so the cached or default text set in
	 * init() stays.
	 */
	private void handlePhoneResponse(String result) {
		if (!TextUtils.isEmpty(result) && !result.equals("[]")) {
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<GsonNumbers>>() {
			}.getType();
			ArrayList<GsonNumbers> ol = new ArrayList<GsonNumbers>();
			try {
				// A body that Gson cannot parse leaves ol as the empty list created above, which
				// leads to the support_mail text.
				ol = gson.fromJson(result, listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ol.size() > 0) {
				String phone = "";
				// Each entry becomes "phone , availabletime", and entries are joined by newlines;
				// for example, two entries give "p1 , t1\np2 , t2".
				for (int i = 0; i < ol.size(); i++) {
					if (i != 0) {
						phone = phone + "\n";
					}
					phone = phone + ol.get(i).phone + " , "
							+ ol.get(i).availabletime;
				}
				S.setPref("Phone_num", phone);
				txt_phone.setText(phone);
                // the support contact is added to the phone book only once
                if (!S.getPref("contact___",false)){
                    // Without WRITE_CONTACTS the "contact___" flag stays false, so adding the
                    // contact is tried again on the next reply.
                    if (isPermissionGranted()){
                        // The numbers passed are the last entry's, the first entry's and the
                        // second entry's. Math.min keeps the third index at 0 when there is only
                        // one entry: size 1 gives indexes 0, 0, 0, and size 3 gives 2, 0, 1.
                        S.addContact(ol.get(ol.size()-1).phone,ol.get(0).phone ,ol.get(Math.min(1, ol.size()-1)).phone,ol.get(0).email,"ExampleShop");
                        // Set only after addContact returns, so the contact is not marked as added
                        // if that call throws.
                        S.setPref("contact___",true);
                    }
                }

			}else{
                txt_phone.setText(R.string.support_mail);
            }
			S.setTypeFace(txt_phone);

		}
	}

	/**
	 * Chooses the layout from PREF_LOGIN alone; the stored token is checked separately by
	 * checkLogin.
	 */
	private void initUserStatus() {

		if (S.getPref(S.PREF_LOGIN, false)) {
			// Passing false skips the purchase request here. A successful CheckLogin reply later
			// calls initLogedIn(true).
			initLogedIn(false);

			S.sendEvent("status", "is loged in?", String.valueOf(true));
		} else {
			initNormal();
			S.sendEvent("status", "is loged in?", String.valueOf(false));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments that newInstance sets.
		position = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // define must run before init, because init reads the view fields that define binds.
        View view = inflater.inflate(R.layout.card_main, container, false);

		define(view);

		init();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Each resume starts a CheckLogin request, whose reply switches the layout through
        // successLogin or failedLogin.
        checkLogin();
		mPbutton_standard.initialize(S.PLUSURL(), REQUEST_CODE);

		// Refreshes the wallet and name text from stored values, which successLogin may have
		// changed while the fragment was paused.
		txt_ref.setText(String.format(
						getString(R.string.wallet_amount),
                S.getdecformat(S.getPref(S.REFPOINT, 0) + "")));

		txt_name.setText(S.getPref(S.NAME, ""));

		// isShowSlider is true only after SliderTask has added pages, so an empty flipper is never
		// started here.
		if (isShowSlider) {
			flipper.startFlipping();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		S.activeMain = false;
	}

	/**
	 * Logged-out layout: hides this fragment's logged-in panels and the member entries among
	 * MainActivity's static menu views, then shows li_info with the login and signup buttons.
	 * MainActivity's static views must already be set when this runs.
	 */
	private void initNormal() {

		li_info_logedin.setVisibility(View.GONE);



		li_info_logedin_detail.setVisibility(View.GONE);

		MainActivity.li_menu_info.setVisibility(View.GONE);
		MainActivity.menu_purchase_list.setVisibility(View.GONE);
		MainActivity.menu_invite_friend.setVisibility(View.GONE);
		MainActivity.menu_exit.setVisibility(View.GONE);
		MainActivity.menu_notify.setVisibility(View.GONE);
        MainActivity.menu_profile.setVisibility(View.GONE);

		li_info.setVisibility(View.VISIBLE);

	}

	/**
	 * Logged-in layout, the mirror of initNormal, which also puts the stored name and wallet text
	 * in both the menu and this fragment. getPurchases decides whether the purchase list is
	 * fetched now.
	 */
	private void initLogedIn(boolean getPurchases) {
		li_info.setVisibility(View.GONE);
		li_info_logedin_detail.setVisibility(View.VISIBLE);

		li_info_logedin.setVisibility(View.VISIBLE);

		MainActivity.li_menu_info.setVisibility(View.VISIBLE);
		MainActivity.menu_purchase_list.setVisibility(View.VISIBLE);
		MainActivity.menu_invite_friend.setVisibility(View.VISIBLE);
		MainActivity.menu_notify.setVisibility(View.VISIBLE);
		MainActivity.menu_exit.setVisibility(View.VISIBLE);
        MainActivity.menu_profile.setVisibility(View.VISIBLE);

		MainActivity.txt_menu_name.setText(S.getPref(S.NAME, ""));
		// wallet_amount is a format string. The REFPOINT value is turned into text and passed
		// through S.getdecformat before it is inserted.
		MainActivity.txt_menu_ref
				.setText(String.format(
						getString(R.string.wallet_amount),
						S.getdecformat(S.getPref(S.REFPOINT, 0) + "")));

		txt_ref.setText(String.format(
						getString(R.string.wallet_amount),
				S.getdecformat(S.getPref(S.REFPOINT, 0) + "")));

		txt_name.setText(S.getPref(S.NAME, ""));
		// NO is set even when no request follows; when getPurchases is true, the request kind also
		// travels as the task parameter.
		NO = NO_GET_PURCHASES;
		if (getPurchases)
			new PostTask().execute(NO_GET_PURCHASES);
	}

	/**
	 * Clears the stored login through S.clearLogedIn and shows the logged-out layout.
	 */
	private void failedLogin() {
        S.clearLogedIn();
		initNormal();
	}

	/**
	 * Handles a successful CheckLogin reply. It stores wallet, referral link, name and coin from
	 * the reply's userinfo object, then switches to the logged-in layout and fetches purchases.
	 */
	private void successLogin(String responce) {

		// PREF_LOGIN is set before parsing, so if the reply has no userinfo the flag stays true
		// and the exception reaches PostTask's catch.
		S.setPref(S.PREF_LOGIN, true);

		Gson gson = new Gson();
		GsonLoginResponse log = gson
				.fromJson(responce, GsonLoginResponse.class);

		// The wallet is stored divided by 10, so 25000 becomes 2500; handleUserInfoResponse and
		// handlePurchaseResponse scale their amounts the same way.
		S.setPref(S.REFPOINT, log.userinfo.wallet/10);
		S.setPref("Refer_link", log.userinfo.reflink);
		S.setPref(S.NAME, log.userinfo.fullname);
		S.setPref(S.COIN, log.userinfo.coin);

		initLogedIn(true);

	}



	/**
	 * Only RESULT_OK changes anything; a cancelled login or signup leaves the current layout as it
	 * is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 200:
			if (resultCode == Activity.RESULT_OK) {

				txt_name.setText(S.getPref(S.NAME, ""));
				txt_ref.setText(String.format(
						getString(R.string.wallet_amount),
						S.getdecformat(S.getPref(S.REFPOINT, 0) + "")));
				initLogedIn(true);
				NO = NO_GET_PURCHASES;
				new PostTask().execute(NO);
				isLogin = true;
			}
			break;
		// Request code 201 also comes back from both buttons of the sign-up prompt and from the
		// login screen opened after a password change.
		case 201:
			if (resultCode == Activity.RESULT_OK) {

				txt_name.setText(S.getPref(S.NAME, ""));
				txt_ref.setText(String.format(
						getString(R.string.wallet_amount),
						S.getdecformat(S.getPref(S.REFPOINT, 0) + "")));
				initLogedIn(true);
				NO = NO_GET_PURCHASES;
				new PostTask().execute(NO);
				isLogin = true;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set once the first version reply triggers checkLogin, so later version replies on this
	 * instance do not repeat it.
	 */
	boolean isLoginChecked = false;
	boolean isLogin = false;

	/**
	 * NO is set before execute because PostTask.onPreExecute reads NO, not the parameter;
	 * CheckLogin shows no loading toast.
	 */
	public void checkLogin() {
		NO = NO_CHECK_LOGIN;
		new PostTask().execute(NO_CHECK_LOGIN);
	}

	/**
	 * Setting NO here is what makes onPreExecute show the loading toast, which
	 * handleUserInfoResponse later ends.
	 */
	public void getUserInfo() {
		NO = NO_GET_USER_INFO;
		new PostTask().execute(NO_GET_USER_INFO);
	}

	/**
	 * Builds the JSON body for request kind no and POSTs it to S.url(); an unknown kind sends
	 * "{}". It returns body text, "Did not work!" when there is no stream, or "" on any exception.
	 */
	private String post(int no) {
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url());

			JSONObject jsonObject = new JSONObject();
			if (no == NO_CHECK_VERSION) {

				jsonObject.accumulate("action", "CheckVersion");

			} else if (no == NO_CHECK_LOGIN) {

				jsonObject.accumulate("action", "CheckLogin");
				// getPackageInfo can throw NameNotFoundException, which the outer catch turns into
				// an empty result.
				jsonObject.accumulate("version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
				jsonObject.accumulate("token",
						S.getPref(S.LOGIN_TOKEN, ""));

			} else if (no == NO_GET_PURCHASES) {

				jsonObject.accumulate("action", "getPurchasesList");
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));

			} else if (no == NO_GET_USER_INFO) {

				jsonObject.accumulate("action", "getAccountInformation");
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));

			} else if (no == NO_CHANGE_PASS) {

				jsonObject.accumulate("action", "ChangePassword");
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));
				// Both fields are replaced by their MD5 hex, so after this call oldPass and
				// newPass hold hashes. showChangePassDialog sets them from the text boxes again
				// before each request.
				oldPass = convert(oldPass);
				newPass = convert(newPass);
				jsonObject.accumulate("oldPassword", oldPass);
				jsonObject.accumulate("newPassword", newPass);

			}

			String json = jsonObject.toString();
			StringEntity se = new StringEntity(json, "UTF-8");
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse httpResponse = httpclient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null) {
				result = S.convertInputStreamToString(inputStream);
			} else {
				result = "Did not work!";
			}

		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
		}

		return result;
	}

	/**
	 * Handles the ChangePassword reply. "success" closes the dialog, shows the logged-out layout
	 * and opens the login screen with code 201; any other status shows the server's "message".
	 */
	private void handleChangePassResponse(String result) {

		try {
			JSONObject j = new JSONObject(result);

			if (j.getString("status").equals("success")) {
                if (isLoad) {
                    ltt.success();
                    isLoad = false;
                }
				passChangeDialog.dismiss();
				Toast.makeText(mContext, getString(R.string.t_pass_changed_login_again),
						Toast.LENGTH_LONG).show();
                initNormal();
                startActivityForResult(new Intent(mActivity,SignupActivity.class).putExtra(S.ISSIGNUP,false), 201);
			} else {
                if (isLoad) {
                    ltt.error();
                    isLoad = false;
                }
				Toast.makeText(mContext, j.getString("message"),Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
            // An unparsable body, such as the "" that post() returns after a network error, only
            // ends the loading toast with an error and leaves the dialog open.
            e.printStackTrace();
            if (isLoad) {
                ltt.error();
                isLoad = false;
            }
		}

	}

	// MD5 of the text as a 32-digit lowercase hex string
	public static String convert(String encTarget) {
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// getBytes() uses the platform default charset, so non-ASCII text is hashed from that
		// encoding.
		mdEnc.update(encTarget.getBytes());
		// Signum 1 keeps the digest positive. toString(16) drops leading zero digits, so a digest
		// whose first byte is 0x0f yields 31 hex digits, and the loop pads it back to 32.
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		while (md5.length() < 32) {
			md5 = "0" + md5;
		}
		return md5;
	}

	/**
	 * Parses the getAccountInformation reply. A non-null object fills and shows the account
	 * dialog; a null result, as Gson gives for an empty body, falls back to GsonCommonResponce's
	 * message.
	 */
	private void handleUserInfoResponse(String result) {

		Gson gson = new Gson();
		try {
			GsonUserInfo u = gson.fromJson(result,
					GsonUserInfo.class);
			if (u != null) {
                if (isLoad) {
                    ltt.success();
                    isLoad = false;
                }
				// The neutral button opens the change-password dialog; the positive button only
				// closes this one.
				MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
						.customView(R.layout.dialog_user_info, true)
						.title(getString(R.string.msg_user_info_title))
						.positiveText(R.string.btnSaw)
						.neutralText(R.string.change_pass)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onNeutral(MaterialDialog dialog) {
								super.onNeutral(dialog);

								showChangePassDialog();
							}
						}

						).build();

				// Views are looked up in the dialog's custom view and kept in fields, so each new
				// dialog replaces the previous references.
				tvUserName = (TextView) dialog.getCustomView().findViewById(R.id.tv_username);
				tvFName = (TextView) dialog.getCustomView().findViewById(R.id.tv_firstname);
				tvLName = (TextView) dialog.getCustomView().findViewById(R.id.tv_lastname);
				tvEmail = (TextView) dialog.getCustomView().findViewById(R.id.tv_email);
				tvMobile = (TextView) dialog.getCustomView().findViewById(R.id.tv_mobilephone);
				tvInvited = (TextView) dialog.getCustomView().findViewById(R.id.tv_invitedusers);
				tvWallet = (TextView) dialog.getCustomView().findViewById(R.id.tv_wallet);
				tvUserGroup = (TextView) dialog.getCustomView().findViewById(R.id.tv_user_group);

				tvUserName.setText(u.account.username);
				tvFName.setText(u.account.firstname);
				tvLName.setText(u.account.lastname);
				tvEmail.setText(u.account.email);
				tvMobile.setText(u.account.mobilephone);
				tvInvited.setText(u.account.invitedusers + "");
				// The wallet is shown divided by 10, matching REFPOINT in successLogin.
				tvWallet.setText(S.getdecformat(u.account.wallet/10 + ""));
				tvUserGroup.setText(u.account.usergroup);

				S.SetFontViewGroup((ViewGroup) dialog
						.findViewById(R.id.root_layer));

				dialog.show();
			} else {
                if (isLoad) {
                    ltt.error();
                    isLoad = false;
                }
				GsonCommonResponce commonResponce = gson
						.fromJson(result, GsonCommonResponce.class);
				Toast.makeText(mContext, commonResponce.message,Toast.LENGTH_SHORT)
						.show();
			}

		} catch (Exception e) {
            e.printStackTrace();
            if (isLoad) {
                ltt.error();
                isLoad = false;
            }
			// Any exception while building the dialog ends up here. The reply is parsed again as
			// GsonCommonResponce, and when that yields null, for example for an empty body,
			// connection_timeout is shown instead.
			GsonCommonResponce commonResponce = gson
					.fromJson(result, GsonCommonResponce.class);
			Toast.makeText(mContext, commonResponce != null ? commonResponce.message : getString(R.string.connection_timeout),Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Builds and shows the change-password dialog; Cancel has no listener and simply closes it.
	 */
	private void showChangePassDialog() {

		View v = View.inflate(mActivity, R.layout.dialog_custom_change_pass, null);

		passChangeDialog = new AlertDialog.Builder(mActivity).setView(v)
				.setTitle(R.string.change_pass)
				.setPositiveButton(R.string.btnOK, null)
				.setNegativeButton(R.string.btnCancel, null).create();

		etPassOld = (EditText) v.findViewById(R.id.et_pass_old);
		etPassNew = (EditText) v.findViewById(R.id.et_pass_new);
		etPassConfirm = (EditText) v.findViewById(R.id.et_pass_new_confirm);

		// the positive button is wired up after showing so it can keep the dialog open on invalid input
		passChangeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {

				Button b = passChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Checks run in order and stop at the first failure, focusing the bad
						// field. The old password must not be blank, the new one must have at
						// least 3 characters after trim ("ab " counts as 2), and the confirmation
						// must equal the new password exactly, untrimmed.
						if (etPassOld.getText().toString().trim().length() == 0) {
							Toast.makeText(
									mContext,
									getString(R.string.t_err_pass_enter_pre_pass),
									Toast.LENGTH_SHORT).show();
							etPassOld.requestFocus();

						} else if (etPassNew.getText().toString().trim()
								.length() < 3) {
							Toast.makeText(mContext,
									getString(R.string.t_ett_pass_min_length),
									Toast.LENGTH_SHORT).show();
							etPassNew.requestFocus();

						} else if (!etPassNew
								.getText()
								.toString()
								.equals(etPassConfirm.getText().toString())) {
							Toast.makeText(mContext,
									getString(R.string.t_err_pass_not_same),
									Toast.LENGTH_SHORT).show();
							etPassConfirm.requestFocus();

						} else {
                            if (!isLoad) {
                                ltt.show();
                                isLoad = true;
                            }
							// The untrimmed text is stored, so surrounding spaces are part of what
							// post() hashes.
							oldPass = etPassOld.getText().toString();
							newPass = etPassNew.getText().toString();

							// The loading toast was shown just above, because onPreExecute shows
							// it only for NO_GET_USER_INFO; handleChangePassResponse ends it.
							NO = NO_CHANGE_PASS;
							new PostTask().execute(NO);
						}
					}
				});

			}
		});

		passChangeDialog.show();
	}

	/**
	 * Handles the getPurchasesList reply. A status other than "success" shows the server's
	 * "message", and a body that is not JSON is only logged.
	 */
	private void handlePurchaseResponse(String result) {

		try {
			JSONObject j = new JSONObject(result);
			if (j.getString("status").equals("success")) {
				// getString returns the JSON text of the "result" value, which Gson then parses as
				// a list.
				String s = j.getString("result");

				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<GsonPurchaseHistory>>() {
				}.getType();
				ArrayList<GsonPurchaseHistory> ol = new ArrayList<GsonPurchaseHistory>();
				try {
					// If Gson fails, the empty list created above stays, so nothing is inserted.
					ol = gson.fromJson(s, listType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (ol.size() > 0) {
					for (GsonPurchaseHistory gp : ol) {
                        // Prices are divided by 10 in place before insertion, so 25000 becomes
                        // 2500, the same scale as the wallet.
                        gp.totalprice = gp.totalprice / 10;
						S.p.insert(gp);
						if (S.p.isFirst()) {
							S.p.insert(gp);
							S.p.deleteFirst(gp);
						}
					}
				}
			} else {
				Toast.makeText(mContext, j.getString("message"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With isForce false the user is asked first and the progress dialog shows on Yes. With
	 * isForce true, DownloadService starts at once with no prompt and no progress dialog. Both
	 * paths pass the link as "url" and a DownloadReceiver as "receiver".
	 */
	private void downloadNewVersion(final String downloadLink, boolean isForce) {
		if (!isForce) {
			AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
			ab.setMessage(getString(R.string.msg_new_app))
					.setPositiveButton(R.string.btnYes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									S.mProgressDialog.show();

									Intent intent = new Intent(mContext,
											DownloadService.class);
									intent.putExtra("url", downloadLink);
									// This Handler is created in a click callback on the main
									// thread, so it is bound to the main looper.
									intent.putExtra("receiver",
											new DownloadReceiver(new Handler()));
									mContext.startService(intent);
								}
							}).setNegativeButton(R.string.future, null);
			S.showCustomAlertDialog(ab.create());
		} else {
			Intent intent = new Intent(mActivity, DownloadService.class);
			intent.putExtra("url", downloadLink);
			intent.putExtra("receiver", new DownloadReceiver(new Handler()));
			mContext.startService(intent);
		}

	}

    /**
     * Both buttons open SignupActivity with request code 201, signup with ISSIGNUP true and login
     * with false, so onActivityResult treats them the same.
     */
    private void showSignupOrLoginAlert() {
        MaterialDialog m = new MaterialDialog.Builder(getActivity())
                .content(getResources().getString(R.string.please_signup_or_signin))
                .positiveColor(0xFF7E83DE)
                .positiveText(getResources().getString(R.string.signup))
                .neutralColor(0xFF7EDEA9)
                .neutralText(getResources().getString(R.string.login))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        startActivityForResult(new Intent(mContext,SignupActivity.class).putExtra(S.ISSIGNUP,true), 201);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        startActivityForResult(new Intent(mContext,SignupActivity.class).putExtra(S.ISSIGNUP,false), 201);
                    }
                })
                .typeface(S.yekan, S.yekan)
                .build();
        m.show();
    }

	/**
	 * Background worker for post(). The parameter picks the request kind, and onPostExecute routes
	 * the reply to the matching handler.
	 */
	public class PostTask extends AsyncTask<Integer, Void, String> {
		/**
		 * Starts at 0, equal to NO_CHECK_VERSION, and doInBackground sets it from the parameter
		 * before onPostExecute reads it.
		 */
		int no = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Reads the static NO, not the parameter, so callers must set NO first. Tasks started
            // without setting it, like the version check in init(), use whatever NO was last set
            // to.
            if (NO == NO_GET_USER_INFO) {
                if (!isLoad) {
                    ltt.show();
                    isLoad = true;
                }
            }
		}

		@Override
		protected String doInBackground(Integer... params) {
			no = params[0];
			return post(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Version reply: stores SIGN_UP_IS_REQUIRED, then offers an update when the server's
			// "version" exceeds S.Version_Current. A missing SIGN_UP_IS_REQUIRED key throws before
			// the comparison, so no update is offered.
			if (no == NO_CHECK_VERSION) {
				try {
					JSONObject j = new JSONObject(result);
                    S.setPref(S.SIGN_UP_IS_REQUIRED, j.getBoolean(S.SIGN_UP_IS_REQUIRED));

                    if (j.getInt("version") > S.Version_Current) {
						downloadNewVersion(j.getString("url"), j.getBoolean("isForce"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

                // Runs whether or not parsing succeeded. With PREF_LOGIN true, it triggers at most
                // one extra checkLogin per instance.
                if (S.getPref(S.PREF_LOGIN, false) && !isLoginChecked) {
                    checkLogin();
                    isLoginChecked = true;
                }
			} else if (no == NO_CHECK_LOGIN) {
                try {
                    JSONObject j = new JSONObject(result);

                    // banner_game is made visible only here and is never hidden by this class. A
                    // reply without "LotteryGame" throws here, before the status is read, so
                    // neither failedLogin nor successLogin runs.
                    if (j.getInt("LotteryGame") == 1) banner_game.setVisibility(View.VISIBLE);

                    // Any status other than "success" clears the stored login and shows the
                    // logged-out layout.
                    if (!j.getString("status").equals("success")) {
                        failedLogin();
                    } else {
                        successLogin(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (no == NO_GET_PURCHASES) {
				handlePurchaseResponse(result);

			} else if (no == NO_GET_USER_INFO) {
				handleUserInfoResponse(result);

			} else if (no == NO_CHANGE_PASS) {
				handleChangePassResponse(result);

			}
		}

	}

	/**
	 * Runs postPhone off the main thread and hands the reply to handlePhoneResponse.
	 */
	public class PhoneTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return postPhone();
		}

		@Override
		protected void onPostExecute(String result) {
			handlePhoneResponse(result);
		}

	}

	/**
	 * True once SliderTask has added pages; onResume and onPause start or stop flipping only when
	 * it is set.
	 */
	boolean isShowSlider = false;

	/**
	 * Slider items from the last GetSlider reply, static and so shared by every instance. Click
	 * listeners read it by index at click time.
	 */
	public static ArrayList<GsonImage> ol;

	/**
	 * Fetches slider items and adds one flipper page per item, each with an image, an optional
	 * caption and a click handler, then starts flipping.
	 */
	public class SliderTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Shares ltt with PostTaskMain: whichever task shows it first sets isLoad, and
            // whichever finishes first ends it.
            if (!isLoad) {
                ltt.show();
                isLoad = true;
            }
		}

		@Override
		protected String doInBackground(Void... params) {
			return postImage();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty body or "[]" hides the slider; otherwise it is made visible before parsing.
			if (!result.equals("[]") && !result.equals("")) {
				li_slider.setVisibility(View.VISIBLE);
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<GsonImage>>() {
				}.getType();

				try {

					ol = gson.fromJson(result, listType);

					if (ol.size() > 0) {

						// Copies image, description and urn into parallel arrays indexed like ol.
						String[] links = new String[ol.size()];
						String[] title = new String[ol.size()];
						final String[] type = new String[ol.size()];
						for (int i = 0; i < ol.size(); i++) {
							links[i] = ol.get(i).image;
							title[i] = ol.get(i).description;
							type[i] = ol.get(i).urn;
						}

						// Pages are appended, so each SliderTask run adds to any pages already in
						// the flipper.
						for (int i = 0; i < links.length; i++) {
							final int finalI = i;
							View screen = LayoutInflater.from(getActivity()).inflate(R.layout.flipper,null);
							TextView textname = (TextView) screen.findViewById(R.id.slide_name);
							ImageView imageView = (ImageView) screen.findViewById(R.id.slide_img);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							imgLoader.DisplayImage(links[finalI], imageView);
							S.setTypeFace(textname);

							if (title[i].equals("")) {
								textname.setVisibility(View.GONE);
							} else {
								textname.setText(title[i]);
							}
							imageView.setTag(i);

							flipper.addView(screen);
							imageView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// A non-empty urn goes through clickSlider, with title and
									// description looked up in parsedList; an empty urn opens the
									// item's url in WebViewActivity.
									if (!ol.get(finalI).urn.equals("")) {

                                        String type2 = ol.get(finalI).urn;
                                        String key2 = type2.substring(type2.indexOf('-') + 1);
                                        String title2 = "";
                                        String desc2 = "";

                                        // look up title and description of the linked category
                                        for (int i = 0; i < parsedList.getKey().size(); i++) {
                                            // There is no break, so with duplicate keys the last
                                            // match wins; with no match, title2 and desc2 stay
                                            // empty.
                                            if (parsedList.getKey().get(i).equals(key2)) {
                                                title2 = parsedList.getTitle().get(i);
                                                desc2 = parsedList.getDesc().get(i);
                                            }
                                        }

										// For example, urn "Category-App" gives key2 "App", and
										// clickSlider, which receives the whole urn, opens
										// AppActivity with the title found for "App".
										clickSlider(type2, title2, desc2, ol.get(finalI).url);

									} else {
										startActivity(new Intent(mContext,WebViewActivity.class).putExtra("type", "slider").putExtra("link", ol.get(finalI).url));
										S.sendEvent("mainActivity", "clicked", "slider");
									}

								}
							});
						}

						isShowSlider = true;
						flipper.startFlipping();
					} else
						li_slider.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else
				li_slider.setVisibility(View.GONE);

            // Ends the loading toast even when the body was empty or unparsable.
            if (isLoad) {
                ltt.success();
                isLoad = false;
            }
		}
	}

	/**
	 * Flipping pauses while the fragment is not resumed; onResume restarts it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (isShowSlider)
			flipper.stopFlipping();
	}


	/**
	 * Fetches the category list off the main thread and fills the grid through handleList.
	 */
	public class PostTaskMain extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return PostList(S.url());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            if (!isLoad) {
                ltt.show();
                isLoad = true;
            }
		}

		@Override
		protected void onPostExecute(String result) {
            // The toast ends before parsing, whatever the result.
            if (isLoad) {
                ltt.success();
                isLoad = false;
            }
			Log.i("result_s",result);
			if (!result.equals("") || !result.equals("Did not work!")) {
                handleList(result);
			}
		}
	}

	/**
	 * POSTs {"action":"getProductCategories"} with 50-second limits. It returns body text, "Did
	 * not work!" when there is no stream, or "" after any exception, in which case S.sendEvent is
	 * called with "Crash".
	 */
	public String PostList(String url) {
		String result = "";
		try {
			HttpParams httpParams = new BasicHttpParams();
            // 50000 ms each for getting a pooled connection, for connecting, and for waiting
            // between reads.
            ConnManagerParams.setTimeout(httpParams, 50000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);

			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "getProductCategories");
			String json = jsonObject.toString();
			StringEntity se = new StringEntity(json, "UTF-8");
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse httpResponse = httpclient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
			} else {
				result = "Did not work!";
			}
		} catch (Exception e) {
            S.sendEvent("activity", "Crash", "getProductCategories");
        }
		return result;
	}

	/**
	 * Rebuilds parsedList from a JSON array of objects with key, title, image and description,
	 * appending one entry per element so the lists stay aligned by index. Only a non-empty array
	 * reaches the grid.
	 */
	public void handleList(String result) {
        try {
            // parsedList is replaced before parsing, so a failed parse leaves a fresh item in
            // place of the previous list.
            parsedList = new MainFeedItem();
            try {
                JSONArray array = new JSONArray(result);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject c = array.getJSONObject(i);
                        // A missing field throws JSONException, which skips displayData.
                        parsedList.setKey(c.getString("key"));
                        parsedList.setTitle(c.getString("title"));
                        parsedList.setImage(c.getString("image"));
                        parsedList.setDesc(c.getString("description"));
                    }
                    displayData();
                }
            } catch (JSONException e) {
                // Malformed JSON, including the "" that PostList returns on failure, shows
                // connection_timeout.
                S.sendEvent("activity", "Crash", "getProductCategories");
                Toast.makeText(mContext, CardMain.this.getResources().getString(R.string.connection_timeout),Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex){

        }
	}

    /**
     * Fetches payment gateways off the main thread at startup; replies that are empty or "Did not
     * work!" are ignored.
     */
    public class PostTaskPayment extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return PostPayment(S.url());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("") && !result.equals("Did not work!")) {
                handlePayment(result);
            }
        }
    }

    /**
     * Same shape as PostList, but with action getPaymentGateways, the stored LoginToken and
     * 30-second limits.
     */
    public String PostPayment(String url) {
        String result = "";
        try {
            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 30000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);

            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost(url);

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "getPaymentGateways");
            jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN,""));

            String json = jsonObject.toString();
            StringEntity se = new StringEntity(json, "UTF-8");
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            HttpResponse httpResponse = httpclient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                result = "Did not work!";
            }
        } catch (Exception e) {
            S.sendEvent("activity", "Crash", "getPaymentGateways");
        }
        return result;
    }

    /**
     * Stores the raw body under "PaymentList" only if it parses as a JSON array. The parsed array
     * is discarded, so parsing serves only as a check.
     */
    public void handlePayment(String result) {
        try {
            new JSONArray(result);
            S.setPref("PaymentList" ,result);
        } catch (Exception e) {
            S.sendEvent("activity", "Crash", "getPaymentGateways");
        }
    }

	/**
	 * Reads every line and joins them without separators, so "[\n{}\n]" becomes "[{}]"; JSON
	 * survives this, but text with meaningful line breaks does not. The reader uses the platform
	 * default charset.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null) {
			result += line;
		}
		inputStream.close();
		return result;
	}

	/**
	 * Binds the adapter to the new parsedList and sets it on the grid again for each reply.
	 */
	private void displayData() {
		mAdapter.setData(parsedList, mContext, getActivity());
		mGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

}
