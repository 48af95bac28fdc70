/*
 * Robolectric tests of WebViewActivity. Given "url" and "title" extras, it must load the URL, show
 * the title in the toolbar in Lato Bold, and close with a toast when no url is given. Back must
 * step through web history while the toolbar arrow leaves.
 */
package com.dorletia;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTest {

    private WebViewActivity open() {
        Intent intent = new Intent().putExtra("url", "http://shopcorner.example/save10").putExtra("title", "Shop Corner");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Running the main looper's queued work lets the page load and toolbar setup finish before
        // the assertions.
        shadowOf(page.getMainLooper()).idle();
        return page;
    }

    @Test
    public void showsTheUrlUnderItsTitleInLato() {
        WebViewActivity page = open();
        Toolbar bar = (Toolbar) page.findViewById(R.id.action_bar);
        assertEquals("Shop Corner", bar.getTitle().toString());
        assertEquals("http://shopcorner.example/save10", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        TextView title = null;
        // Keeps the toolbar's last TextView child, taken as its title view.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                title = (TextView) bar.getChildAt(i);
            }
        }
        assertEquals("Lato-Bold.ttf", ImagesAndFontsTest.fontFile(title.getTypeface()));
    }

    @Test
    public void withoutUrlItCloses() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        assertTrue(page.isFinishing());
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesThroughHistoryButTheArrowLeaves() {
        WebViewActivity page = open();
        WebView web = (WebView) page.findViewById(R.id.webview);
        // With the shadow reporting history, back is expected to call goBack once and leave the
        // activity open.
        shadowOf(web).setCanGoBack(true);
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        StoreActivityTest.navigationButton(page).performClick();
        assertTrue(page.isFinishing());
    }
}
