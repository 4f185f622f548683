/*
 * Tests that WebViewActivity loads the page its intent asks for: a slider link as given, a fixed
 * support page for type support, and whatever is typed into its address bar. open builds the
 * activity from a type extra plus one more extra. wv returns the web view, whose shadow records
 * the last loaded url.
 */
package com.fendelin.giftgift;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.fendelin.giftgift.classes.S;

import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTest extends AppTestBase {

    private WebViewActivity open(String type, String key, String value) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("type", type).putExtra(key, value)).setup().get();
    }

    private static WebView wv(WebViewActivity a) {
        return a.findViewById(R.id.wv);
    }

    @Test
    public void sliderFixedPageAndAddressBarLoadTheirPages() {
        // The link is built from S.url() by replacing its api.php? part with page/offer.
        String link = S.url().replace("api.php?", "page/offer"), typed = "https://www.rewardsite.example/offer";
        WebViewActivity a = open("slider", "link", link);
        assertEquals(link, shadowOf(wv(a)).getLastLoadedUrl());
        assertEquals("http://www.rewardsite.example/support/", shadowOf(wv(open("support", "link", null))).getLastLoadedUrl());

        // typed key by key, as a keyboard does
        EditText et = a.findViewById(R.id.et);
        // Each character is inserted at the cursor; the loaded url must still equal the typed text
        // exactly.
        for (char c : typed.toCharArray())
            et.getText().insert(et.getSelectionEnd(), String.valueOf(c));
        a.findViewById(R.id.btn).performClick();
        assertEquals(typed, shadowOf(wv(a)).getLastLoadedUrl());
        // A url that carries another url in its query must load unchanged.
        et.setText(typed + "?back=" + typed);
        a.findViewById(R.id.btn).performClick();
        assertEquals(typed + "?back=" + typed, shadowOf(wv(a)).getLastLoadedUrl());
    }
}
