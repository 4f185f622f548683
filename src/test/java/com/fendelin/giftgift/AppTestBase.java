package com.fendelin.giftgift;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.fendelin.giftgift.classes.S;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shopstub.ShopServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the shop server stand-in at the app's server address for each test, and waits on the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ShopServer.start(Uri.parse(S.url()).getPort());
    }

    /** Lets the app's queued requests end first: one that the server is just accepting as it stops is never answered. */
    @After
    public void stopServer() throws Exception {
        CountDownLatch idle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(10, TimeUnit.SECONDS);
        server.stop();
    }

    /** What the device does when the user allows the app's permissions. */
    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** The host's first use of native graphics, on its main thread before the app's image threads. */
    protected static void nativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** Clicks the latest alert dialog's positive button and runs what it posts. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks work on real threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Posts an action to the server as the app does, for a test's own setup. */
    protected static JsonObject post(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(S.url()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Signs a new user up on the server and stores the login the way SignupActivity does; returns the login token. */
    protected static String logIn(String username) throws Exception {
        String token = post("{\"action\":\"RequestToken\"}").get("token").getAsString();
        JsonObject r = post("{\"action\":\"SignUp\",\"firstname\":\"Ali\",\"lastname\":\"Rezaei\",\"email\":\"" + username
                + "@mail.example\",\"mobilephone\":\"09120000000\",\"username\":\"" + username + "\",\"password\":\"secret\",\"phone\":\"\",\"IMEI\":\"\",\"token\":\"" + token + "\"}");
        String login = r.get("logintoken").getAsString();
        S.setPref(S.PREF_LOGIN, true);
        S.setPref(S.LOGIN_TOKEN, login);
        JsonObject info = post("{\"action\":\"CheckLogin\",\"token\":\"" + login + "\"}").getAsJsonObject("userinfo");
        S.setPref(S.REFPOINT, info.get("wallet").getAsInt() / 10);
        S.setPref(S.COIN, info.get("coin").getAsInt());
        return login;
    }

    /** Pays a product from the user's wallet on the server, for a test's own setup. */
    protected static void buyFromWallet(String login, String productId) throws Exception {
        String t = post("{\"action\":\"RequestToken\"}").get("token").getAsString();
        String pay = post("{\"action\":\"CompleteOrder\",\"cart\":[{\"id\":" + productId + ",\"q\":1}],\"desc\":\"\",\"LoginToken\":\"" + login
                + "\",\"IMEI\":\"\",\"paymentgateway\":\"wallet\",\"token\":\"" + t + "\",\"usercustomfields\":\"\"}").get("token").getAsString();
        paymentRedirect(S.url() + "&m=payment&token=" + pay);
    }

    /** Opens the payment page as the app's intent asks and does the host's part: the web view arrives at its redirect. */
    protected static WebViewActivity payPage(Intent web) throws Exception {
        WebViewActivity p = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        p.wv.loadUrl(paymentRedirect(shadowOf(p.wv).getLastLoadedUrl()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return p;
    }

    /** The host's part of the payment page: fetches it and returns where it redirects to. */
    protected static String paymentRedirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }
}
