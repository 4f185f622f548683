/*
 * Checks the FAQ tab that MainActivity hosts as an FAQActivity fragment: once its questions load,
 * the expandable list shows four groups with their answers and the first group open. The second
 * test recreates MainActivity while the tab is loading and checks that the old fragment's progress
 * dialog is closed and its list stays hidden while the new fragment's list appears. The faq helper
 * picks the FAQActivity out of the activity's fragments.
 */
package com.fendelin.giftgift;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FaqTest extends AppTestBase {

    @Test
    public void faqTabListsQuestionsThatOpenToTheirAnswers() throws Exception {
        final FAQActivity f = faq(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitFor(() -> f.ex.getVisibility() == View.VISIBLE);
        ExpandableListAdapter ad = f.ex.getExpandableListAdapter();
        assertEquals(4, ad.getGroupCount());
        assertEquals("کد خریداری شده کی تحویل می‌شود؟", ((TextView) ad.getGroupView(0, true, null, f.ex)).getText().toString());
        assertEquals("بلافاصله پس از پرداخت، کد در صفحه نتیجه و در لیست خریدها نمایش داده می‌شود.", ((TextView) ad.getChildView(0, 0, true, null, f.ex)).getText().toString());
        assertEquals("با شماره‌های پشتیبانی در صفحه اصلی تماس بگیرید.", ((TextView) ad.getChildView(3, 0, true, null, f.ex)).getText().toString());
        assertTrue(f.ex.isGroupExpanded(0));
    }

    @Test
    public void rotatingWhileLoadingLeavesTheOldTabAlone() throws Exception {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class);
        FAQActivity old;
        // Creation, recreation and the dialog check all run while this thread holds the server
        // object's monitor; the new tab's load is awaited only after the block releases it.
        synchronized (server) {
            old = faq(mc.setup().get());
            mc.recreate();
            assertFalse(old.pDialog.isShowing());
        }
        final FAQActivity f = faq(mc.get());
        waitFor(() -> f.ex.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, old.ex.getVisibility());
    }

    /**
     * Returns the last FAQActivity among the fragments, or null when there is none.
     */
    private static FAQActivity faq(MainActivity m) {
        FAQActivity faq = null;
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f instanceof FAQActivity)
                faq = (FAQActivity) f;
        return faq;
    }
}
