/*
 * Tests the two polling services, NotificationService and NotificationGameService, and the screen
 * that lists stored notifications. Each service test edits the server's notifications or
 * gameNotifications list and sets the last seen id in the notification or notification_game
 * preference. It then runs one poll and checks the posted system notifications, the rows in
 * S.noti, downloaded media files and started activities. poll must follow create on the same
 * controller; it waits both for the timer's first result and for the AsyncTasks that follow from
 * it. The list test stores rows directly and drives NotificationActivity's dialogs.
 */
package com.fendelin.giftgift;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.ObjectNotification;
import com.fendelin.giftgift.classes.S;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestBase {
    /**
     * Removes the API path from the server address, leaving the site root that the page and file
     * links below are built on.
     */
    private final String base = S.url().replace("/api.php?", "");

    /** The device: the splash screen's permissions granted, and a device id. */
    @Before
    public void phone() {
        // A fixed device id for the services to read; phoneWithoutDeviceIdIsNotifiedByBothServices
        // clears it again.
        grantPermissions();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    /** One start of the service: its timer polls at once; runs until that poll and the tasks it started are done. */
    private static void poll(ServiceController<?> s) throws Exception {
        s.startCommand(0, 0);
        // Spins while the main looper has nothing queued, that is until the timer's first poll
        // posts work to it, failing after 500 tries of 10 ms.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        // Each round queues a marker on the serial AsyncTask executor and waits for it while
        // running the main looper; a marker runs only after tasks queued before it, so three
        // rounds also cover tasks started from an earlier task's main-thread callback.
        for (int i = 0; i < 3; i++) {
            final AtomicBoolean done = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor(done::get);
        }
        // Delivers whatever the last task posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Appends one entry to the named server list; empty strings are passed where an entry has no
     * link or media.
     */
    private void addNotification(String list, int id, String title, String url, String video, String sound) {
        server.data.getAsJsonArray(list).add(JsonParser.parseString("{\"id\":" + id + ",\"title\":\"" + title + "\",\"date\":\"1403/11/01\",\"image\":\"\",\"url\":\""
                + url + "\",\"description\":\"متن\",\"video\":\"" + video + "\",\"sound\":\"" + sound + "\"}"));
    }

    @Test
    public void newIdIsNotifiedAndStoredOnce() throws Exception {
        ServiceController<NotificationService> s = Robolectric.buildService(NotificationService.class).create();
        // The first poll posts the server's welcome entry as notification 0 and stores it with its
        // page link.
        poll(s);
        Notification n = shadowOf(nm()).getNotification(0);
        assertEquals("به فروشگاه خوش آمدید", title(n));
        assertEquals("گیفت کارت‌ها را با تحویل فوری بخرید", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ObjectNotification o = S.noti.getAll().get(0);
        assertEquals("به فروشگاه خوش آمدید", o.header);
        assertEquals(base + "/page/welcome", o.url);

        // After the posted notification is cleared, a second poll neither posts again nor stores a
        // duplicate, so an id already seen is skipped.
        nm().cancelAll();
        poll(s);
        assertEquals(0, shadowOf(nm()).size());
        assertEquals(1, S.noti.getAll().size());
    }

    @Test
    public void videoIsDownloadedAndShownSoundIsDownloadedAndPlayed() throws Exception {
        // Downloads are checked in this folder on external storage, created first so files can be
        // written there.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data");
        dir.mkdirs();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every media source reports a 60000 ms duration, and each created player's shadow is
        // collected so the test can see whether playback started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(sp));
        // Last seen id 3 makes the entry with id 4 new.
        S.setPref("notification", "3");
        addNotification("notifications", 4, "ویدیو", base + "/page/v", base + "/files/clip.mp4", base + "/files/notify.wav");
        ServiceController<NotificationService> s = Robolectric.buildService(NotificationService.class).create();
        poll(s);
        // An entry with a video starts VideoActivity with the entry's url and the downloaded
        // file's name, whose bytes must match the server's copy; its sound creates no player.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(base + "/page/v", i.getStringExtra("url"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/clip.mp4")), Files.readAllBytes(new File(dir, i.getStringExtra("name")).toPath()));
        assertTrue(players.isEmpty());

        // A sound-only entry downloads notify.wav into the same folder and starts a player.
        addNotification("notifications", 5, "صدا", "", "", base + "/files/notify.wav");
        poll(s);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/notify.wav")), Files.readAllBytes(new File(dir, "notify.wav").toPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Neither poll posted a system notification.
        assertEquals(0, shadowOf(nm()).size());
        // The intent from the first poll opens the video screen showing the entry's title.
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, i).setup().get();
        assertEquals("ویدیو", v.txt_title.getText().toString());
    }

    @Test
    public void gameNotificationsArePolledOnlyWhileEnabled() throws Exception {
        ServiceController<NotificationGameService> s = Robolectric.buildService(NotificationGameService.class).create();
        // The game service posts as notification id 1.
        poll(s);
        assertEquals("جایزه ویژه امشب", title(shadowOf(nm()).getNotification(1)));

        // With game notifications off, new entry 3 is neither posted nor recorded: the stored id
        // stays at 2, the value left by the first poll.
        S.setPref(S.GAME_NOTIFY, 0);
        addNotification("gameNotifications", 3, "گردونه", "", "", "");
        nm().cancelAll();
        poll(s);
        assertEquals(0, shadowOf(nm()).size());
        assertEquals("2", S.getPref("notification_game", ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void idRulesOfBothServices() throws Exception {
        // Each row pairs a service's preference key with the server list it polls; row i belongs
        // to services[i].
        String[][] cases = {{"notification", "notifications"}, {"notification_game", "gameNotifications"}};
        Class<?>[] services = {NotificationService.class, NotificationGameService.class};
        for (int i = 0; i < 2; i++) {
            ServiceController<?> s = Robolectric.buildService((Class<Service>) services[i]).create();
            JsonArray all = server.data.getAsJsonArray(cases[i][1]);
            // A stored id of 7 is kept as it is after polling the unchanged list.
            S.setPref(cases[i][0], "7");
            poll(s);
            assertEquals("7", S.getPref(cases[i][0], ""));
            // An empty server list resets the stored id to 0 and posts nothing.
            server.data.add(cases[i][1], new JsonArray());
            poll(s);
            assertEquals("0", S.getPref(cases[i][0], ""));
            assertEquals(0, shadowOf(nm()).size());
            // With the list restored, its ids are above the stored 0, so the service notifies
            // again.
            server.data.add(cases[i][1], all);
            poll(s);
            // NotificationService posts as id 0, NotificationGameService as id 1
            assertNotNull(shadowOf(nm()).getNotification(i));
            nm().cancelAll();
        }
    }

    @Test
    public void phoneWithoutDeviceIdIsNotifiedByBothServices() throws Exception {
        // Without a device id both services still poll and notify.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        poll(Robolectric.buildService(NotificationService.class).create());
        poll(Robolectric.buildService(NotificationGameService.class).create());
        assertEquals("به فروشگاه خوش آمدید", title(shadowOf(nm()).getNotification(0)));
        assertEquals("جایزه ویژه امشب", title(shadowOf(nm()).getNotification(1)));
    }

    /**
     * Stores a notification row directly with a fixed date, bypassing the services.
     */
    private static void store(String header, String text, String url, String image) {
        ObjectNotification o = new ObjectNotification();
        o.header = header;
        o.noti = text;
        o.url = url;
        o.image = image;
        o.date = "1403/11/01";
        S.noti.insert(o);
    }

    @Test
    public void listShowsStoredNewestFirstAndOpensTheirLinks() throws Exception {
        store("اول", "متن اول", "market://details?id=x", "");
        store("دوم", "متن دوم", base + "/page/b", base + "/files/slide.png");
        // The later stored row is listed first; the header text sits in the view with id tv_date.
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv);
        assertEquals("دوم", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_date)).getText().toString());
        assertEquals("اول", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_date)).getText().toString());

        // A row with a web link opens a dialog with its text, and the positive button starts
        // WebViewActivity with type noti and that link.
        shadowOf(lv).performItemClick(0);
        MaterialDialog md = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("متن دوم", ((TextView) md.getCustomView().findViewById(R.id.tv)).getText().toString());
        md.getActionButton(DialogAction.POSITIVE).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("noti", i.getStringExtra("type"));
        assertEquals(base + "/page/b", i.getStringExtra("url"));

        // A row with a market link shows an alert; confirming it starts an ACTION_VIEW intent for
        // that link.
        shadowOf(lv).performItemClick(1);
        confirm();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=x", i.getDataString());

        // Opening the screen with a stored row's id shows that row's text in an alert; getAll
        // returns the last stored row first, so the text is the second one's.
        Robolectric.buildActivity(NotificationActivity.class, new Intent(app, NotificationActivity.class).putExtra("id", S.noti.getAll().get(0).id)).setup();
        assertEquals("متن دوم", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
