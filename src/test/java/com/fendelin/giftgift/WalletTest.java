/*
 * Tests for charging the wallet in WalletActivity through the bank payment page. open stores the
 * gateway list and a zero balance, then waits for the screen's balance line. charge types an
 * amount, accepts the MaterialDialog, waits for the request's progress dialog to close and returns
 * whatever activity was started. server.bank decides whether the bank reports the payment as made,
 * and payPage from the base class runs the returned page.
 */
package com.fendelin.giftgift;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendelin.giftgift.classes.S;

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

public class WalletTest extends AppTestBase {

    private WalletActivity open() throws Exception {
        S.setPref("PaymentList", server.data.get("gateways").toString());
        // REFPOINT is set to 0 so the 200,000 awaited below can only come from the server's
        // answer.
        S.setPref(S.REFPOINT, 0);
        final WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> w.tv.getText().toString().equals(app.getString(R.string.your_wallet_amount) + " 200,000 تومان"));
        return w;
    }

    /** Types the amount, confirms, and returns the started payment page or null once the failure dialog shows. */
    private Intent charge(final WalletActivity w, String amount) throws Exception {
        w.et.setText(amount);
        w.btnOk.performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog text is charge_wallet_desc formatted with the field's text at that moment, so
        // it must repeat the amount as the field shows it.
        assertEquals(String.format(app.getString(R.string.charge_wallet_desc), w.et.getText()), d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Polls until the progress dialog closes; getNextStartedActivity then gives null when the
        // amount was refused and no page was opened.
        waitFor(() -> !w.pDialog.isShowing());
        return shadowOf(w).getNextStartedActivity();
    }

    @Test
    public void chargeWalletThroughBank() throws Exception {
        logIn("leila");
        // A bank answering true for any request reports the payment as made.
        server.bank = o -> true;
        WalletActivity w = open();
        Intent web = charge(w, "1250000");
        assertEquals("wallet", web.getStringExtra("type"));
        WebViewActivity p = payPage(web);
        // The field shows the typed 1250000 with thousands separators.
        assertEquals("1,250,000", w.et.getText().toString());
        Robolectric.buildActivity(ResultActivity.class, shadowOf(p).getNextStartedActivity()).setup();
        // Balance after the result screen: the 200,000 already held plus the 1,250,000 charged
        // gives 1,450,000.
        assertEquals(1450000, S.getPref(S.REFPOINT, 0));
        assertEquals("1250000", S.p.getAll().get(0).price);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1,250,000"));
    }

    @Test
    public void bankUnpaidByDefaultAndFailedCharge() throws Exception {
        logIn("omid");
        WalletActivity w = open();
        // An amount of 0 is refused before any page opens, and an error dialog says so.
        assertEquals(null, charge(w, "0"));
        assertEquals("مبلغ را درست وارد کنید", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent web = charge(w, "50000");
        WebViewActivity p = payPage(web);
        assertEquals("پرداخت انجام نشد", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        // The page's handler callback must be removed both when the page finishes itself and when
        // it is destroyed, so nothing runs afterwards.
        assertFalse(p.handler.hasCallbacks(p.runnable));
        WebViewActivity closed = Robolectric.buildActivity(WebViewActivity.class, web).setup().destroy().get();
        assertFalse(closed.handler.hasCallbacks(closed.runnable));
        assertEquals(null, shadowOf(p).getNextStartedActivity());
        // An unpaid charge leaves the balance at 200,000.
        assertEquals(200000, S.getPref(S.REFPOINT, 0));
    }

    @Test
    public void storedGatewayListThatIsNoListIsFetchedAgain() throws Exception {
        logIn("dara");
        // A stored PaymentList that is a JSON object rather than an array must lead to a fresh
        // fetch, until the spinner has one entry per server gateway.
        S.setPref("PaymentList", "{\"status\":\"failed\"}");
        Robolectric.buildActivity(WalletActivity.class).setup();
        final WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> w.sp_pay.getCount() == server.data.getAsJsonArray("gateways").size());
    }

    @Test
    public void closingDuringAChargeDismissesItsDialog() throws Exception {
        logIn("sima");
        S.setPref("PaymentList", server.data.get("gateways").toString());
        ActivityController<WalletActivity> c = Robolectric.buildActivity(WalletActivity.class).setup();
        // The charge is started and the screen destroyed while the test holds the server object's
        // lock, which the test uses to close the screen in the middle of a charge.
        synchronized (server) {
            c.get().et.setText("50000");
            c.get().btnOk.performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            assertFalse(c.destroy().get().pDialog.isShowing());
        }
    }
}
