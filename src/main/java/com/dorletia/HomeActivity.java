/*
 * Home screen whose search box animates up into the toolbar search field and back again. A state
 * value of HOME, ANIMATING or SEARCH makes taps and back presses during a transition get ignored.
 * Each transition is a chain of property animations in which every listener field starts the next
 * step and the last one sets the new state. A background thread measures the views after resume to
 * work out the scale and offset values these animations use. Link URLs relaunch this screen with a
 * domain, which onNewIntent forwards to StoreActivity, and cancelling that store screen quits the
 * app.
 */
package com.dorletia;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletia.adapter.SearchResultsAdapter;
import com.dorletia.util.MixpanelHelper;
import com.dorletia.util.Utils;

import java.util.StringTokenizer;

public class HomeActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    private View homeScreen, searchScreen, searchBoxLabel, searchBoxIcon, searchBox, homeLabels,
            searchLoading, clear, localDealsIcon, localDeals;
    private Toolbar actionBar;
    private EditText searchField;
    private RecyclerView searchList;

    /**
     * Always one of HOME, ANIMATING or SEARCH; only the last listener of each animation chain
     * moves it out of ANIMATING.
     */
    private int state;
    private int HOME = 0;
    private int ANIMATING = 1;
    private int SEARCH = 2;

    private int animDuration;
    /**
     * Written by the PrepareAnimations thread and read on the UI thread when an animation starts,
     * hence volatile; they stay 0 until the first measurement completes.
     */
    private volatile int deltaX, deltaY;
    private volatile float scaleX, scaleY;

    private SearchResultsAdapter searchAdapter;

    /**
     * Created once; whether its view is still on screen is how onBackPressed tells a first back
     * press from a second.
     */
    private Toast exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        exit = Toast.makeText(this, R.string.confirm_quit, Toast.LENGTH_LONG);

        animDuration = 250;
        state = HOME;

        // Start tracking users
        MixpanelHelper.getInstance().init(this);
        MixpanelHelper.getInstance().track("App: Coupon Click");

        // The flag is static and outlives any one screen, so a fresh launch clears it; otherwise
        // this screen would finish on its first resume after an earlier quit.
        quitApp = false;
        // The launch intent goes through the same routing as intents delivered later.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A relaunch from the link branch below carries deep_link; that same intent, with its
        // domain extra, is retargeted to StoreActivity and its NEW_TASK and CLEAR_TOP flags are
        // dropped. Request code 1000 is what onActivityResult checks for.
        if(intent.getBooleanExtra("deep_link", false)) {
            intent.setClass(this, StoreActivity.class);
            intent.setFlags(0);
            startActivityForResult(intent, 1000);
        }

        String url = intent.getDataString();
        if(url != null){
            StringTokenizer stk = new StringTokenizer(url, "/?");
            if(stk.countTokens() >= 4){
                stk.nextToken();
                stk.nextToken();
                if(stk.nextToken().equals("site")){
                    // This intent has no data string, so when it comes back through this method
                    // only the deep_link branch acts on it.
                    Intent storeIntent = new Intent(this, HomeActivity.class);
                    storeIntent.putExtra("domain", stk.nextToken());
                    storeIntent.putExtra("deep_link", true);
                    storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(storeIntent);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the store screen with a cancel result sets the shared quit flag, so the app
        // closes instead of showing home.
        if(requestCode == 1000 && resultCode == RESULT_CANCELED){
            quitApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views and the search adapter are looked up and rebuilt on every resume, so the fields
        // refer to this resume's instances.
        initViews();
        initSearchScreen();

        // Compute animation offsets once the views are measured
        new PrepareAnimations().start();

        ((View) localDealsIcon.getParent()).setEnabled(true);

        searchAdapter.loadRecentList();
        searchAdapter.updateContent();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void initViews() {

        searchBox = findViewById(R.id.search_box);
        homeScreen = findViewById(R.id.home_screen);
        homeLabels = findViewById(R.id.home_labels);
        searchScreen = findViewById(R.id.search_screen);
        actionBar = (Toolbar) findViewById(R.id.action_bar);
        searchBoxLabel = findViewById(R.id.search_box_label);
        searchBoxIcon = findViewById(R.id.search_box_icon);
        searchField = (EditText) actionBar.findViewById(R.id.search_view);
        clear = actionBar.findViewById(R.id.search_clear);
        searchList = (RecyclerView) findViewById(R.id.search_list);
        searchLoading = findViewById(R.id.search_loading);
        localDealsIcon = findViewById(R.id.local_deals);
        // The icon's parent is the clickable container: localDealsClicked disables it and onResume
        // enables it again.
        localDeals = (View) localDealsIcon.getParent();
    }

    public void initSearchScreen() {

        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(this);

        searchAdapter = new SearchResultsAdapter((ViewGroup) searchScreen);
        searchList.setLayoutManager(new LinearLayoutManager(this));
        searchList.setAdapter(searchAdapter);
        searchList.addOnScrollListener(onScrollListener);

        actionBar.setNavigationIcon(R.drawable.icon_back_search);
        actionBar.setNavigationOnClickListener(navigationClicked);

        // Style changes on components
        try{
            // Font changed to Lato Regular
            searchField.setTypeface(Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf"));

            // Hide keyboard
            Utils.hideKeyboard(actionBar);
            searchField.clearFocus();
        }
        catch (Exception e){
        }
    }

    @Override
    public void onBackPressed() {
        // Presses during an animation are dropped. From SEARCH the view collapses back to home;
        // from HOME the first press shows the exit toast, and a second press while that toast is
        // still visible leaves the screen.
        if (state != ANIMATING)
            if (state == SEARCH) {
                state = ANIMATING;

                // Home is raised above the search screen before it fades back in; clearing the
                // text runs onTextChanged with empty input, which resets the adapter filter and
                // hides the clear and loading views.
                homeScreen.bringToFront();

                // Close keyboard
                Utils.hideKeyboard(searchField);
                searchField.setText("");

                // Animate collapse of search view
                ViewCompat.animate(homeScreen).alpha(1).setDuration(animDuration).setListener(collapseStep1);
            }
            else if(!exit.getView().isShown()) {
                exit.show();
            }
            else{
                super.onBackPressed();
                exit.cancel();
            }
    }

    /**
     * Empty text maps to an empty filter string. Clear appears from one character and the loading
     * view from two, so typing a shows only clear, and ab shows both.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filter List
        String input = "";
        if (s.length() > 0)
            input = s.toString();

        searchAdapter.setInput(input);

        clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        searchLoading.setVisibility(s.length() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Acts only from HOME. The search box stays disabled until collapseStep3 turns it back on; it
     * moves up by deltaY and scales by scaleX and scaleY while its icon and label fade and move
     * along with it.
     */
    public void searchBoxClicked(View view) {
        if (state == HOME) {
            state = ANIMATING;
            searchBox.setEnabled(false);

            // Fade out background labels
            ViewCompat.animate(homeLabels).alpha(0).setDuration(animDuration).setListener(null);
            ViewCompat.animate(localDeals).alpha(0).setDuration(animDuration).setListener(null);

            // Fade out search box's icon and label
            ViewCompat.animate(searchBoxLabel).alpha(0).translationY(-deltaY).setDuration(animDuration);
            // The icon also shifts left by deltaX, half the width difference between toolbar and
            // box, keeping pace with the box's sideways growth.
            ViewCompat.animate(searchBoxIcon).alpha(0).translationX(-deltaX).translationY(-deltaY).setDuration(animDuration);

            // Animate search box to growing and going up
            ViewCompat.animate(searchBox).translationY(-deltaY).scaleX(scaleX).scaleY(scaleY).setDuration(animDuration).setListener(expandStep2);
        }
    }

    public void clearPressed(View view) {
        clear.setVisibility(View.INVISIBLE);
        searchField.setText("");
        searchField.requestFocus();
        Utils.showKeyboard(searchField);

        searchField.setCursorVisible(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Filtering already follows each keystroke in onTextChanged, so the search key only drops
        // keyboard, cursor and focus; returning true marks the action handled, and other actions
        // fall through.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Hide keyboard
            Utils.hideKeyboard(actionBar);
            searchField.setCursorVisible(false);
            searchField.clearFocus();

            return true;
        }
        return false;
    }

    public void localDealsClicked(View view) {
        localDeals.setEnabled(false);
        // Disabling the container blocks repeat taps until onResume enables it again. The icon
        // grows to 1.15 over 100 ms, then bounceSecondStep and bounceThirdStep take it to 0.925
        // and back to 1, and the last step opens NearbyActivity.
        ViewCompat.animate(localDealsIcon).scaleY(1.15f).scaleX(1.15f).setDuration(100).setListener(bounceSecondStep);
    }

    View.OnClickListener navigationClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Collapse step 1, run once home has faded back in: icon, label and box return to their
     * resting place and size.
     */
    ViewPropertyAnimatorListenerAdapter collapseStep1 = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(searchBoxLabel).translationY(0).alpha(1).setDuration(animDuration);
            ViewCompat.animate(searchBoxIcon).translationX(0).translationY(0).alpha(1).setDuration(animDuration);
            ViewCompat.animate(searchBox).translationY(0).scaleX(1).scaleY(1).setDuration(animDuration).setListener(collapseStep2);
        }
    };

    ViewPropertyAnimatorListenerAdapter collapseStep2 = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            // Both fades name collapseStep3, so it runs once per fade; each run sets the same
            // values.
            ViewCompat.animate(homeLabels).alpha(1).setDuration(animDuration).setListener(collapseStep3);
            ViewCompat.animate(localDeals).alpha(1).setDuration(animDuration).setListener(collapseStep3);
        }
    };

    ViewPropertyAnimatorListenerAdapter collapseStep3 = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            searchBox.setEnabled(true);
            state = HOME;
        }
    };

    /**
     * Expand step 2: once the box fills the toolbar slot, focus and keyboard go to the search
     * field and home fades out.
     */
    ViewPropertyAnimatorListenerAdapter expandStep2 = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            searchField.requestFocus();
            Utils.showKeyboard(searchField);

            // Hide home screen
            ViewCompat.animate(homeScreen).alpha(0).setDuration(animDuration).setListener(expandStep3);
        }
    };

    /**
     * Raising the search screen only after home is transparent lets it take touches; only now does
     * the state become SEARCH.
     */
    ViewPropertyAnimatorListenerAdapter expandStep3 = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            searchScreen.bringToFront();
            state = SEARCH;
        }
    };

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Any scroll state other than idle counts as scrolling for the adapter.
            searchAdapter.setScrolling(newState != RecyclerView.SCROLL_STATE_IDLE);
        }
    };

    final ViewPropertyAnimatorListenerAdapter bounceSecondStep = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(localDealsIcon).scaleY(0.925f).scaleX(0.925f).setDuration(150).setListener(bounceThirdStep);
        }
    };

    final ViewPropertyAnimatorListenerAdapter bounceThirdStep = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(localDealsIcon).scaleY(1f).scaleX(1f).setDuration(50).setListener(null);
            startActivity(new Intent(HomeActivity.this, NearbyActivity.class));
        }
    };

    /**
     * Retries every 200 ms until the search box has a measured height. Example: toolbar 1080 by
     * 180 and box 900 by 120 give scaleX 1110 / 900 ≈ 1.23, scaleY 1.5, diff 180 − 120 = 60,
     * deltaY the top margin minus 30, and deltaX (1080 − 900) / 2 = 90.
     */
    private class PrepareAnimations extends Thread {
        @Override
        public void run() {
            do {
                try {
                    sleep(200);
                    scaleX = ((float) actionBar.getMeasuredWidth() + 30) / searchBox.getMeasuredWidth();
                    scaleY = (float) actionBar.getMeasuredHeight() / searchBox.getMeasuredHeight();

                    // Scaling happens around the view's centre, so the height gained is split
                    // evenly above and below; subtracting half of it from the top margin gives the
                    // remaining upward move.
                    int diff = (int) (searchBox.getMeasuredHeight() * scaleY) - searchBox.getMeasuredHeight();
                    deltaY = getResources().getDimensionPixelSize(R.dimen.search_box_margin_top) - diff / 2;
                    deltaX = (actionBar.getMeasuredWidth() - searchBox.getMeasuredWidth()) / 2;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (searchBox.getMeasuredHeight() == 0);
        }
    }
}
