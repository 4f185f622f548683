/*
 * Tests for AnimationActivity, the wheel screen. They cover browsing wheels with next and back,
 * spinning by loading rotate.htm into its web view, the end callback that adds the prize coins and
 * plays a sound, closing mid-spin, and the too-few-coins path. open raises the ring volume and
 * lets every ShadowMediaPlayer report playable media. It also collects each created player in
 * players and keeps the controller in screen for later lifecycle steps.
 */
package com.fendelin.giftgift;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.fendelin.giftgift.classes.S;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WheelTest extends AppTestBase {
    /**
     * Every media player the activity creates, filled by the create listener set in open; it is
     * searched later for the winner sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept so tests can pause, stop, restart or destroy the same activity they opened.
     */
    private ActivityController<AnimationActivity> screen;

    /** The device: ringer volume up, any sound playable; opens the wheel and waits for its list. */
    private AnimationActivity open() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // MediaInfo(60000, 0) gives any data source a 60,000 ms length and no preparation delay,
        // so sounds can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        screen = Robolectric.buildActivity(AnimationActivity.class).setup();
        final AnimationActivity a = screen.get();
        // The first wheel's title showing marks the list as loaded.
        waitFor(() -> a.txt_type.getText().toString().equals("گردونه ۱۰ سکه‌ای"));
        return a;
    }

    private void show(AnimationActivity a, String title, String coin) {
        assertEquals(title, a.txt_type.getText().toString());
        assertEquals(coin, a.txt_coin.getText().toString());
    }

    @Test
    public void spinLoadsTheWheelPageAndItsEndShowsThePrize() throws Exception {
        logIn("spinner");
        // The first wheel gets a single 5-coin prize, so the spin's outcome and message are known
        // in advance.
        server.data.getAsJsonArray("wheel").get(0).getAsJsonObject().add("prizes", JsonParser.parseString("[{\"title\":\"تبریک! ۵ سکه بردید\",\"coin\":5}]"));
        final AnimationActivity a = open();
        // Next from the first wheel goes to the 30-coin wheel. Two backs from there pass the start
        // and wrap to the golden 100-coin wheel, the last entry.
        a.btn_next.performClick();
        show(a, "گردونه ۳۰ سکه‌ای", "30");
        a.btn_back.performClick();
        a.btn_back.performClick();
        show(a, "گردونه طلایی", "100");
        a.btn_next.performClick();
        a.btn_next.performClick();
        // leave the screen and come back: the list is loaded again and shown from its first entry
        screen.pause().stop().restart().start().resume();
        waitFor(() -> a.txt_type.getText().toString().equals("گردونه ۱۰ سکه‌ای"));

        a.run.performClick();
        confirm();
        waitFor(() -> shadowOf(a.wv).getLastLoadedUrl().contains("rotate"));
        // Matched by pattern: dur=18 and deg=180 are fixed, while lap may be 3, 4 or 5, so a
        // random lap count still passes.
        assertTrue(shadowOf(a.wv).getLastLoadedUrl().matches("file:///android_asset/rotate\\.htm\\?dur=18&lap=[345]&deg=180&v=v1"));
        assertEquals("10", a.txt_your_coin.getText().toString());
        // the page's part: at its end it calls JSInterface.Finished(), on the web view's bridge thread
        Thread bridge = new Thread(((AnimationActivity.JavaScriptInterface) shadowOf(a.wv).getJavascriptInterface("JSInterface"))::Finished);
        // Finished runs on a separate thread, as the bridge would call it. Idling the main looper
        // afterwards lets any work handed to the main thread run before the dialog is read.
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تبریک! ۵ سکه بردید", shadowOf(d).getMessage().toString());
        // The 10 coins shown before plus the 5-coin prize gives 15.
        assertEquals("15", a.txt_your_coin.getText().toString());
        DataSource winner = DataSource.toDataSource(app, Uri.parse("android.resource://com.fendelin.giftgift/raw/winner"));
        boolean played = false;
        // The winner sound counts only if a recorded player has raw/winner as its source and is in
        // the STARTED state.
        for (ShadowMediaPlayer p : players)
            played |= winner.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED;
        assertTrue(played);
    }

    @Test
    public void screenClosedMidSpin() throws Exception {
        logIn("leaver");
        final AnimationActivity a = open();
        a.run.performClick();
        confirm();
        waitFor(() -> shadowOf(a.wv).getLastLoadedUrl().contains("rotate"));
        // the host's part: the rotate page has loaded, so the spin is running
        shadowOf(a.wv).getWebViewClient().onPageFinished(a.wv, shadowOf(a.wv).getLastLoadedUrl());
        screen.pause().stop();
        // the platform's own check that onDestroy reached Activity.onDestroy
        ReflectionHelpers.setField(a, "mCalled", false);
        // mCalled was reset just before, so an earlier lifecycle call can't leave it true; finding
        // it true proves onDestroy reached the superclass.
        screen.destroy();
        assertTrue(ReflectionHelpers.<Boolean>getField(a, "mCalled"));
    }

    /** The server has no entries; next and back are tapped while the list loads and stays empty. */
    @Test
    public void nextAndBackWithNoEntries() throws Exception {
        server.data.add("wheel", new JsonArray());
        AnimationActivity a = Robolectric.buildActivity(AnimationActivity.class).setup().get();
        // There is no assertion: the test passes if next and back on an empty list throw nothing.
        a.btn_next.performClick();
        a.btn_back.performClick();
    }

    @Test
    public void tooFewCoinsOffersToBuyCoinsAndToggleStoresGameNotify() throws Exception {
        logIn("poor");
        AnimationActivity a = open();
        // Each tap of check_auto flips GAME_NOTIFY, to 0 and then to 1. The fallback given each
        // time is the opposite value, so an unwritten value fails.
        a.check_auto.performClick();
        assertEquals(0, S.getPref(S.GAME_NOTIFY, 1));
        a.check_auto.performClick();
        assertEquals(1, S.getPref(S.GAME_NOTIFY, 0));

        // Next picks the 30-coin wheel, which this user cannot afford. Running it shows
        // msg_no_coin, and confirming opens ItemActivity for coin_game and finishes the wheel.
        a.btn_next.performClick();
        a.run.performClick();
        assertEquals(app.getString(R.string.msg_no_coin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("coin_game", i.getStringExtra("key"));
        assertEquals("", i.getStringExtra("desc"));
        assertEquals(app.getString(R.string.buy_game_coin), i.getStringExtra("title"));
        assertTrue(a.isFinishing());
    }
}
