/*
 * Tests buying catalogue products. ItemActivity lists a category from the server and starts
 * PurchaseActivity for an in-stock product; that screen takes custom fields, a quantity and a
 * payment choice, sends the order and opens the payment page. After payment, ResultActivity stores
 * the purchase in S.p and shows it. The helpers chain in that order: category, purchase (or open,
 * which first stores the gateway list), quantity, buy and pay. Other tests cover wallet limits,
 * the buy button during an order, fetching the gateway list when none is stored, a failed fetch
 * and a result of an unexpected shape.
 */
package com.fendelin.giftgift;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendelin.giftgift.classes.ObjectPurchased;
import com.fendelin.giftgift.classes.S;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTestBase {

    /**
     * Opens a category by key and waits until its product grid has an adapter.
     */
    private ItemActivity category(String key) throws Exception {
        final ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent(app, ItemActivity.class)
                .putExtra("key", key).putExtra("desc", "").putExtra("title", key)).setup().get();
        waitFor(() -> a.mGridView.getAdapter() != null);
        return a;
    }

    private PurchaseActivity open(String key, int pos) throws Exception {
        // Storing the server's gateway JSON first spares the purchase screen its own fetch.
        S.setPref("PaymentList", server.data.get("gateways").toString());
        return purchase(key, pos);
    }

    private PurchaseActivity purchase(String key, int pos) throws Exception {
        ItemActivity items = category(key);
        // Clicking a grid position starts PurchaseActivity; the started intent is taken from the
        // shadow and used to build that screen.
        items.mGridView.performItemClick(null, pos, pos);
        return Robolectric.buildActivity(PurchaseActivity.class, shadowOf(items).getNextStartedActivity()).setup().get();
    }

    /**
     * Quantity q is spinner position q - 1; idling delivers the selection so the price updates.
     */
    private void quantity(PurchaseActivity p, int q) {
        p.sp_number.setSelection(q - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps buy and confirms, then waits until an activity has started or a dialog other than the
     * confirmation is latest, which is how a refused order shows; returns the started intent or
     * null.
     */
    private Intent buy(final PurchaseActivity p) throws Exception {
        p.btn_buy.performClick();
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != confirm);
        return shadowOf(p).getNextStartedActivity();
    }

    /** Taps buy and confirms, then runs the main thread only until the order's task has started. */
    private void startOrder(PurchaseActivity p, Callable<Object> task) throws Exception {
        p.btn_buy.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs one main-thread task at a time, so the loop stops as soon as the task field is set
        // and before the order's result is delivered.
        while (task.call() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Completes the payment page and opens the ResultActivity it starts.
     */
    private ResultActivity pay(Intent web) throws Exception {
        WebViewActivity w = payPage(web);
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(w).getNextStartedActivity()).setup().get();
    }

    @Test
    public void categoryListsProductsAndOpensPurchase() throws Exception {
        ItemActivity items = category("iTunes");
        // The iTunes category has two products; the second is out of stock.
        assertEquals(2, items.mGridView.getAdapter().getCount());
        View row = items.mGridView.getAdapter().getView(0, null, items.mGridView);
        assertEquals("گیفت کارت ۲ دلاری اپل", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("125,000 تومان", ((TextView) row.findViewById(R.id.txt_price)).getText().toString());
        View out = items.mGridView.getAdapter().getView(1, null, items.mGridView);
        // Reusing the out-of-stock row's view for the in-stock product must reset its button text
        // to buy.
        assertEquals(app.getString(R.string.buy), ((TextView) items.mGridView.getAdapter().getView(0, out, items.mGridView).findViewById(R.id.btn_product)).getText().toString());
        items.mGridView.performItemClick(null, 1, 1);
        // Tapping an out-of-stock product only toasts and starts nothing.
        assertEquals(app.getString(R.string.product_out_of_stock), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(items).getNextStartedActivity());
        items.mGridView.performItemClick(null, 0, 0);
        Intent i = shadowOf(items).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), i.getComponent().getClassName());
        // Prices travel as strings: product 201 costs 125000.
        assertEquals("201", i.getStringExtra("id"));
        assertEquals("125000", i.getStringExtra("price"));
        assertEquals("گیفت کارت ۲ دلاری اپل", i.getStringExtra("title"));
        assertEquals("کد ۲ دلاری حساب آمریکا", i.getStringExtra("desc"));
        assertEquals("", i.getStringExtra("custom"));
        assertEquals("iTunes", i.getStringExtra("type"));
    }

    @Test
    public void buyProductWithCustomFieldsFromWallet() throws Exception {
        logIn("sara");
        PurchaseActivity p = open("GameTopUp", 0);
        ((Spinner) p.li.findViewWithTag("os")).setSelection(1);
        ((EditText) p.li.findViewWithTag("account")).setText("player42");
        // Custom fields are found by tag in li; three packs read 135,000, that is 45,000 each.
        quantity(p, 3);
        assertTrue(p.txt_price.getText().toString().contains("135,000"));
        p.li.findViewWithTag("wallet").performClick();
        Intent web = buy(p);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        pay(web);
        // Payment stores exactly one row whose item is the title with the quantity, whose price is
        // the total and whose text holds the chosen field values.
        List<ObjectPurchased> rows = S.p.getAll();
        assertEquals(1, rows.size());
        assertEquals("بسته ۸۰ الماس × 3", rows.get(0).item);
        assertEquals("135000", rows.get(0).price);
        assertTrue(rows.get(0).text.contains("سیستم عامل: ios") && rows.get(0).text.contains("player42"));
        assertTrue(dialogText().contains("بسته ۸۰ الماس × 3"));
    }

    @Test
    public void quantityPricesAndWalletShortfall() throws Exception {
        logIn("reza");
        PurchaseActivity p = open("iTunes", 0);
        // At 125,000 a card, five give 625,000 and two give 250,000.
        quantity(p, 5);
        assertTrue(p.txt_price.getText().toString().contains("625,000"));
        quantity(p, 2);
        assertTrue(p.txt_price.getText().toString().contains("250,000"));
        CheckBox wallet = (CheckBox) p.li.findViewWithTag("wallet");
        // At 250,000 the wallet box is refused with a dialog, and confirming it leaves the box
        // unchecked; at one card it checks and hides the gateway frame.
        wallet.performClick();
        assertEquals(app.getString(R.string.stock_not_enought), dialogText());
        confirm();
        assertFalse(wallet.isChecked());
        quantity(p, 1);
        wallet.performClick();
        assertEquals(View.GONE, p.frm_pay.getVisibility());
        // Raising the quantity after checking the wallet reaches the server, which refuses the
        // order: no activity starts, a dialog carries the refusal and nothing is stored.
        quantity(p, 5);
        assertNull(buy(p));
        assertEquals("موجودی کیف پول کافی نیست", dialogText());
        assertTrue(S.p.getAll().isEmpty());
    }

    @Test
    public void buyGameCoinsFromWallet() throws Exception {
        logIn("nima");
        PurchaseActivity p = open("coin_game", 0);
        // The coin product's price field is the string 20000.
        assertEquals("20000", p.price);
        p.li.findViewWithTag("wallet").performClick();
        Intent web = buy(p);
        assertEquals("coin", web.getStringExtra("type"));
        pay(web);
        // After paying, the stored coin count is 70 and the purchase row keeps the 20000 price.
        assertEquals(70, S.getPref(S.COIN, 0));
        assertEquals("20000", S.p.getAll().get(0).price);
        assertTrue(dialogText().contains(app.getString(R.string.buy_game_coin)));
    }

    @Test
    public void buyStaysDisabledWhileTheOrderRuns() throws Exception {
        logIn("tara");
        PurchaseActivity p = open("iTunes", 0);
        // The button is read right after the order's task field is set, so while that task is
        // still running.
        startOrder(p, () -> p.sendDataToServer);
        assertFalse(p.btn_buy.isEnabled());
        PurchaseActivity c = open("coin_game", 0);
        startOrder(c, () -> c.sendCoinDataToServer);
        assertFalse(c.btn_buy.isEnabled());
    }

    @Test
    public void emptyStoredGatewayListIsFetchedAndShown() throws Exception {
        logIn("mina");
        S.setPref("PaymentList", new String(""));
        PurchaseActivity p = purchase("iTunes", 0);
        // With an empty stored list the screen fetches gateways itself, so sp_pay may still be
        // null; the wait checks that before comparing its count with the server's list.
        waitFor(() -> p.sp_pay != null && p.sp_pay.getCount() == server.data.getAsJsonArray("gateways").size());
        assertEquals(WebViewActivity.class.getName(), buy(p).getComponent().getClassName());
    }

    @Test
    public void failedGatewayFetchIsNotRepeated() throws Exception {
        logIn("kian");
        S.setPref("PaymentList", "");
        ItemActivity items = category("iTunes");
        items.mGridView.performItemClick(null, 0, 0);
        // Stopping the server before the screen opens makes its gateway fetch fail.
        server.stop();
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(items).getNextStartedActivity()).setup();
        // Counts log lines tagged Event that end with getPaymentGateways, one for each fetch
        // started.
        Callable<Long> fetches = () -> ShadowLog.getLogsForTag("Event").stream().filter(l -> l.msg.endsWith("getPaymentGateways")).count();
        waitFor(() -> fetches.call() > 0);
        // About half a second more of main-looper runs gives any retry time to appear, and the
        // count must stay at one.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1L, (long) fetches.call());
    }

    @Test
    public void purchaseResultOfAnotherShapeShowsError() {
        // The result here is an array where the screen expects an object, so it shows the generic
        // error toast.
        Robolectric.buildActivity(ResultActivity.class, new Intent(app, ResultActivity.class)
                .putExtra("json", "{\"status\":\"success\",\"result\":[]}").putExtra("status", true)).setup();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error)));
    }
}
