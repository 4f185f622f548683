/*
 * Polls a server every 15 minutes for one pending notification and presents it as a video screen,
 * a downloaded sound, or a status-bar notification. onStartCommand starts a Timer whose task posts
 * to the main-thread handler, which runs PostTask; its background step Post sends a JSON request
 * with the device ID and login token, and onPostExecute hands the reply to handle. handle compares
 * the reply's id with the stored "notification" preference so each id is acted on once, then
 * routes by which of the video and sound fields is non-empty. Shown notifications are also saved
 * through noti.insert. tMgr and noti are set in onStartCommand and must exist before any task
 * runs.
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fendelin.giftgift.classes.ClassNotifiication;
import com.fendelin.giftgift.classes.ObjectNotification;
import com.fendelin.giftgift.classes.S;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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

public class NotificationService extends Service {

    public TelephonyManager tMgr;
    public static Context c;
    /**
     * Store each shown notification is inserted into; it is created in onStartCommand, so
     * show_notify and DownloadImageTask rely on the service having been started.
     */
    public ClassNotifiication noti;
    /**
     * Built while the service is constructed, which happens on the main thread, so runnables
     * posted here run there and each AsyncTask is executed from the main thread.
     */
    final Handler handler = new Handler();
    /**
     * Replaced on each start command; only the most recent one keeps polling.
     */
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; the service is only used as a started service.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        c = getApplicationContext();
        // Read later by Post to put the device ID into every request.
        tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        noti = new ClassNotifiication(getApplicationContext());

        // poll the server for notifications every 15 minutes; a new start replaces the last timer
        Thread pollThread = new Thread() {
            public void run() {
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                TimerTask pollTask = new TimerTask() {
                    public void run() {
                        final Runnable postRunnable = new Runnable() {
                            public void run() {
                                PostTask postTask = new PostTask();
                                postTask.execute(0);

                            }
                        };
                        // The TimerTask runs on the Timer's own thread; posting moves the
                        // AsyncTask's creation and execute call onto the handler's thread.
                        handler.post(postRunnable);
                    }
                };
                // Delay 0 makes the first poll run immediately, then it repeats every 900000 ms.
                timer.schedule(pollTask, 0L, 900000L);
            }
        };
        pollThread.start();

        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and so restarts the timer.
        return Service.START_STICKY;

    }


    /**
     * One poll: the network call runs off the main thread, and the reply is handled on the main
     * thread where notifications and activities are started.
     */
    public class PostTask
            extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Integer... arg0) {
            return Post(S.url());
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("PostTask", result);
            // Post returns "" when the request throws and "Did not work!" when the response has no
            // content stream; both are dropped, and anything else is parsed as JSON by handle.
            if (!result.equals("") && !result.equals("Did not work!")) {
                handle(result);
            }
        }
    }

    /**
     * On API levels above JELLY_BEAN_MR2 the image is downloaded first and DownloadImageTask
     * builds a big-picture notification; on older levels a text-only notification is posted at
     * once. Both paths record the item in noti after posting, and any exception here is swallowed.
     */
    public void show_notify(String title, String date, String img, String url, String description) {

        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                new DownloadImageTask(title, date, img, url, description).execute(img);
            } else {
                NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Tapping the notification opens the item's url through whatever handles
                // ACTION_VIEW.
                PendingIntent contentIntent = PendingIntent.getActivity(this.getBaseContext(), 0, browserIntent, 0);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this);
                Notification notification = mBuilder.setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_launcher)

                        .setContentTitle(title)
                        .setContentText(description).build();

                // Notification id 0 is also used by DownloadImageTask, so a new notification
                // replaces the previous one instead of stacking.
                mNotifyManager.notify(0, notification);
                ObjectNotification obj = new ObjectNotification();
                obj.url = url;
                obj.noti = description;
                obj.image = img;
                obj.header = title;
                obj.date = date;
                noti.insert(obj);
            }

        } catch (Exception e) {
        }

    }


    /**
     * The reply must carry id, video, sound, title, date, image, url and description; a missing
     * key throws JSONException and the whole reply is ignored. A nonzero id is acted on only if
     * nothing is stored yet or it exceeds the stored value, and the preference is raised before
     * showing so the next poll does not repeat it. Example: stored "12", reply id 15 stores "15"
     * and shows it; a later reply with 15 or 5 does nothing. An id of 0 stores "0", so any later
     * positive id counts as new. Video takes precedence over sound, sound over a plain
     * notification.
     */
    private void handle(String result) {
        try {
            JSONObject j = new JSONObject(result);
            if (S.getPref("notification", null) != null) {

                if (j.getInt("id") != 0 && j.getInt("id") > Integer.parseInt(S.getPref("notification", null))) {
                    S.setPref("notification", Integer.toString(j.getInt("id")));
                    if (!j.getString("video").equals("")) {
                        show_video(j.getString("video"),j.getString("title"),j.getString("url"));
                    } else if (!j.getString("sound").equals("")) {
                        play_sound(j.getString("sound"));
                    } else {
                        show_notify(j.getString("title"), j.getString("date"), j.getString("image"), j.getString("url"), j.getString("description"));
                    }
                } else if (j.getInt("id") == 0) {
                    S.setPref("notification", Integer.toString(j.getInt("id")));
                }
            } else {
                // With no stored value yet, any nonzero id is treated as new.
                if (j.getInt("id") != 0) {
                    S.setPref("notification", Integer.toString(j.getInt("id")));
                    if (!j.getString("video").equals("")){
                        show_video(j.getString("video") , j.getString("title"), j.getString("url"));
                    }
                    else
                    if (!j.getString("sound").equals("")) {
                        play_sound(j.getString("sound"));
                    } else {
                        show_notify(j.getString("title"), j.getString("date"), j.getString("image"), j.getString("url"), j.getString("description"));
                    }
                } else if (j.getInt("id") == 0) {
                    S.setPref("notification", Integer.toString(j.getInt("id")));
                }
            }


        } catch (JSONException e) {
        }
    }

    /**
     * Downloads the sound file in the background and plays it once the download completes.
     */
    public void play_sound(String sound){
        new DownloadAndPlay(sound).execute();
    }

    private  void play(String name){
        try {
            // Rebuilds the same path DownloadAndPlay wrote to; a failure to load or play is only
            // logged.
            Uri notification = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + name);
            Ringtone r = RingtoneManager.getRingtone(this.getApplicationContext(), notification);
            r.play();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the sound under Android/data on external storage, then plays it on the main thread
     * only if the whole download returned "ok".
     */
    private class DownloadAndPlay extends AsyncTask<Integer, Void, String> {
        String LinkSound;
        String name;

        public DownloadAndPlay(String url) {
            LinkSound = url;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {

            try {
                int lastSlash = LinkSound.lastIndexOf("/");
                name = LinkSound.substring(lastSlash, LinkSound.length());
                URL url = new URL(LinkSound);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();
                File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + name);
                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // read returns -1 at end of stream, which ends the loop; every other count is
                // written as is.
                while ((bufferLength = inputStream.read(buffer)) >= 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                inputStream.close();
                return "ok";
            } catch (IOException e) {

            }
            // Any IOException yields "", so onPostExecute does not try to play.
            return "";
        }

        @Override
        protected void onPostExecute(String res) {
            if (res.equals("ok"))
                play(name);
        }
    }

    private void show_video(String video, String title, String url) {
        new DownloadAndShow(video, title, url).execute();
    }

    /**
     * Same download as DownloadAndPlay, but on success it opens VideoActivity with the saved file
     * name, the title and the link url.
     */
    private class DownloadAndShow extends AsyncTask<Integer, Void, String> {
        String LinkVideo;
        String name;
        String show_url;
        String title;

        public DownloadAndShow(String url, String title, String show_url) {
            LinkVideo = url;
            this.show_url = show_url;
            this.title = title;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {

            try {
                int lastSlash = LinkVideo.lastIndexOf("/");
                // Same naming rule as for sounds, so VideoActivity receives the file name with its
                // leading slash.
                name = LinkVideo.substring(lastSlash, LinkVideo.length());
                URL url = new URL(LinkVideo);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();
                File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + name);
                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ((bufferLength = inputStream.read(buffer)) >= 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                inputStream.close();
                return "ok";
            } catch (IOException e) {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String res) {
            if (res.equals("ok"))
                show(show_url, name, title);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context. The extras are
     * the link url, the saved file name under Android/data, and the title.
     */
    private void show(String show_url,String video,String title) {
           Intent intent = new Intent(getBaseContext(), VideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", show_url);
        intent.putExtra("name", video);
        intent.putExtra("title",title);
            this.startActivity(intent);

    }

    /**
     * Sends {action, imei, LoginToken} as a JSON POST and returns the response body joined into
     * one string, "Did not work!" when there is no content stream, or "" when anything throws.
     */
    public String Post(String Url) {
        String result = "";
        InputStream inputStream = null;

        try {

            HttpParams Params = new BasicHttpParams();
            // 50000 ms (50 s) each for getting a pooled connection, for connecting and for waiting
            // on a read.
            ConnManagerParams.setTimeout(Params, 50000L);
            HttpConnectionParams.setConnectionTimeout(Params, 50000);
            HttpConnectionParams.setSoTimeout(Params, 50000);
            HttpClient httpclient = new DefaultHttpClient(Params);
            HttpPost httpPost = new HttpPost(Url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "GetNotification");
            jsonObject.accumulate("imei", tMgr.getDeviceId());

            // The stored token is sent when logged in, or when sign-up is not required; when
            // sign-up is required and the user is not logged in, an empty token is sent.
            if (S.getPref(S.PREF_LOGIN, false)
                    || S.getPref(S.SIGN_UP_IS_REQUIRED, false))
            {
                if (S.getPref(S.PREF_LOGIN, false))
                    jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
                else
                    jsonObject.accumulate("LoginToken", "");

            }
            else {
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));

            }


            String json = jsonObject.toString();

            StringEntity se = new StringEntity(json, "UTF-8");

            httpPost.setEntity(se);

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpclient.execute(httpPost);

            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        Log.i("LogTask", result);
        return result;
    }

    /**
     * readLine drops line terminators and they are not added back, so a multi-line body becomes a
     * single line; JSON still parses this way.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;


        inputStream.close();
        return result;
    }

    /**
     * Downloads the notification image, then on the main thread builds a big-picture notification
     * that opens url, posts it with the default sound, and records it in noti.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {


        String title;
        String url;
        String image;
        String date;
        String description;

        public DownloadImageTask(String title, String date, String img, String url, String description) {

            this.title = title;
            this.url = url;
            this.date = date;
            this.image = img;
            this.description = description;

        }

        protected Bitmap doInBackground(String... urls) {
            String imageUrl = urls[0];
            // Stays null if the download or decoding fails; onPostExecute then builds the
            // notification with a null bitmap.
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(imageUrl).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
            }


            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {

            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setBigContentTitle(title);
            notiStyle.setSummaryText("");
            notiStyle.bigPicture(result);

            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            // Puts the parent activities declared for MainActivity in the manifest beneath the
            // view intent, so Back from the opened link goes through them.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification myNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true)
                    .setLargeIcon(result)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(description)
                    .setContentTitle(title)
                    .setStyle(notiStyle)
                    .build();
            // Adds the user's default notification sound; the older-API path in show_notify sets
            // no defaults.
            myNotification.defaults |= Notification.DEFAULT_SOUND;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, myNotification);

            ObjectNotification obj = new ObjectNotification();
            obj.url = url;
            obj.noti = description;
            obj.image = image;
            obj.header = title;
            obj.date = date;
            noti.insert(obj);
        }
    }

}
