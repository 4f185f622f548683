/*
 * Drives AppActivity, the screen for buying by an entered dollar amount, against the shop server
 * the base class starts for each test. Each test logs a user in on the server, opens the activity
 * with the gateway list already stored in preferences, gets a price quote through the update
 * button, then changes the count, the wallet checkbox and the amount. It then checks the computed
 * total, the toasts, the dialogs and any started payment page. The helpers must run in order, open
 * before quote and quote before count or purchase, because the purchase button refuses an amount
 * that has not been quoted.
 */
package com.fendelin.giftgift;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.S;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppActivityTest extends AppTestBase {

    /**
     * Stores the server's gateway JSON so the activity need not fetch it, and zeroes REFPOINT so
     * the wait below passes only once the started activity has itself written 200000 there.
     */
    private AppActivity open() throws Exception {
        S.setPref("PaymentList", server.data.get("gateways").toString());
        S.setPref(S.REFPOINT, 0);
        AppActivity a = Robolectric.buildActivity(AppActivity.class, new Intent(app, AppActivity.class).putExtra("title", "خرید اپلیکیشن")).setup().get();
        waitFor(() -> S.getPref(S.REFPOINT, 0) == 200000);
        return a;
    }

    /**
     * Types an amount, taps update, then runs the main looper until changedPrice clears; callers
     * read the quote from the latest dialog or from tvCalculated afterwards.
     */
    private void quote(final AppActivity a, String amount) throws Exception {
        a.etPrice.setText(amount);
        a.btnPrice.performClick();
        waitFor(() -> !a.changedPrice);
    }

    /**
     * Count n is spinner position n - 1, so count(a, 1) selects the first entry; idling delivers
     * the selection callback that recomputes the total.
     */
    private void count(AppActivity a, int n) {
        a.spCount.setSelection(n - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyByAmountFromWallet() throws Exception {
        String login = logIn("ali");
        final AppActivity a = open();
        quote(a, "1");
        // Quoting 1 yields a unit price of 63,000, shown in the amount dialog.
        assertEquals(app.getString(R.string.amount) + " 63,000", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        count(a, 3);
        // Three units give 3 × 63,000 = 189,000.
        assertEquals("189,000 تومان", a.tvCalculated.getText().toString());
        a.cbPay.performClick();
        // Paying from the wallet hides the gateway chooser.
        assertEquals(View.GONE, a.li_pay.getVisibility());
        a.etDesc.setText("Minecraft");
        a.btnPur.performClick();
        // The order request finishes off the main thread, so the test polls until the payment
        // page's intent appears.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Following the server's redirect for the intent's token completes the wallet payment.
        assertTrue(paymentRedirect(S.url() + "&m=payment&token=" + web.getStringExtra("token")).contains("GiftGift-Result,"));
        assertEquals(110000, post("{\"action\":\"CheckLogin\",\"token\":\"" + login + "\"}").getAsJsonObject("userinfo").get("wallet").getAsInt());
    }

    @Test
    public void staleQuoteAndWalletShortfall() throws Exception {
        logIn("hadi");
        final AppActivity a = open();
        quote(a, "1");
        // The wallet box is checked at count 1; count 4 (4 × 63,000 = 252,000) exceeds the wallet,
        // which unchecks it, shows the chooser again and toasts.
        a.cbPay.performClick();
        count(a, 4);
        assertEquals("252,000 تومان", a.tvCalculated.getText().toString());
        assertFalse(a.cbPay.isChecked());
        assertEquals(View.VISIBLE, a.li_pay.getVisibility());
        assertEquals(app.getString(R.string.wallet_not_enough), ShadowToast.getTextOfLatestToast());
        // Re-checking at the larger total is refused with a dialog, and confirming it leaves the
        // box unchecked.
        a.cbPay.performClick();
        assertEquals(app.getString(R.string.stock_not_enought), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertFalse(a.cbPay.isChecked());

        count(a, 1);
        a.cbPay.performClick();
        assertTrue(a.cbPay.isChecked());
        // A lone dot is rejected as an amount.
        a.etPrice.setText(".");
        a.btnPrice.performClick();
        assertEquals(app.getString(R.string.please_fill_dollar), ShadowToast.getTextOfLatestToast());
        // Changing the amount without tapping update leaves the quote stale, so purchase is
        // refused and no activity starts.
        a.etPrice.setText("4");
        a.etDesc.setText("Minecraft");
        a.btnPur.performClick();
        assertEquals(app.getString(R.string.please_touch_update_button), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Quoting 4 at count 1 gives 4 × 63,000 = 252,000, again more than the wallet, so the box
        // unchecks once more.
        quote(a, "4");
        assertEquals("252,000 تومان", a.tvCalculated.getText().toString());
        assertFalse(a.cbPay.isChecked());
        assertEquals(View.VISIBLE, a.li_pay.getVisibility());
        assertEquals(app.getString(R.string.wallet_not_enough), ShadowToast.getTextOfLatestToast());
        // A zero amount is answered by an error toast that arrives after the request, so the test
        // waits for its text.
        a.etPrice.setText("0");
        a.btnPrice.performClick();
        waitFor(() -> "مبلغ را درست وارد کنید".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected quote still counts as stale for purchase.
        a.btnPur.performClick();
        assertEquals(app.getString(R.string.please_touch_update_button), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gatewayErrorIsFetchedAgain() throws Exception {
        logIn("mina");
        // An empty stored list makes the activity fetch gateways, and the server is set to answer
        // that fetch with a failed status.
        S.setPref("PaymentList", "");
        JsonElement gateways = server.data.get("gateways");
        server.data.add("gateways", JsonParser.parseString("{\"status\":\"failed\",\"message\":\"خطا\"}"));
        Intent i = new Intent(app, AppActivity.class).putExtra("title", "");
        final ViewGroup first = Robolectric.buildActivity(AppActivity.class, i).setup().get().findViewById(android.R.id.content);
        waitFor(() -> first.getChildCount() == 1);
        // With the real list restored, a second activity fetches again rather than keeping the
        // failure, and its chooser ends up with two entries.
        server.data.add("gateways", gateways);
        final AppActivity a = Robolectric.buildActivity(AppActivity.class, i).setup().get();
        waitFor(() -> a.sp_pay.getCount() == 2);
    }
}
