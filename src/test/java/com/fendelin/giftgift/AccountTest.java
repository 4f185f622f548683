/*
 * Robolectric tests of sign-up, log-in, password and username recovery, the profile dialog and
 * password change, run against a test server held by the base class. Each test drives the real
 * activities by typing into fields and clicking views. It then waits through waitFor for the app's
 * background replies before checking toasts, stored prefs, the local purchase store or the
 * server's own answers through post. The no-server tests stop it first and expect the app to end
 * its wait with an error toast.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.ObjectPurchased;
import com.fendelin.giftgift.classes.S;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void signUp() throws Exception {
        final SignupActivity s = signup(true);
        int[] ids = {R.id.et_username, R.id.et_fname, R.id.et_lname, R.id.et_email, R.id.et_mobile, R.id.et_password, R.id.et_password_confirm};
        // Ids and values pair by index; mobile is filled here though signUpFieldChecks shows it is
        // not required.
        String[] values = {"sara", "Sara", "Ahmadi", "sara@mail.example", "09121111111", "pw123", "pw123"};
        for (int i = 0; i < ids.length; i++)
            type(s, ids[i], values[i]);
        s.findViewById(R.id.btn_ok).performClick();
        // The activity finishes only after the server's answer, so this waits rather than
        // asserting at once.
        waitFor(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(app.getString(R.string.signup_is_success), ShadowToast.getTextOfLatestToast());
        assertTrue(S.getPref(S.PREF_LOGIN, false));
        assertEquals("Sara Ahmadi", S.getPref(S.NAME, ""));
        // The typed password must not be kept as any preference value.
        assertFalse(Prefs.getAll().containsValue("pw123"));
        // Asks the server directly with the stored token, proving the token belongs to the new
        // account.
        assertEquals("Sara Ahmadi", post("{\"action\":\"CheckLogin\",\"token\":\"" + S.getPref(S.LOGIN_TOKEN, "") + "\"}")
                .getAsJsonObject("userinfo").get("fullname").getAsString());
    }

    @Test
    public void signUpFieldChecks() {
        SignupActivity s = signup(true);
        int[] ids = {R.id.et_username, R.id.et_fname, R.id.et_lname, R.id.et_email, R.id.et_password, R.id.et_password_confirm, R.id.et_password_confirm};
        int[] toasts = {R.string.please_enter_username, R.string.please_enter_name, R.string.please_enter_family, R.string.please_enter_email,
                R.string.please_enter_password, R.string.please_enter_password, R.string.please_enter_same_password};
        // Each round clicks OK with field i still empty and expects its toast and focus, then
        // fills it with pw plus i. Confirm appears twice: at i 5 it is empty, at i 6 it holds pw5
        // against the password's pw4, so the mismatch toast fires; mobile is never filled.
        for (int i = 0; i < ids.length; i++) {
            s.findViewById(R.id.btn_ok).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(s.findViewById(ids[i]).isFocused());
            type(s, ids[i], "pw" + i);
        }
        // No round got past the checks, so the form never finished.
        assertFalse(s.isFinishing());
    }

    @Test
    public void signUpAndLogInWithoutServerEndTheWait() throws Exception {
        // With the server down, both the sign-up and log-in branches must close the progress
        // dialog and show the error toast.
        server.stop();
        for (boolean isSignup : new boolean[]{true, false}) {
            final SignupActivity s = signup(isSignup);
            for (int id : new int[]{R.id.et_username, R.id.et_fname, R.id.et_lname, R.id.et_email, R.id.et_password, R.id.et_password_confirm})
                type(s, id, "x");
            s.findViewById(R.id.btn_ok).performClick();
            waitFor(() -> !s.progress.isShowing());
            assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logInFillsPurchases() throws Exception {
        // Makes a server-side purchase for buyer, then wipes the local login and purchase store,
        // so the purchase can only come back through log-in.
        buyFromWallet(logIn("buyer"), "201");
        S.clearLogedIn();

        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mc.get();
        // The login button starts SignupActivity; the intent is kept to hand the result back to
        // main later.
        main.findViewById(R.id.btn_login).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        // Paused, so main resumes after the log-in, as it would when coming back from the started
        // screen.
        mc.pause();
        final SignupActivity s = Robolectric.buildActivity(SignupActivity.class, i).setup().get();
        type(s, R.id.et_username, "buyer");
        type(s, R.id.et_password, "wrong");
        s.findViewById(R.id.btn_ok).performClick();
        // A wrong password answers with incorrect_username and leaves the user logged out with the
        // form open.
        waitFor(() -> app.getString(R.string.incorrect_username).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing() || S.getPref(S.PREF_LOGIN, false));

        type(s, R.id.et_password, "secret");
        s.findViewById(R.id.btn_ok).performClick();
        waitFor(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Hands RESULT_OK back to main before resuming it, in the order Android uses when
        // returning.
        shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
        mc.resume();
        // Waits for the purchase store to be filled from the server after the return.
        waitFor(() -> S.p.getAll().size() == 1);
        ObjectPurchased p = S.p.getAll().get(0);
        assertEquals("گیفت کارت ۲ دلاری اپل", p.item);
        // Price is stored as raw digits, without separators.
        assertEquals("125000", p.price);
        assertEquals("Ali Rezaei", ((TextView) main.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void forgottenPasswordAndUsername() throws Exception {
        logIn("lost");
        SignupActivity s = signup(false);
        s.findViewById(R.id.tv_forget_pass).performClick();
        // The first dialog's positive button opens the email form; clicking positive again with
        // the field empty shows please_enter_email and re-shows the form.
        MaterialDialog d = send(latest(), DialogAction.POSITIVE);
        d = send(d, DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et)).setText("lost@mail.example");
        assertTrue(send(d, DialogAction.POSITIVE).getContentView().getText().toString().contains("lost@mail.example"));

        s.findViewById(R.id.tv_forget_pass).performClick();
        // NEUTRAL takes the username-and-mobile route; an empty submit needs both fields.
        d = send(send(latest(), DialogAction.NEUTRAL), DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.please_fill_two_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et)).setText("lost");
        ((EditText) d.findViewById(R.id.et2)).setText("09120000000");
        assertTrue(send(d, DialogAction.POSITIVE).getContentView().getText().toString().startsWith("رمز عبور جدید به 09120000000"));

        s.findViewById(R.id.tv_forget_username).performClick();
        d = send(latest(), DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.please_enter_mobile), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et2)).setText("09120000000");
        assertTrue(send(d, DialogAction.POSITIVE).getContentView().getText().toString().startsWith("نام کاربری به شماره 09120000000"));
    }

    @Test
    public void accountAndChangePassword() throws Exception {
        logIn("acct");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the page shows the account's name before using the menu.
        waitFor(() -> ((TextView) main.findViewById(R.id.txt_name)).getText().toString().equals("Ali Rezaei"));
        main.findViewById(R.id.menu_profile).performClick();
        waitFor(() -> latest() != null);
        MaterialDialog info = latest();
        assertEquals("acct", ((TextView) info.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("acct@mail.example", ((TextView) info.findViewById(R.id.tv_email)).getText().toString());
        // The wallet is shown grouped with separators.
        assertEquals("200,000", ((TextView) info.findViewById(R.id.tv_wallet)).getText().toString());

        info.getActionButton(DialogAction.NEUTRAL).performClick();
        // Runs pending main-looper work so the change-password AlertDialog is shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Rows are old, new and confirm; the first three fail local checks in order (empty old,
        // two-letter new, mismatch), and the fourth reaches the server with a wrong old password.
        String[][] steps = {{"", "", ""}, {"x", "ab", "ab"}, {"x", "abc", "abd"}, {"wrong", "abc", "abc"}};
        int[] toasts = {R.string.t_err_pass_enter_pre_pass, R.string.t_ett_pass_min_length, R.string.t_err_pass_not_same};
        for (int i = 0; i < steps.length; i++) {
            changePassword(d, steps[i]);
            if (i < toasts.length)
                assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // The server's reply for step four arrives as this toast; the dialog must stay open after
        // it.
        waitFor(() -> "رمز عبور فعلی اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());

        changePassword(d, new String[]{"secret", "newpw", "newpw"});
        waitFor(() -> app.getString(R.string.t_pass_changed_login_again).equals(ShadowToast.getTextOfLatestToast()));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra(S.ISSIGNUP, true));
        // Checks on the server that only the new password now works.
        assertEquals("failed", serverLogin("acct", "secret"));
        assertEquals("success", serverLogin("acct", "newpw"));
    }

    @Test
    public void profileWithoutServerSaysSo() throws Exception {
        logIn("off");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((TextView) main.findViewById(R.id.txt_name)).getText().toString().equals("Ali Rezaei"));
        // Stopped after the main page has loaded, so only the profile request meets the dead
        // server.
        stopServer();
        main.findViewById(R.id.menu_profile).performClick();
        waitFor(() -> app.getString(R.string.connection_timeout).equals(ShadowToast.getTextOfLatestToast()));
    }

    private SignupActivity signup(boolean isSignup) {
        return Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class).putExtra(S.ISSIGNUP, isSignup)).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void changePassword(AlertDialog d, String[] texts) {
        int[] ids = {R.id.et_pass_old, R.id.et_pass_new, R.id.et_pass_new_confirm};
        for (int i = 0; i < 3; i++)
            ((EditText) d.findViewById(ids[i])).setText(texts[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static MaterialDialog latest() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not a MaterialDialog, such as an AlertDialog, so waits
        // keep polling.
        return d instanceof MaterialDialog ? (MaterialDialog) d : null;
    }

    /** Clicks the dialog's button and returns the next MaterialDialog shown (a re-shown form or the server's message). */
    private static MaterialDialog send(final MaterialDialog d, DialogAction button) throws Exception {
        d.getActionButton(button).performClick();
        // Waits for a dialog other than d, since d itself stays the latest until the next one
        // appears.
        waitFor(() -> latest() != null && latest() != d);
        return latest();
    }

    private static String serverLogin(String user, String password) throws Exception {
        // Logs in through two raw requests, a token then Login, and returns the status; values go
        // into the JSON unescaped, so they must hold no quotes.
        String token = post("{\"action\":\"RequestToken\"}").get("token").getAsString();
        return post("{\"action\":\"Login\",\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"token\":\"" + token + "\"}")
                .get("status").getAsString();
    }
}
