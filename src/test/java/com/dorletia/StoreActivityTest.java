/*
 * Robolectric tests of StoreActivity, the store screen, driven through intents carrying "store"
 * and "domain" extras. start() builds the activity, then waits until either its pager shows or the
 * activity finishes. page() and row() then reach the coupon and in-store pages and their bound
 * rows, and useChild() opens an entry and clicks its child row. The tests check the title, the
 * tabs and their strip, folding and unfolding of child rows, and clipboard and toast output. They
 * also check the intents started for links and the analytics events queued through AppTest's
 * helpers. navigationButton is shared with WebViewActivityTest.
 */
package com.dorletia;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreActivityTest extends AppTest {

    /**
     * Returns the first ImageButton child of the action-bar Toolbar, which is its navigation
     * arrow; it throws AssertionError when there is none, so a test fails with a clear message
     * rather than on null.
     */
    static View navigationButton(Activity activity) {
        Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Starts the store screen and waits until its store has loaded or it has closed. */
    static StoreActivity start(Intent intent) throws Exception {
        // setup() takes the activity through creation and resume, but the pager shows only once
        // the store has loaded. The wait therefore also ends when the activity finishes, the
        // outcome for an unknown store, and settle() then lets pending UI work run.
        final StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        waitFor(() -> store.isFinishing() || store.findViewById(R.id.view_pager).getVisibility() == View.VISIBLE);
        settle();
        return store;
    }

    private StoreActivity open(String name, String domain) throws Exception {
        return start(new Intent().putExtra("store", name).putExtra("domain", domain));
    }

    private RecyclerView page(StoreActivity store, int index) {
        ViewPager pager = (ViewPager) store.findViewById(R.id.view_pager);
        // Each pager child is one page with its own page_list: index 0 holds coupons and index 1
        // the in-store offers, as the tests below use them.
        return (RecyclerView) pager.getChildAt(index).findViewById(R.id.page_list);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the list is
        // scrolled and settled first.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(StoreActivity store) {
        return ((Toolbar) store.findViewById(R.id.action_bar)).getTitle().toString();
    }

    @Test
    public void showsTheStoresCouponsAndOffers() throws Exception {
        StoreActivity store = open("Shop Corner!", "shopcorner.example");
        assertEquals("Shop Corner!", title(store));
        // The second tab is expected to be enabled for this store, which has one in-store offer.
        assertTrue(store.findViewById(R.id.tab2).isEnabled());

        RecyclerView coupons = page(store, 0);
        // Four coupon-page rows; in each row text 0 is the description, text 1 the kind, and text
        // 2 the expiry line. Row 2 is an expired coupon and row 3 a deal.
        assertEquals(4, coupons.getAdapter().getItemCount());
        assertEquals("10% off your whole order", texts(coupons.getChildAt(0)).get(0));
        assertEquals("Online Coupon.", texts(coupons.getChildAt(0)).get(1));
        assertEquals("Expires 12/31/2030.", texts(coupons.getChildAt(0)).get(2));
        assertEquals("Expired.", texts(coupons.getChildAt(2)).get(2));
        assertEquals("Online Deal.", texts(coupons.getChildAt(3)).get(1));
        assertEquals(1, page(store, 1).getAdapter().getItemCount());

        // Tab clicks move the pager to the matching page.
        store.findViewById(R.id.tab2).performClick();
        assertEquals(1, ((ViewPager) store.findViewById(R.id.view_pager)).getCurrentItem());
        store.findViewById(R.id.tab1).performClick();
        assertEquals(0, ((ViewPager) store.findViewById(R.id.view_pager)).getCurrentItem());

        // The strip follows the pager's scroll
        View strip = store.findViewById(R.id.tab_strip);
        // The strip's translation is (position + offset) × its width: (0, 0.5) gives half a width,
        // and (1, 0) gives a full width.
        store.onPageScrolled(0, 0.5f, 0);
        assertEquals(strip.getWidth() / 2f, strip.getTranslationX(), 0.5);
        store.onPageScrolled(1, 0, 0);
        assertEquals(strip.getWidth(), strip.getTranslationX(), 0.5);
    }

    @Test
    public void emptyPageShowsItsMessage() throws Exception {
        // This store has no in-store offers, so that page hides its list and shows the message
        // instead.
        StoreActivity store = open("Green Market", "greenmarket.example");
        View offers = ((ViewPager) store.findViewById(R.id.view_pager)).getChildAt(1);
        assertEquals(View.GONE, offers.findViewById(R.id.page_list).getVisibility());
        assertEquals(store.getString(R.string.no_in_store_codes),
                ((TextView) offers.findViewById(R.id.empty_message)).getText().toString());
    }

    @Test
    public void titleFallsBackToSiteNameThenDomain() throws Exception {
        // Without a name extra, the title comes from the store's site name. For cafeluna.example
        // the domain itself is expected, with its first letter upper-cased.
        assertEquals("Green Market", title(open(null, "greenmarket.example")));
        assertEquals("Cafeluna.example", title(open(null, "cafeluna.example")));
    }

    @Test
    public void missingOrUnknownStoreCloses() throws Exception {
        // With no domain, the activity is expected to be finishing as soon as setup() returns, so
        // no wait is needed.
        StoreActivity noDomain = Robolectric.buildActivity(StoreActivity.class, new Intent()).setup().get();
        assertTrue(noDomain.isFinishing());
        assertEquals(noDomain.getString(R.string.error_loading_store), ShadowToast.getTextOfLatestToast());

        // Clearing the toast stops the next check from passing on the toast shown above.
        ShadowToast.reset();
        StoreActivity unknown = open("Nowhere", "nowhere.example");
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.error_loading_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrowAndBackResults() throws Exception {
        StoreActivity arrow = open("Shop Corner", "shopcorner.example");
        navigationButton(arrow).performClick();
        assertTrue(arrow.isFinishing());
        // The arrow finishes with RESULT_OK and back with RESULT_CANCELED, so a caller can tell
        // the two exits apart.
        assertEquals(Activity.RESULT_OK, shadowOf(arrow).getResultCode());

        StoreActivity back = open("Shop Corner", "shopcorner.example");
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void tappingACouponUnfoldsItsCodeAndTappingAgainFoldsIt() throws Exception {
        StoreActivity store = open("Shop Corner", "shopcorner.example");
        RecyclerView coupons = page(store, 0);
        coupons.getChildAt(0).performClick();
        settle();
        // Opening row 0 inserts its child row at position 1, raising the count from 4 to 5. The
        // child shows the code and copy label and is unfolded to a non-zero height.
        assertEquals(5, coupons.getAdapter().getItemCount());
        View child = coupons.getChildAt(1);
        assertEquals("SAVE10", ((TextView) child.findViewById(R.id.coupon_code)).getText().toString());
        assertEquals(store.getString(R.string.copy_label), ((TextView) child.findViewById(R.id.copy_label)).getText().toString());
        assertTrue(child.findViewById(R.id.folding_layout).getHeight() > 0);

        coupons.getChildAt(0).performClick();
        settle();
        // A second tap removes the child row again, both from the adapter and from the laid-out
        // children.
        assertEquals(4, coupons.getAdapter().getItemCount());
        assertEquals(4, coupons.getChildCount());
        // The folded-away row is kept for reuse unfolded
        View reused = coupons.getRecycledViewPool().getRecycledView(1).itemView;
        reused.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(reused.getMeasuredHeight() > 0);

        // A deal's child row shows the claim label over the code
        row(coupons, 3).performClick();
        settle();
        View dealChild = row(coupons, 4);
        assertEquals(View.VISIBLE, dealChild.findViewById(R.id.deal_layout).getVisibility());
        assertEquals(store.getString(R.string.claim_label), ((TextView) dealChild.findViewById(R.id.claim_label)).getText().toString());
    }

    /**
     * Opens the entry at parent and then clicks the click area of the child row inserted just
     * after it, at parent + 1.
     */
    private void useChild(RecyclerView list, int parent) {
        row(list, parent).performClick();
        settle();
        row(list, parent + 1).findViewById(R.id.click_area).performClick();
        settle();
    }

    @Test
    public void usingACouponCopiesItsCodeAndOpensTheLink() throws Exception {
        // The app starts on the home screen, which starts analytics
        launchHome();
        StoreActivity store = open("Shop Corner", "shopcorner.example");
        useChild(page(store, 0), 0);
        ClipboardManager clipboard = (ClipboardManager) store.getSystemService(Context.CLIPBOARD_SERVICE);
        // Using a coded coupon puts its code on the clipboard, shows a toast, and sends an
        // ACTION_VIEW intent for the coupon's link.
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shopcorner.example/save10", browser.getDataString());
        // The home screen's launch queues the first
        assertEquals("Online", queuedEvents("App: Coupon Click", 2).get(1).getString("Type"));
    }

    @Test
    public void couponWithoutCodeActivatesThePromotion() throws Exception {
        StoreActivity store = open("Shop Corner", "shopcorner.example");
        // The entry at position 1 has no code, so it shows "Promotion activated" instead of
        // copying, then opens its link.
        useChild(page(store, 0), 1);
        assertEquals("Promotion activated", ShadowToast.getTextOfLatestToast());
        assertEquals("http://shopcorner.example/shipping", shadowOf(store).getNextStartedActivity().getDataString());
    }

    @Test
    public void inStoreOfferOpensInTheWebView() throws Exception {
        // The app starts on the home screen, which starts analytics
        launchHome();
        StoreActivity store = open("Shop Corner", "shopcorner.example");
        store.findViewById(R.id.tab2).performClick();
        settle();
        useChild(page(store, 1), 0);
        // An in-store offer starts WebViewActivity with "url" and "title" extras rather than an
        // ACTION_VIEW browser intent.
        Intent web = shadowOf(store).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shopcorner.example/stores/socks", web.getStringExtra("url"));
        assertEquals("Buy one get one free on socks", web.getStringExtra("title"));
        assertEquals("Instore", queuedEvents("App: Coupon Click", 2).get(1).getString("Type"));
    }
}
