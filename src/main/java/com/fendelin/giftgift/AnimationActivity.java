/*
 * Runs a prize wheel screen driven by a server. GetList posts a LotteryGetChanceItems request and
 * fills listCoin with entries that the back and next buttons page through using numberList. After
 * a confirm dialog, run starts SpinTask, which posts LotteryDo with the selected code and, on
 * success, loads rotate.htm into the web view with the returned lap and degree. When that page
 * finishes loading, the WebViewClient marks the spin as running and plays its sound; the page
 * script later calls JSInterface.Finished, which plays the result sound, shows msg and re-enables
 * run. The fields msg, wins, first and isRuning carry state between these steps.
 */
package com.fendelin.giftgift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelin.giftgift.classes.ListCoinFeedItem;
import com.fendelin.giftgift.classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnimationActivity extends Activity {

	ImageView img_two;
	public Button run,
	check_auto,
	btn_back,
	btn_next;
	public TextView txt_type,
	        txt_coin;
	
	public Ringtone spin,
	                winner;
	
	public ListCoinFeedItem listCoin;
	/**
	 * Set to 1 when rotate.htm finishes loading and back to 0 in Finished; while it is 1,
	 * onBackPressed ignores the back key.
	 */
	public int isRuning = 0;

	public boolean bool_winner = false;
	public boolean bool_spin = false;
	/**
	 * Index into listCoin's entries for the shown item. Every successful GetList resets it to 0,
	 * and SpinPost reads it to choose which code to send.
	 */
	public int numberList = 0;
	/**
	 * The title from the last successful spin response, held until Finished shows it after the
	 * animation; it starts as "", which showMsg skips.
	 */
	public String msg = "";
	/**
	 * Counts confirmed spins. Once it is above 2, dismissing a result dialog also finishes the
	 * activity: the third spin makes it 3, so closing that result ends the screen.
	 */
	public int counter = 0;
	public WebView wv;
	/**
	 * Stays 1 until a spin succeeds, so loading the initial index.htm neither sets isRuning nor
	 * plays the spin sound.
	 */
	public int first = 1;
	/**
	 * Taken from the response's "wins"; Finished treats only the value 1 as a win.
	 */
	public int wins = 0;
	public LoadToast ltt;
	JavaScriptInterface JSInterface;
	public TextView txt_your_coin;
	public int coin_after_game = 0;
	
	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation);
		define();
		init();
	}

	/**
	 * Binds the views and prepares wv. It must run before init, which attaches listeners to these
	 * views and loads the first page.
	 */
	public void define() {
		img_two = (ImageView) findViewById(R.id.img_two);
		run = (Button) findViewById(R.id.run);
		check_auto =  (Button) findViewById(R.id.check_auto);
		txt_type = (TextView) findViewById(R.id.txt_type);
		listCoin = new ListCoinFeedItem();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		txt_coin = (TextView) findViewById(R.id.txt_coin);
		txt_your_coin = (TextView) findViewById(R.id.txt_your_coin);
		ltt = new LoadToast(this);
		ltt.setText(getResources().getString(R.string.wait));
		wv = (WebView) findViewById(R.id.wb);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		// Both pages rely on script, and the rotate page needs it to call back through
		// JSInterface.
		wv.getSettings().setJavaScriptEnabled(true);
		JSInterface = new JavaScriptInterface(this);
		//noinspection deprecation
		wv.getSettings().setPluginState(WebSettings.PluginState.ON); 
		// Objects added this way are injected on the next page load, so registering here, before
		// init calls loadUrl, makes the name available to the first page.
		wv.addJavascriptInterface( JSInterface, "JSInterface");
	}
	
	/**
	 * Object exposed to page script as "JSInterface" (registered in define). The rotate page calls
	 * Finished when its animation ends, on the web view's bridge thread, so its work is posted to
	 * the UI thread.
	 */
	public class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
                mContext = c;
        }
        @JavascriptInterface
        public void Finished() {
          runOnUiThread(new Runnable() {
            public void run() {
                // By this point SpinTask has already set wins and msg, because it sets them before
                // loading the rotate page that triggers this call.
                if(wins == 1){
                        playWinner();
                }else{
                        playNoWinner();
                }
                showMsg(msg);
                run.setClickable(true);
                // Clearing isRuning lets the back key work again. The coin text is then refreshed
                // from S.getPref(S.COIN, 0), which SpinTask set from the response.
                isRuning = 0;
                txt_your_coin.setText(Integer.toString(S.getPref(S.COIN, 0)));
            }
          });
        }
}
	
	/**
	 * Shows title as HTML in a dialog that cannot be cancelled, one second after the call; an
	 * empty title shows nothing. new Handler() binds to the calling thread's looper, so this must
	 * be called from a looper thread, as Finished does on the UI thread.
	 */
	public void showMsg(String title){
           if(!title.equals("")){
	            new Handler().postDelayed( new Runnable() {

	                    @Override
	                    public void run() {
	                                AlertDialog.Builder ab = new AlertDialog.Builder(AnimationActivity.this);
	                                ab.setMessage(Html.fromHtml(title))
	                                        .setPositiveButton(
	                                        R.string.btnSaw,
	                                        new DialogInterface.OnClickListener() {
	                                                public void onClick(DialogInterface dialog,int which) {
	                                                        if(counter > 2){
	                                                                freeMemory();
	                                                                finish();                                                 
	                                                        }      
	                                                }
	                                        });
	                                ab.setCancelable(false);
	                                S.showCustomAlertDialog(ab.create());
	                    }
           		}, 1000);
           }
   }

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	    public void onBackPressed() {
	        // Ignores back while a spin animation runs, so the result callback still finds the
	        // activity open.
	        if(isRuning == 0){
	                super.onBackPressed();
	        }
	}
	@Override
	protected void onResume() {
		// The list is reloaded on every resume, which also puts the selection back to the first
		// entry. On first start this runs after the request that init already sent, so two list
		// requests go out.
		super.onResume();

		//call List Items
		new GetList().execute();
	}

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public void init(){
		S.sendEvent("activity", "Opened", "SpinActivity");
		// The default of 1 selects checkbox_auto_sd. The check_auto listener below toggles the
		// same value and keeps the picture matched to it.
		if(S.getPref(S.GAME_NOTIFY, 1) == 1){
			check_auto.setBackgroundResource(R.drawable.checkbox_auto_sd);

		}else{
			check_auto.setBackgroundResource(R.drawable.checkbox_auto);
		}

		wv.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {                 
                  super.onPageStarted(view, url, favicon);
                  // The load toast covers every page load, both the initial index page and each
                  // rotate page.
                  ltt.show();
          }
		  
          @Override
          public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    ltt.success();
                    // Only rotate.htm loads after a successful spin get past this check, so each
                    // of them marks the spin as running and starts its sound.
                    if(first != 1){
                            isRuning = 1;
                            playSpin();
                    }
          }
          
          @SuppressWarnings("deprecation")
          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
              // Only local asset pages are loaded; refuse invalid certificates
              handler.cancel() ;
          }
      });
		// first is still 1 at this point, so this load only shows and clears the toast.
		wv.loadUrl("file:///android_asset/index.htm?v=v1");
		coin_after_game = S.getPref(S.COIN, 0);
		txt_your_coin.setText(Integer.toString(S.getPref(S.COIN, 0)));
		S.setTypeFace(txt_your_coin);
		S.setTypeFace(txt_coin);
		S.setTypeFace(txt_type);
		//call List Items
		new GetList().execute();
		
		// The cast below holds only if R.drawable.anim is an animation-list drawable.
		img_two.setBackgroundResource(R.drawable.anim);
    	// Get the background, which has been compiled to an AnimationDrawable object.
		AnimationDrawable frameAnimation =  (AnimationDrawable) img_two.getBackground();

		frameAnimation.start();
		
    run.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				freeMemory();
				// Compares S.getPref(S.COIN, 0) with the selected entry's cost, parsed from its
				// string. With a value of 50, a cost of "30" leads to the confirm dialog, while
				// "80" leads to the dialog for too few coins.
				if (S.getPref(S.COIN, 0)  >= Integer.parseInt(listCoin.getCoin().get(numberList))) {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							AnimationActivity.this);
					ab.setMessage(getString(R.string.msg_new_game))
							.setPositiveButton(R.string.btnYes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (S.isConnected()) {
												// run stays unclickable until Finished runs, or
												// until the next GetList completes, since both set
												// it clickable again.
												run.setClickable(false);
												counter++;
												S.sendEvent("purchaseActivity", "clicked","StartSpin");
												new SpinTask().execute();
											} else
												Toast.makeText(getBaseContext(),getResources().getString(R.string.t_err_connection),Toast.LENGTH_LONG).show();
										}
									})
							.setNegativeButton(R.string.btnNo, null);
					S.showCustomAlertDialog(ab.create());

				} else {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							AnimationActivity.this);
					ab.setMessage(getString(R.string.msg_no_coin))
							.setPositiveButton(R.string.btnYes,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,int which) {
											if (S.isConnected()) {
												S.sendEvent("purchaseActivity", "clicked", "NoCoin");
												Intent i = new Intent(getBaseContext(),ItemActivity.class);
												i.putExtra("key", "coin_game");
												i.putExtra("desc", "");
												i.putExtra("title",getResources().getString(R.string.buy_game_coin));
												// The activity is started from the base context
												// rather than the activity, which requires
												// FLAG_ACTIVITY_NEW_TASK; this screen then finishes.
												i.setFlags	(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(i);
												finish();
												}else{
													Toast.makeText(getBaseContext(),getResources().getString(R.string.t_err_connection),Toast.LENGTH_LONG).show();
												}
										}
									})
							.setNegativeButton(R.string.btnNo, null);
					S.showCustomAlertDialog(ab.create());
				}

			}
		});
    
    check_auto.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Flips the value between 1 and 0 and uses the same value-to-picture rule as init.
			if(S.getPref(S.GAME_NOTIFY, 1) == 1){
				S.setPref(S.GAME_NOTIFY, 0);
				check_auto.setBackgroundResource(R.drawable.checkbox_auto);
			}else{
				S.setPref(S.GAME_NOTIFY, 1);
				check_auto.setBackgroundResource(R.drawable.checkbox_auto_sd);
			}
		}
	});
    
    btn_back.setOnClickListener(new View.OnClickListener() {
      	@Override
      	public void onClick(View view) {
      		beforeItem();
      	}
      });
      
      btn_next.setOnClickListener(new View.OnClickListener() {
      	@Override
      	public void onClick(View view) {
      		nextItem();
      	}
      });
}

/**
 * Builds a Ringtone from the raw resource URI and plays it. Any failure is only printed, so the
 * spin goes on without sound, and bool_spin is set only if play was reached.
 */
public void playSpin(){
try {
		Uri notification = Uri.parse("android.resource://com.fendelin.giftgift/raw/spin");
        spin= RingtoneManager.getRingtone(getApplicationContext(), notification);
        spin.play();
        bool_spin = true;
	    }
	    catch ( Exception e ) {
	    e.printStackTrace();
    }
}

/**
 * playWinner and playNoWinner both store into winner and set bool_winner. That flag therefore
 * records that a result sound started, not that the spin was won.
 */
public void playWinner(){
	try {
		Uri notification = Uri.parse("android.resource://com.fendelin.giftgift/raw/winner");
        winner= RingtoneManager.getRingtone(getApplicationContext(), notification);
        winner.play();
        bool_winner = true;
    } catch ( Exception e ) {
        e.printStackTrace();
    }
}
public void playNoWinner(){
	try {
		Uri notification = Uri.parse("android.resource://com.fendelin.giftgift/raw/nowinner");
        winner= RingtoneManager.getRingtone(getApplicationContext(), notification);
        winner.play();
        bool_winner = true;
    } catch ( Exception e ) {
        e.printStackTrace();
    }
}

/**
 * Shows entry 0 to match the reset of numberList in GetList. With an empty list, get(0) throws
 * inside GetList's try, which reports the error and finishes the activity.
 */
public void showItem() {
	txt_type.setText(listCoin.getTitle().get(0));
	txt_coin.setText(listCoin.getCoin().get(0));

}

public void nextItem() {
	// Wraps forward. With 3 entries, index 2 goes to 0. The bound uses the code list, since all
	// three lists are filled together in GetList. Before the list has loaded, or with no entries,
	// there is nothing to show.
	if (listCoin.getCode().isEmpty())
		return;
	if (numberList + 1 < listCoin.getCode().size()) {
		numberList = numberList + 1;
		txt_type.setText(listCoin.getTitle().get(numberList));
		txt_coin.setText(listCoin.getCoin().get(numberList));
	} else {
		numberList = 0;
		txt_type.setText(listCoin.getTitle().get(0));
		txt_coin.setText(listCoin.getCoin().get(0));
	}
}

public void beforeItem() {
	// Wraps backward. With 3 entries, index 0 goes to 2. An empty list shows nothing.
	if (listCoin.getCode().isEmpty())
		return;
	if (numberList - 1 >= 0) {
		numberList = numberList - 1;
		txt_type.setText(listCoin.getTitle().get(numberList));
		txt_coin.setText(listCoin.getCoin().get(numberList));
	} else {
		numberList = listCoin.getCode().size() - 1;
		txt_type.setText(listCoin.getTitle().get(numberList));
		txt_coin.setText(listCoin.getCoin().get(numberList));
	}
}

/*****************************************Free Memory********************************************/
public void freeMemory() {
	// These only request finalization and collection from the VM. They run before each run dialog
	// and before finishing from a result dialog.
	System.runFinalization();
	Runtime.getRuntime().gc();
	System.gc();
}
/*************************************spin task***********************************************************/
public class SpinTask extends AsyncTask<Integer, Void, String> {
	
	@Override
	protected String doInBackground(Integer... params) {
		// Runs off the UI thread. SpinPost returns "" on any failure, and onPostExecute treats
		// that as an error that closes the screen.
		return SpinPost(S.url());
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ltt.show();
		

	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		ltt.success();
		
		// An empty result means the post threw or returned no content.
		if(!result.equals("")){
		try{
			
			JSONObject json = new JSONObject(result);
			if(json.getString("status").equals("success")){
				// Shows the balance minus the selected cost right away; a value of 100 with a cost
				// of 30 shows 70 during the spin. Finished later replaces it with the value stored
				// below from the response's "coin".
				txt_your_coin.setText(Integer.toString(S.getPref(S.COIN, 0)-Integer.parseInt(txt_coin.getText().toString())));
				msg = json.getString("title");
				// first must drop to 0 before loadUrl, so that onPageFinished for the rotate page
				// starts the spin state and sound.
				first = 0;
				wins = json.getInt("wins");
				// The response's lap and degree go to the page as query parameters, while dur is
				// fixed at 18.
				wv.loadUrl("file:///android_asset/rotate.htm?dur=18&lap="+Integer.toString(json.getInt("lap"))+"&deg="+Integer.toString(json.getInt("degree"))+"&v=v1");
				S.setPref(S.COIN, json.getInt("coin"));
			}else{
				// A status other than success shows the server's message, and dismissing it closes
				// the screen.
				AlertDialog.Builder ab = new AlertDialog.Builder(AnimationActivity.this);
				ab.setMessage(Html.fromHtml(json.getString("message")))
						.setPositiveButton(
								R.string.btnSaw,
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
										finish();

									}
							});
				ab.setCancelable(false);
				S.showCustomAlertDialog(ab.create());
			}
			
		}catch(Exception e){
			// Invalid JSON, a missing key or a wrongly typed value ends up here and closes the
			// screen.
			S.sendEvent("activity", "Crash", "LotteryGetChanceItems");
			Toast.makeText(getBaseContext(), getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
			finish();
		}		
		}else{
			S.sendEvent("activity", "Crash", "LotteryGetChanceItems");
			Toast.makeText(getBaseContext(), getResources().getString(R.string.error),	Toast.LENGTH_LONG).show();
			finish();
			
		}
	}
}

/*********************************Post Send********************************************************************************************/
public String SpinPost(String url){
	// Sends the stored login token and the code at numberList as a JSON body. It returns the full
	// response body, or "" after sending a crash event if any step throws.
	String result ="";
	
	try {
		// 1. create HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// 2. make POST request to the given URL
		HttpPost httpPost = new HttpPost(url);

		// 3. build jsonObject
		JSONObject jsonObject = new JSONObject();					
			
		jsonObject.accumulate("action", "LotteryDo");
		jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
		jsonObject.accumulate("code", listCoin.getCode().get(numberList));

		// 4. convert JSONObject to JSON to String
		String json = jsonObject.toString();

		 // 5. set json to StringEntity
		StringEntity se = new StringEntity(json,"UTF-8");

		// 6. set httpPost Entity
		httpPost.setEntity(se);

		// 7. Set some headers to inform server about the type of the content   
		httpPost.setHeader("Accept", "application/json");
		// Declares JSON for both the request body and the expected reply.
		httpPost.setHeader("Content-type", "application/json");

		// 8. Execute POST request to the given URL
		HttpResponse httpResponse = httpclient.execute(httpPost);

		// 9. receive response as inputStream
		InputStream inputStream = httpResponse.getEntity().getContent();

		// 10. convert inputstream to string
		if(inputStream != null)
			result = convertInputStreamToString(inputStream);
		else
			result = "";

	} catch (Exception e) {
		S.sendEvent("activity", "Crash", "LotteryDo");
	}
	// 11. return result
	return result;
}

/**
 * Follows the same request flow as SpinPost with action LotteryGetChanceItems and no code. It can
 * be static because it only uses its argument and static helpers.
 */
public static String Post(String url){
	String result ="";
	
	try {
		// 1. create HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// 2. make POST request to the given URL
		HttpPost httpPost = new HttpPost(url);

		// 3. build jsonObject
		JSONObject jsonObject = new JSONObject();					
			
		jsonObject.accumulate("action", "LotteryGetChanceItems");
		jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));	

		// 4. convert JSONObject to JSON to String
		String json = jsonObject.toString();

		 // 5. set json to StringEntity
		StringEntity se = new StringEntity(json,"UTF-8");

		// 6. set httpPost Entity
		httpPost.setEntity(se);

		// 7. Set some headers to inform server about the type of the content   
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");

		// 8. Execute POST request to the given URL
		HttpResponse httpResponse = httpclient.execute(httpPost);

		// 9. receive response as inputStream
		InputStream inputStream = httpResponse.getEntity().getContent();

		// 10. convert inputstream to string
		if(inputStream != null)
			result = convertInputStreamToString(inputStream);
		else
			result = "";

	} catch (Exception e) {
		S.sendEvent("activity", "Crash", "LotteryGetChanceItems");
	}
	// 11. return result
	return result;
}

/*******************************inputStream *******************************************************/
private static String convertInputStreamToString(InputStream inputStream) throws IOException{
	
	 // Joins the lines without their line breaks, which JSON parsing does not need. The finally
	 // block closes the stream even if reading throws, and the exception still reaches the
	 // caller's catch.
	 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	 String line = "";
	 String result = "";
	 try {
	     while((line = bufferedReader.readLine()) != null)
	         result += line;
	 } finally {
	     inputStream.close();
	 }
	 return result;

	}

/*************************************getList*********************************************************/

public class GetList extends AsyncTask<Integer, Void, String> {

	@Override
	protected String doInBackground(Integer... params) {
		// Runs on a worker thread, and Post returns "" for any failure.
		return Post(S.url());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ltt.show();
		// run stays disabled while loading, so a spin cannot use a half-built list. It is enabled
		// again at the end of onPostExecute on every path.
		run.setClickable(false);

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (!result.equals("")) {
			try {

				JSONObject json = new JSONObject(result);
				if(json.getString("status").equals("success")){
					JSONArray list = new JSONArray(json.getString("list"));
					// A fresh ListCoinFeedItem replaces the old one, so a reload never mixes in
					// stale entries. Each coin is stored as a string, so a coin of 30 becomes
					// "30", which run's click handler parses back.
					listCoin = new ListCoinFeedItem();
					numberList = 0;
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						listCoin.setCode(c.getString("code"));
						listCoin.setCoin(Integer.toString(c.getInt("coin")));
						listCoin.setTitle(c.getString("title"));
					}
					showItem();
				}else{
					// A status other than success shows the server's own message and closes the
					// screen.
					Toast.makeText(getBaseContext(), json.getString("message"),Toast.LENGTH_LONG).show();
					finish();
				}
				
			} catch (Exception e) {
				S.sendEvent("activity", "Crash", "LotteryGetChanceItems");
				Toast.makeText(getBaseContext(), getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
				finish();
			}

		} else {
			S.sendEvent("activity", "Crash", "LotteryGetChanceItems");
			Toast.makeText(getBaseContext(), getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
			finish();
		}
		ltt.success();
		run.setClickable(true);
		
	}
}
}
