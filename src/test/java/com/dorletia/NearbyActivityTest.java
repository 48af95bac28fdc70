/*
 * Exercises NearbyActivity against the stub server. The tests cover opening it from the home
 * screen and ordering deals by the device's location, or keeping the server's order without one.
 * They also cover the offline and no-server messages, the toast when the location client fails,
 * and opening a tapped deal in WebViewActivity. open builds and sets up the activity with no
 * intent, and the helpers read the list and message by view id. Deals arrive from another thread,
 * so tests wait with waitFor until the list holds its three rows.
 */
package com.dorletia;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearbyActivityTest extends AppTest {

    private NearbyActivity open() {
        return Robolectric.buildActivity(NearbyActivity.class).setup().get();
    }

    private static RecyclerView list(NearbyActivity nearby) {
        return (RecyclerView) nearby.findViewById(R.id.nearby_list);
    }

    private static String message(NearbyActivity nearby) {
        return ((TextView) nearby.findViewById(R.id.loading_message)).getText().toString();
    }

    @Test
    public void localDealsButtonBouncesIntoNearbyDeals() {
        HomeActivity home = launchHome();
        ((View) home.findViewById(R.id.local_deals).getParent()).performClick();
        // settle lets animations and delayed posts run before the started intent is read.
        settle();
        assertEquals(NearbyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsDealsNearestFirst() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7300);
        here.setLongitude(-73.9870);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled with a fixed last known location, so the order depends on distance from
        // that point.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<NearbyActivity> screen = Robolectric.buildActivity(NearbyActivity.class).setup();
        NearbyActivity nearby = screen.get();
        waitFor(() -> list(nearby).getChildCount() == 3);
        View first = list(nearby).getChildAt(0);
        assertEquals("$5 off orders over $30", ((TextView) first.findViewById(R.id.nearby_title)).getText().toString());
        assertEquals("Green Market", ((TextView) first.findViewById(R.id.nearby_retailer)).getText().toString());
        // The logo still shows the loading drawable, since no logo image has been shown by then.
        assertEquals(R.drawable.ic_search_loading, shadowOf(((ImageView) first.findViewById(R.id.nearby_logo)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.global_coupon, shadowOf(((ImageView) first.findViewById(R.id.nearby_type_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.nearby_banner).getVisibility());
        assertEquals(R.drawable.global_deal, shadowOf(((ImageView) list(nearby).getChildAt(1).findViewById(R.id.nearby_type_icon)).getDrawable()).getCreatedFromResId());

        // Leaving the screen disconnects the location client
        Field client = NearbyActivity.class.getDeclaredField("mGoogleApiClient");
        // The client is read by reflection before the destroy so its state can be checked
        // afterwards.
        client.setAccessible(true);
        // The full lifecycle runs down to destroy, the last point at which the screen releases the
        // client.
        screen.pause().stop().destroy();
        assertFalse(((GoogleApiClient) client.get(nearby)).isConnected());
    }

    @Test
    public void withoutLocationDealsComeInServerOrder() throws Exception {
        // No location provider is set up in this test, so deals keep the server's order.
        NearbyActivity nearby = open();
        waitFor(() -> list(nearby).getChildCount() == 3);
        assertEquals("Free pastry with any coffee", ((TextView) list(nearby).getChildAt(0).findViewById(R.id.nearby_title)).getText().toString());
    }

    @Test
    public void offlineItSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Utils.isOnline treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NearbyActivity offline = open();
        waitFor(() -> message(offline).equals("You're not connected to the internet"));
    }

    @Test
    public void withoutServerItSaysSo() throws Exception {
        // With the server stopped, the request cannot connect and the screen shows the connection
        // message.
        server.stop();
        NearbyActivity nearby = open();
        waitFor(() -> message(nearby).equals("Could not connect with the server"));
    }

    @Test
    public void failedLocationClientToastsThenLoadsDeals() throws Exception {
        NearbyActivity nearby = open();
        // The failure callback is called directly with an empty ConnectionResult, as if the
        // location client had failed.
        nearby.onConnectionFailed(new ConnectionResult());
        // Running the looper shows the toast; the deals still load afterwards without a location.
        shadowOf(nearby.getMainLooper()).idle();
        assertEquals("Failed in getting user location", ShadowToast.getTextOfLatestToast());
        waitFor(() -> list(nearby).getChildCount() == 3);
    }

    @Test
    public void tappingADealOpensItInTheGreenWebView() throws Exception {
        NearbyActivity nearby = open();
        waitFor(() -> list(nearby).getChildCount() == 3);
        // Without a location, the first row is the first deal in server order.
        list(nearby).getChildAt(0).performClick();
        Intent web = shadowOf(nearby).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://cafeluna.example/pastry", web.getStringExtra("url"));
        // The title extra carries the merchant name, not the deal's title.
        assertEquals("Cafe Luna", web.getStringExtra("title"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // A page opened from nearby deals colours its action bar with the nearby green.
        assertEquals(page.getResources().getColor(R.color.nearby_green),
                ((ColorDrawable) page.findViewById(R.id.action_bar).getBackground()).getColor());
    }
}
