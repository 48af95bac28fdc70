/*
 * Drives HomeActivity through Robolectric against the stub deals server that AppTest starts before
 * each test. The tests cover the home and search screens, typed store searches, the clear and
 * search keys, recent searches kept in shared preferences, back handling with the quit
 * confirmation, and deep links that open StoreActivity. The private helpers open the search screen
 * and read the list and messages by view id. Because replies are handled on the main looper, the
 * checks use settle, waitFor or awaitPost before reading the screen.
 */
package com.dorletia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletia.util.MixpanelHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {

    /**
     * settle lets the switch to the search screen finish before its field is looked up.
     */
    private EditText openSearch(HomeActivity home) {
        home.findViewById(R.id.search_box).performClick();
        settle();
        return (EditText) home.findViewById(R.id.search_view);
    }

    private RecyclerView list(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.search_list);
    }

    private String header(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.header_message)).getText().toString();
    }

    private String loadingMessage(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.loading_message)).getText().toString();
    }

    @Test
    public void launcherOpensTheHomeScreen() throws Exception {
        HomeActivity home = launchHome();
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.home_screen).getParent();

        // A FrameLayout draws its last child on top, so this shows which screen is in front.
        assertEquals(R.id.home_screen, frame.getChildAt(frame.getChildCount() - 1).getId());
        assertTrue(texts(home.findViewById(R.id.home_screen)).contains("Search for a store"));
        assertTrue(home.findViewById(R.id.search_box_icon).isShown());
        assertTrue(home.findViewById(R.id.local_deals).isShown());

        // The analytics client is a private field, read by reflection; non-null means launching
        // created it.
        Field mixpanel = MixpanelHelper.class.getDeclaredField("mixpanel");
        mixpanel.setAccessible(true);
        assertNotNull(mixpanel.get(MixpanelHelper.getInstance()));
    }

    @Test
    public void typingSearchesTheServerAndListsTheStores() throws Exception {
        HomeActivity home = launchHome();
        EditText field = openSearch(home);
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.search_screen).getParent();
        assertEquals(R.id.search_screen, frame.getChildAt(frame.getChildCount() - 1).getId());

        field.setText("shop");
        // Running the looper handles the text change, so the loading message shows before any
        // reply.
        shadowOf(home.getMainLooper()).idle();
        assertEquals("Finding Stores...", loadingMessage(home));
        // The list's count changes only on the main thread, with the change notified
        awaitPost();
        // The posted work has not run yet, so the adapter still reports no items.
        assertEquals(0, list(home).getAdapter().getItemCount());

        // Rows appear only after the list lays out the changed adapter, so the wait checks the
        // child count as well as the header.
        waitFor(() -> home.findViewById(R.id.header).isShown() && list(home).getChildCount() == 1);
        assertEquals("1 Result Found:", header(home));
        assertEquals("Shop Corner", ((TextView) list(home).getChildAt(0).findViewById(R.id.search_row_store)).getText());

        // No idle follows the new text; waitFor runs the looper until the list holds three rows.
        field.setText("example");
        waitFor(() -> list(home).getChildCount() == 3);
        assertEquals("3 Results Found:", header(home));

        field.setText("nothing like it");
        waitFor(() -> loadingMessage(home).equals("Sorry no stores found"));
        // With no results, the header is hidden and the message replaces the list.
        assertFalse(home.findViewById(R.id.header).isShown());
    }

    @Test
    public void clearAndSearchKeys() {
        HomeActivity home = launchHome();
        EditText field = openSearch(home);
        field.setText("sh");
        View clear = home.findViewById(R.id.search_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        assertEquals("", field.getText().toString());
        // The clear button becomes INVISIBLE, not GONE, so it keeps its place in the row.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        InputMethodManager keyboard = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The shadow input manager records show and hide calls; clearing leaves the keyboard shown
        // for more typing.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // The search key hides the keyboard and the cursor without leaving the search screen.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(field.isCursorVisible());
    }

    @Test
    public void tappedStoresAreKeptAsRecentSearches() throws Exception {
        HomeActivity home = launchHome();
        EditText field = openSearch(home);
        assertTrue(home.findViewById(R.id.search_no_input).isShown());

        field.setText("market");
        waitFor(() -> list(home).getChildCount() == 1);
        list(home).getChildAt(0).performClick();
        settle();
        // getNextStartedActivity consumes the intent, so each started activity is read once.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("Green Market", store.getStringExtra("store"));
        assertEquals("greenmarket.example", store.getStringExtra("domain"));
        StoreActivityTest.start(store);
        // Waits until the analytics database holds at least one event of that name.
        JSONObject view = queuedEvents("App: Store View", 1).get(0);
        assertEquals("greenmarket.example", view.getString("Site"));
        assertEquals("android", view.getString("source"));

        // An empty field switches the list from results to recent searches.
        field.setText("");
        settle();
        assertEquals("Recent Searches:", header(home));
        assertEquals(1, list(home).getChildCount());
        // The recent list is stored as a string with each store's name and domain in angle
        // brackets, separated by a bar.
        assertEquals("<Green Market|greenmarket.example>",
                home.getSharedPreferences("recent", 0).getString("list", null));

        home.findViewById(R.id.header_clear).performClick();
        settle();
        assertEquals(0, list(home).getChildCount());
        assertTrue(home.findViewById(R.id.search_no_input).isShown());
        // Clearing stores an empty string rather than removing the key, since a removed key would
        // return the null default.
        assertEquals("", home.getSharedPreferences("recent", 0).getString("list", null));
    }

    @Test
    public void backReturnsHomeThenAsksBeforeQuitting() throws Exception {
        HomeActivity home = launchHome();
        // On a device, for the app's target SDK 22, a text toast has a view; Robolectric's has none
        Field exit = HomeActivity.class.getDeclaredField("exit");
        exit.setAccessible(true);
        Toast toast = (Toast) exit.get(home);
        // Giving the toast a view lets the test put that view on the window below.
        toast.setView(new TextView(home));

        openSearch(home);
        // The first back leaves the search screen but keeps the activity.
        home.onBackPressed();
        settle();
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.home_screen).getParent();
        assertEquals(R.id.home_screen, frame.getChildAt(frame.getChildCount() - 1).getId());
        assertFalse(home.isFinishing());

        // On the home screen, back without a shown toast only shows the confirmation.
        home.onBackPressed();
        assertEquals(home.getString(R.string.confirm_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // The system puts a shown toast's view on the screen
        home.getWindowManager().addView(toast.getView(), new WindowManager.LayoutParams());
        // With the toast's view attached, the same back now finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void deepLinkOpensTheStoreAndItsBackQuits() throws Exception {
        // A view intent whose path ends in a store's domain, as a browser link would send.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://deals-directory.example/site/shopcorner.example"));
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class, view).setup().get();
        // The first instance does not show the store itself; it relaunches HomeActivity with the
        // deep_link flag and the domain from the path.
        Intent relaunch = shadowOf(first).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("deep_link", false));
        assertEquals("shopcorner.example", relaunch.getStringExtra("domain"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, relaunch).setup().get();
        IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        // The store is started for a result, so the home instance learns how the store was left.
        assertEquals(1000, forResult.requestCode);
        assertEquals(StoreActivity.class.getName(), forResult.intent.getComponent().getClassName());

        StoreActivity store = StoreActivityTest.start(forResult.intent);
        store.onBackPressed();
        // Robolectric does not pass results between activities built separately, so the store's
        // result code is handed to home by hand.
        shadowOf(home).receiveResult(forResult.intent, shadowOf(store).getResultCode(), null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void deepLinkStoreArrowReturnsHome() throws Exception {
        // This intent carries the deep-link extras directly, skipping the relaunch step.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("deep_link", true).putExtra("domain", "shopcorner.example");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        StoreActivity store = StoreActivityTest.start(forResult.intent);

        StoreActivityTest.navigationButton(store).performClick();
        shadowOf(home).receiveResult(forResult.intent, shadowOf(store).getResultCode(), null);
        // Leaving through the navigation arrow returns a result that keeps home open, unlike back.
        assertFalse(home.isFinishing());
    }
}
