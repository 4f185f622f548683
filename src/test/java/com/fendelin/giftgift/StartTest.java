/*
 * Robolectric tests that drive the splash screen and the main screen against the `server` object
 * from AppTestBase. They check which services and activities get started, what the main screen
 * fills in from the server's data, and the logged-in side menu. Each test builds its activity and
 * then either advances the main looper or polls with waitFor until the asynchronous answers show
 * up. It then reads the started intents back from the shadows. Some tests change server.data or
 * preference values before building the activity, so the screen reads the changed data on
 * start-up.
 */
package com.fendelin.giftgift;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fendelin.giftgift.classes.DownloadService;
import com.fendelin.giftgift.classes.S;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void grantedStartsServicesAndOpensMainScreen() throws Exception {
        grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedService pops recorded starts in order, so these two lines also check that
        // NotificationService is started before NotificationGameService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationGameService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // idleFor moves the paused main looper's clock ahead by 3 seconds and runs whatever the
        // splash scheduled in that time; without it no next activity would be recorded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedShowsWarningWhoseButtonCloses() {
        // Without grantPermissions the permission check reports a denial, so the splash shows a
        // support-library AlertDialog and stays open instead of moving on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(splash.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the button click posted to the main looper; only then can the
        // splash be checked as finishing, with no service started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenShowsServerDataAndRoutesClicks() throws Exception {
        nativeGraphics();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) main.findViewById(R.id.mGridview);
        final ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.flipper1);
        // The grid, slides and contact line are filled from asynchronous server answers, so the
        // test polls until there are six grid entries, six slides and the expected phone number.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6 && flipper.getChildCount() == 6
                && text(main, R.id.txt_phone).contains("021-88005678"));
        // S.getPref for the PaymentList key must already hold the gateway list fetched during
        // start-up, recognised by its mellat entry.
        assertTrue(S.getPref("PaymentList", "").contains("mellat"));
        // a row that hid the buy button for App shows it again for a product
        View row = grid.getAdapter().getView(3, null, grid);
        // Row 3 is built first and then passed as the reused view for row 0, so the adapter's
        // reuse path is what must set the buy button back to visible.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, row, grid).findViewById(R.id.btn_product).getVisibility());
        // a phone-sized window opens at the top
        assertEquals(0, ((View) flipper.getParent().getParent().getParent()).getScrollY());

        // Position 0 stands for a tap on the first grid item; its intent must carry that item's
        // key, title and description extras.
        grid.performItemClick(null, 0, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("GooglePlay", i.getStringExtra("key"));
        assertEquals("گیفت کارت گوگل پلی", i.getStringExtra("title"));
        assertTrue(i.getStringExtra("desc").startsWith("کد شارژ حساب گوگل پلی"));

        // Slide 2 points at the same item as grid entry 0, so all three extras must equal those of
        // the grid's intent; slide 1 goes to the wallet instead.
        flipper.getChildAt(2).findViewById(R.id.slide_img).performClick();
        Intent s = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), s.getComponent().getClassName());
        for (String k : new String[]{"key", "title", "desc"})
            assertEquals(i.getStringExtra(k), s.getStringExtra(k));
        flipper.getChildAt(1).findViewById(R.id.slide_img).performClick();
        assertEquals(WalletActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Login and signup both open SignupActivity and differ only in the ISSIGNUP extra. The
        // fallback given to getBooleanExtra is the opposite of the expected value, so a missing
        // extra fails the check.
        for (boolean signUp : new boolean[]{false, true}) {
            main.findViewById(signUp ? R.id.btn_signup : R.id.btn_login).performClick();
            Intent l = shadowOf(main).getNextStartedActivity();
            assertEquals(SignupActivity.class.getName(), l.getComponent().getClassName());
            assertEquals(signUp, l.getBooleanExtra(S.ISSIGNUP, !signUp));
        }
    }

    @Test
    public void oneSupportNumberIsShownAndAdded() throws Exception {
        grantPermissions();
        // Index 2 is removed before index 1 so that each index still points at its original entry;
        // this leaves only the first contact.
        server.data.getAsJsonArray("contacts").remove(2);
        server.data.getAsJsonArray("contacts").remove(1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits until S.getPref reports true for contact___.
        waitFor(() -> S.getPref("contact___", false));
        // With one number the line is the number, " , " and the hours, all on one line; StartApp's
        // start example waits for a line break, which the several-number case contains.
        assertEquals("021-88001234 , شنبه تا چهارشنبه ۹ تا ۱۷", text(main, R.id.txt_phone));
    }

    @Test
    public void loggedInPanelAndMenu() throws Exception {
        buyFromWallet(logIn("menu"), "201");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the profile name and a non-empty S.p, which the buy done before building
        // the screen should produce.
        waitFor(() -> text(main, R.id.txt_name).equals("Ali Rezaei") && !S.p.getAll().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.li_info).getVisibility());
        assertEquals("موجودی: 75,000 تومان", text(main, R.id.txt_ref));
        assertEquals("Ali Rezaei", MainActivity.txt_menu_name.getText().toString());

        main.findViewById(R.id.menu_purchase_list).performClick();
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.menu_notify).performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Exit logs out. The panel comes back, and the login value reads false even with true as
        // the fallback, so false was actually written. S.p is empty and every logged-in menu entry
        // is hidden.
        main.findViewById(R.id.menu_exit).performClick();
        waitFor(() -> main.findViewById(R.id.li_info).getVisibility() == View.VISIBLE);
        assertFalse(S.getPref(S.PREF_LOGIN, true));
        assertTrue(S.p.getAll().isEmpty());
        for (int id : new int[]{R.id.li_menu_info, R.id.menu_profile, R.id.menu_purchase_list, R.id.menu_notify, R.id.menu_invite_friend, R.id.menu_exit})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    @Test
    public void inviteSharesReferralLink() throws Exception {
        MainActivity main = loggedInMain("friend");
        main.findViewById(R.id.menu_invite_friend).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The invite wraps an ACTION_SEND text in a chooser; the inner intent is taken from
        // EXTRA_INTENT and its text must end with the user's referral path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/ref/friend"));
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The version answer from start-up leads to a dialog with msg_new_app; confirming it must
        // start DownloadService with the url from the server's version entry.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_new_app), shadowOf(d).getMessage().toString());
        confirm();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
        assertEquals(server.data.getAsJsonObject("version").get("url").getAsString(), svc.getStringExtra("url"));

        // Robolectric only records a started service, so it is built here from the recorded intent
        // and given one start command to actually run the download.
        Robolectric.buildService(DownloadService.class, svc).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(DownloadService.file()), install.getData());
        // The saved file must equal the server's update.apk byte for byte, and the progress dialog
        // must be closed afterwards.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/update.apk")), Files.readAllBytes(DownloadService.file().toPath()));
        assertFalse(S.mProgressDialog.isShowing());
    }

    @Test
    public void gatewayErrorKeepsCachedList() throws Exception {
        // A good list is stored first, and then the server's gateways answer is replaced with a
        // failure. Once the error dialog shows, the stored list must still hold mellat.
        S.setPref("PaymentList", server.data.get("gateways").toString());
        server.data.add("gateways", JsonParser.parseString("{\"status\":\"failed\",\"message\":\"خطا\"}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(S.getPref("PaymentList", "").contains("mellat"));
    }

    /**
     * Logs in as the given user and returns a main screen whose name field already shows Ali
     * Rezaei.
     */
    private MainActivity loggedInMain(String user) throws Exception {
        logIn(user);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, R.id.txt_name).equals("Ali Rezaei"));
        return main;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
