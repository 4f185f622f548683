/*
 * A started service that polls a server every 15 minutes and posts a game notification to the
 * status bar. onStartCommand schedules a Timer whose ticks are posted to the main-thread Handler,
 * which starts PostTask when the S.GAME_NOTIFY pref is 1. PostTask sends a JSON POST, and handle()
 * compares the returned id with the last id stored under "notification_game", calling show_notify
 * only for a newer nonzero id. On API levels above JELLY_BEAN_MR2, show_notify downloads the image
 * in DownloadImageTask for a big-picture notification; on older levels it posts a text-only
 * notification. Both paths use notification id 1, so each replaces the previous one.
 */
package com.fendelin.giftgift;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fendelin.giftgift.classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationGameService extends Service {

	/**
	 * Created with the service on the main thread, so runnables posted from the Timer thread run
	 * there and PostTask is started from the main looper.
	 */
	final Handler handler = new Handler();
	/**
	 * Reassigned on every start command and readable from any class through the public static
	 * field.
	 */
	public static Context c;
	/**
	 * Set before the polling thread starts, because Post reads the device id from it.
	 */
	public TelephonyManager tMgr;
	Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	c = getApplicationContext();
		tMgr = (TelephonyManager) getApplicationContext().getSystemService(
				Context.TELEPHONY_SERVICE);
    	 // This thread only schedules the Timer, which has its own thread. Each onStartCommand
    	 // cancels the last Timer and starts another, so there is one 15-minute poll.
    	 Thread thread = new Thread() {

             @Override
             public void run() {
                 if (timer != null)
                     timer.cancel();
                 timer = new Timer();
                 final TimerTask doAsynchronousTask = new TimerTask() {

                     @Override
                     public void run() {
                         handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The default of 1 means polling is on unless the pref was set
                                 // otherwise; when it is off, the timer keeps ticking but sends
                                 // nothing.
                                 if (S.getPref(S.GAME_NOTIFY, 1) == 1) {
                                     PostTask post = new PostTask();
                                     post.execute(0);
                                 }
                             }
                         });
                     }
                 };
                 // A delay of 0 makes the first poll run as soon as the timer is scheduled.
                 timer.schedule(doAsynchronousTask, 0, 900000); // execute in every 15 min
             }

         };
         thread.start();
		// START_STICKY asks the system to restart the service after it is killed, which runs
		// onStartCommand again and sets up a new timer.
		return Service.START_STICKY;
    }
    /**
     * Carries the notification text into onPostExecute, which builds the notification once the
     * image download finishes.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	String title;
		String url;
		String date;
		String image;
		String description;
		public DownloadImageTask(String title,String date,String img,String url, String description) {
			this.title=title;
			this.url=url;
			this.date=date;
			this.image=img;
			this.description=description;
		}
    	 protected Bitmap doInBackground(String... urls) {
             String imageUrl = urls[0];
             Bitmap bitmap = null;
             try {
                 InputStream in = new URL(imageUrl).openStream();
                 bitmap = BitmapFactory.decodeStream(in);
                 in.close();
             } catch (Exception e) {
                 // On failure the bitmap stays null, and the notification is still built with no
                 // large icon or picture.
                 Log.e("Error", String.valueOf(e.getMessage()));
             }
             return bitmap;
         }

         /** The system calls this to perform work in the UI thread and delivers result from doInBackground() */
         protected void onPostExecute(Bitmap result) {
        	  // Will build expanded notification content, if available
             NotificationCompat.BigPictureStyle notiStyle =
                     new NotificationCompat.BigPictureStyle();
             notiStyle.setBigContentTitle(title);
             notiStyle.setSummaryText("");
             notiStyle.bigPicture(result);
            
             // Tapping the notification opens the server-supplied url through ACTION_VIEW, with
             // MainActivity's parent stack beneath it.
             Intent resultIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
             TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
             // Add the intent, which inflates the back stack
             stackBuilder.addParentStack(MainActivity.class);
             stackBuilder.addNextIntent(resultIntent);
             // Get the PendingIntent containing the entire back stack
             PendingIntent resultPendingIntent =
                     stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
             Notification myNotification = new NotificationCompat.Builder(getApplicationContext())
             .setSmallIcon(R.drawable.ic_launcher)
             .setAutoCancel(true)
             .setLargeIcon(result)
             .setContentIntent(resultPendingIntent)
             .setContentText(description)
             .setContentTitle(title)
             .setStyle(notiStyle).build();

             // Adds the default sound to whatever defaults the builder already set.
             myNotification.defaults |= Notification.DEFAULT_SOUND;

             NotificationManager notificationManager = (NotificationManager) 
               getSystemService(Context.NOTIFICATION_SERVICE);
             // The fixed id 1 replaces any earlier notification from this service.
             notificationManager.notify(1, myNotification); 
         }
     }
    public class PostTask extends AsyncTask<Integer, Void, String> {
	
		@Override
		protected String doInBackground(Integer... params) {
			return Post(S.url());
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
		}
	
		@Override
		protected void onPostExecute(String result) {
		
			// "" means Post threw, and "Did not work!" means the response had no content stream;
			// both cases skip handle, and Post never returns null.
			if (!result.equals("") && !result.equals("Did not work!")) {
				handle(result);
			} 
		}
	}

	public void show_notify(String title, String date,String img,String url, String description) {
		try {
			// Only API levels above JELLY_BEAN_MR2 take the big-picture path with the downloaded
			// image.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				new DownloadImageTask(title,date,img,url,description).execute(img);
				
			} else {
				NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				PendingIntent pIntent = PendingIntent.getActivity(
						getBaseContext(), 0, new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)), 0);
										
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this);
				Notification noti = mBuilder.setContentIntent(pIntent)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(title)
						.setContentText(description)
						.build();
				
				n.notify(1, noti);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Example: if "5" is stored, id 7 saves "7" and notifies, ids 5 or 3 do nothing, and id 0
	 * saves "0", after which any positive id notifies. With nothing stored, any nonzero id,
	 * including a negative one, is saved and notified.
	 */
	private void handle(String output) 
	{
		
		try {
			
			JSONObject j = new JSONObject(output);

			if (S.getPref("notification_game",null) != null) {
				if (j.getInt("id") != 0 && j.getInt("id") > Integer.parseInt(S.getPref("notification_game",null))) {
					// The id is saved before the string fields are read, so a missing "title" or
					// other field throws JSONException after the save, and that id never produces
					// a notification.
					S.setPref("notification_game",Integer.toString(j.getInt("id")));
					show_notify(j.getString("title"),j.getString("date"),j.getString("image"),j.getString("url"),j.getString("description"));
				} else if (j.getInt("id") == 0) {
					S.setPref("notification_game",Integer.toString(j.getInt("id")));
				}
			} else {
				if (j.getInt("id") != 0) {
					S.setPref("notification_game",Integer.toString(j.getInt("id")));
					show_notify(j.getString("title"),j.getString("date"),j.getString("image"),j.getString("url"),j.getString("description"));
				} else if (j.getInt("id") == 0) {
					S.setPref("notification_game",Integer.toString(j.getInt("id")));
				}
			}
		} catch (JSONException e) 
		{
		}
	}

	/**
	 * Returns the response body, "" on any exception, or "Did not work!" when the response has no
	 * content stream.
	 */
	public String Post(String myAddress) {
		String result = "";
	
		try {
			// 1. create HttpClient
							
			HttpParams httpParams = new BasicHttpParams();
	
			// Allows 50 seconds each for getting a pooled connection, for connecting and for
			// reading the socket.
			ConnManagerParams.setTimeout(httpParams, 50000L);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
							
			// 2. make POST request to the given URL
			HttpPost httpPost = new HttpPost(myAddress);
	
			// 3. build jsonObject
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "GetLotteryNotification");
			// Uses the TelephonyManager set in onStartCommand, so Post must not run before the
			// first start command.
			jsonObject.accumulate("imei", tMgr.getDeviceId());
	
			// Tracing the branches: not logged in with no sign-up required sends the stored token,
			// logged in sends the stored token, and only not logged in with sign-up required sends
			// "".
			if (!S.getPref(S.PREF_LOGIN, false)
					&& !S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));
			} else if (S.getPref(S.PREF_LOGIN, false)) {
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));
			} else {
				jsonObject.accumulate("LoginToken", "");
			}
	
			// 4. convert JSONObject to JSON to String
			String json = jsonObject.toString();
	
			// 5. set json to StringEntity
			StringEntity se = new StringEntity(json, "UTF-8");
	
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
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";
	
		} catch (Exception e) {
			// Any failure leaves result as "", which PostTask treats as no data.
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
		}
	
		Log.i("LogTask", result);
	
		return result;
	}

	/**
	 * readLine removes line breaks, so a multi-line body is joined into one string with no
	 * separators, decoded in the platform's default charset.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)result += line;
		
		inputStream.close();
		return result;
	
	}
}
