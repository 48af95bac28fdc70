/*
 * Robolectric unit tests for rules in the app's model, adapter and utility classes, each built
 * straight from small JSON strings or plain objects rather than through a screen. Coupon,
 * DetailedStore and Deal are checked for how they read codes, titles, dates and the literal text
 * 'null'. StoreCouponsAdapter.update is checked for how it inserts and removes marker entries in
 * the list it was given. SearchResultsAdapter is checked for how it saves recent stores to shared
 * preferences, and ImageNameGenerator for how it names cached files.
 */
package com.dorletia;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorletia.adapter.SearchResultsAdapter;
import com.dorletia.adapter.StoreCouponsAdapter;
import com.dorletia.adapter.object.Coupon;
import com.dorletia.adapter.object.Deal;
import com.dorletia.adapter.object.DetailedStore;
import com.dorletia.adapter.object.Store;
import com.dorletia.util.ImageNameGenerator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A coded online coupon with a date-and-time expiry and IsExpired true, written in the lenient
     * single-quoted JSON that org.json accepts; other tests derive variants by replacing its
     * quoted values.
     */
    private static final String CODED = "{Code:'X1',CodeQuality:'High',Description:'Ten off',Link:'http://a',IsCoupon:true,"
            + "ExpireDate:'12/31/2030 11:59:59 PM',LastSuccessDate:'null',SuccessVotes:1,TotalVotes:2,SuccessRate:50,IsPinned:false,IsExpired:true}";

    @Test
    public void couponReadsCodeOrTitleEntries() throws Exception {
        Coupon coded = new Coupon(new JSONObject(CODED), true);
        assertEquals("X1", coded.getCode());
        assertEquals("Ten off", coded.getDescription());
        // Only the date part before the first space of '12/31/2030 11:59:59 PM' is expected back.
        assertEquals("12/31/2030", coded.getExpireDate());
        assertTrue(coded.isExpired());
        assertTrue(coded.isOnline());

        // Replacing the code and the expiry with the text 'null' must give Java null from both
        // getters, so that literal text counts as absent.
        Coupon noCode = new Coupon(new JSONObject(CODED.replace("'X1'", "'null'").replace("'12/31/2030 11:59:59 PM'", "'null'")), true);
        assertNull(noCode.getCode());
        assertNull(noCode.getExpireDate());

        // An entry with a Title and no Code: the title becomes the description, a missing
        // IsExpired reads as false, and this expiry is expected back whole, leading space and
        // trailing text included.
        Coupon titled = new Coupon(new JSONObject("{Title:'Socks',Link:'http://b',IsCoupon:false,ExpireDate:' 1/1/2030 x'}"), false);
        assertEquals("Socks", titled.getDescription());
        assertNull(titled.getCode());
        assertFalse(titled.isExpired());
        assertEquals(" 1/1/2030 x", titled.getExpireDate());
    }

    @Test
    public void oneBadEntryFailsTheWholeStore() throws Exception {
        // %s fills InstoreOffers, so each call can vary the in-store entries while keeping the one
        // good coupon.
        String store = "{SiteName:'S',DomainName:'s.example',LogoUrl:'null',Helpers:'',Coupons:[" + CODED + "],InstoreOffers:[%s]}";
        // With no in-store offers the store parses, and LogoUrl 'null' yields null.
        assertNull(new DetailedStore(new JSONObject(String.format(store, ""))).getLogoUrl());
        try {
            // This in-store entry lacks Link; the whole DetailedStore constructor must throw
            // instead of skipping just that entry.
            new DetailedStore(new JSONObject(String.format(store, "{Title:'no link',IsCoupon:false,ExpireDate:'null'}")));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void updateAddsAndDropsChildMarkers() throws Exception {
        Coupon a = new Coupon(new JSONObject(CODED), true);
        Coupon b = new Coupon(new JSONObject(CODED), true);
        // A mutable ArrayList is needed because update() is expected to change this very list in
        // place.
        ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(a, b));
        StoreCouponsAdapter adapter = new StoreCouponsAdapter(RuntimeEnvironment.getApplication(), list, "s.example");

        a.setOpen(true);
        b.setOpen(true);
        // With both coupons open, a Long marker is expected right after each one: [a, marker, b,
        // marker].
        adapter.update();
        assertEquals(4, list.size());
        assertTrue(list.get(1) instanceof Long);
        assertTrue(list.get(3) instanceof Long);

        a.setOpen(false);
        // Closing a drops only its marker: [a, b, marker].
        adapter.update();
        assertEquals(Arrays.asList(a, b), list.subList(0, 2));
        assertEquals(3, list.size());

        b.setOpen(false);
        adapter.update();
        assertEquals(Arrays.asList(a, b), list);
    }

    @Test
    public void recentStoresAreSavedNewestFirstOncePerDomain() {
        // The adapter is built on the real search_screen view, so the home layout is inflated with
        // the app theme first.
        View home = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)).inflate(R.layout.activity_home, null);
        SearchResultsAdapter adapter = new SearchResultsAdapter((ViewGroup) home.findViewById(R.id.search_screen));
        adapter.addToRecentList(new Store("Ba", "ba.example"));
        adapter.addToRecentList(new Store("A", "a.example"));
        // Adding ba.example again replaces its old entry and moves it to the front, giving the
        // saved string checked below.
        adapter.addToRecentList(new Store("Ba again", "ba.example"));

        assertEquals("<Ba again|ba.example><A|a.example>", RuntimeEnvironment.getApplication()
                .getSharedPreferences("recent", 0).getString("list", null));
        // A fresh adapter reads the two saved stores back from the "recent" preferences.
        SearchResultsAdapter reread = new SearchResultsAdapter((ViewGroup) home.findViewById(R.id.search_screen));
        assertEquals(2, reread.getItemCount());
    }

    @Test
    public void dealExpiresTodayOnlyOnTodaysDate() throws Exception {
        // Dates are written in M/d/yyyy with the US locale, matching the form the entries use.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        String deal = "{Title:'T',MerchantName:'M',DomainName:'d',Link:'null',LogoUrl:'null',IsCoupon:true,ExpireDate:'%s'}";
        assertTrue(new Deal(new JSONObject(String.format(deal, format.format(new Date()) + " 11:59:59 PM"))).expiresToday());
        // 86400000 ms is one day, so this is yesterday's date, which must not count as today.
        assertFalse(new Deal(new JSONObject(String.format(deal, format.format(new Date(System.currentTimeMillis() - 86400000L))))).expiresToday());
        // An expiry of 'null' is not today, and Link and LogoUrl of 'null' give null.
        Deal none = new Deal(new JSONObject(String.format(deal, "null")));
        assertFalse(none.expiresToday());
        assertNull(none.getLink());
        assertNull(none.getLogoUrl());
    }

    @Test
    public void diskCacheFilesAreNamedAfterTheLastSegment() {
        ImageNameGenerator names = new ImageNameGenerator();
        assertEquals("logo.png", names.generate("http://a.example/b/logo.png"));
        // A name whose only slash is the leading one is expected back unchanged.
        assertEquals("/logo.png", names.generate("/logo.png"));
    }
}
