/*
 * Shows one store's coupons and offers on two swipeable pages, fetched in the background by the
 * domain passed in the intent. onCreate reads the extras and calls init only when a domain is
 * present. init binds the views, hides the logo on narrow screens and starts the fetch. When the
 * fetch finishes, it fills in the title and logo, installs StorePageAdapter and enables the tabs.
 * The title, domain and bound views are shared between init, the task callbacks and the adapter,
 * so init must run before any of them is used.
 */
package com.dorletia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletia.adapter.StoreCouponsAdapter;
import com.dorletia.adapter.object.DetailedStore;
import com.dorletia.util.FadeInRoundedBitmapDisplayer;
import com.dorletia.util.ImageUtils;
import com.dorletia.util.MixpanelHelper;
import com.dorletia.util.Utils;
import com.dorletia.widget.FoldingItemAnimator;
import com.dorletia.widget.LatoTextView;
import com.dorletia.widget.SlowLinearLayoutManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    String title, domain;
    ViewPager pager;
    Toolbar actionBar;
    Context context;
    ImageView logo;
    boolean fromDeepLink;
    LatoTextView tab1, tab2;
    View tabStrip;

    /**
     * The toolbar back arrow closes with RESULT_OK and always plays the slide-out animation, while
     * onBackPressed reports RESULT_CANCELED.
     */
    View.OnClickListener navigationIconClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, R.anim.slide_right_leaving);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity);
        context = this;
        // The deep_link flag decides only whether onBackPressed plays the slide-out animation.
        fromDeepLink = getIntent().getBooleanExtra("deep_link", false);
        title = getIntent().getStringExtra("store");
        // An empty title marks that onPostExecute should take the title from the loaded store.
        if (title == null) {
            title = "";
        }
        domain = getIntent().getStringExtra("domain");
        // Without a domain there is nothing to fetch, so the activity shows an error and closes
        // before any views are bound.
        if (domain != null) {
            init();
            registerOnMixpanel();
        }
        else {
            Toast.makeText(context, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // On page 0 the strip slides in proportion to the swipe: with a width of 200 px and an
        // offset of 0.25 it moves 50 px. From page 1 on it rests one full width to the right,
        // under the second tab.
        if (position == 0) {
            tabStrip.setTranslationX(tabStrip.getWidth()*positionOffset);
        } else  {
            tabStrip.setTranslationX(tabStrip.getWidth());
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns the default display's width in pixels, which init compares against the header's
     * needed width.
     */
    public int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @SuppressWarnings("deprecation")
    public void init() {
        logo = (ImageView) findViewById(R.id.store_logo);
        pager = (ViewPager) findViewById(R.id.view_pager);
        actionBar = (Toolbar) findViewById(R.id.action_bar);
        tab1 = (LatoTextView)findViewById(R.id.tab1);
        tab2 = (LatoTextView)findViewById(R.id.tab2);
        tabStrip = findViewById(R.id.tab_strip);

        // The header needs two tabs plus the logo minus its padding. For example, tabs of 120 px
        // and a logo of 64 px with 8 px padding need 296 px, so a 280 px screen hides the logo and
        // its background. INVISIBLE keeps their layout space.
        int tabWidth = getResources().getDimensionPixelSize(R.dimen.store_tab_width);
        int logoWidth = getResources().getDimensionPixelSize(R.dimen.store_logo_size)-getResources().getDimensionPixelSize(R.dimen.store_logo_padding);

        if (getDisplayWidth() < 2* tabWidth + logoWidth) {
            logo.setVisibility(View.INVISIBLE);
            findViewById(R.id.store_logo_bg).setVisibility(View.INVISIBLE);
        }
        pager.setOnPageChangeListener(this);
        actionBar.setTitle(title);
        Utils.changeActionBarTypeface(actionBar);
        actionBar.setNavigationIcon(R.drawable.icon_back_white);
        actionBar.setNavigationOnClickListener(navigationIconClicked);

        // The store is fetched off the main thread, and onPostExecute runs back on the UI thread,
        // so it may touch the views.
        AsyncTask<Void, Void, DetailedStore> storeTask = new AsyncTask<Void, Void, DetailedStore>() {
            @Override
            protected DetailedStore doInBackground(Void... params) {
                return ServerAPI.getStore(StoreActivity.this, domain);
            }

            @Override
            protected void onPostExecute(DetailedStore detailedStore) {
                if (detailedStore != null) {
                    // Only a title missing from the intent is replaced. If the site name is null
                    // or the literal "null", the domain is used with its first letter upper-cased,
                    // so "shop.com" becomes "Shop.com".
                    if (title.isEmpty()) {
                        title = detailedStore.getSiteName();
                        if (title == null || title.equals("null")) {
                            title = domain;
                            title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
                        }
                        actionBar.setTitle(title);
                    }
                    // isShown is false when the width check hid the logo, so no image load is
                    // started for it.
                    if (logo.isShown()) {
                        // load logo
                        int corners = getResources().getDimensionPixelSize(R.dimen.bg_store_logo_corners);
                        DisplayImageOptions.Builder builder = ImageUtils.getBaseOptionsBuilder();
                        builder.displayer(new FadeInRoundedBitmapDisplayer(600, corners));
                        ImageUtils.load(logo, detailedStore.getLogoUrl(), builder.build());
                    }
                    pager.setAdapter(new StorePageAdapter(detailedStore));
                    onPageSelected(pager.getCurrentItem());
                    pager.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
                    pager.setVisibility(View.VISIBLE);
                    // enable buttons
                    tab1.setEnabled(true);
                    tab2.setEnabled(true);
                } else {
                    // A null result from the fetch ends the activity with the same error toast
                    // used for a missing domain.
                    Toast.makeText(context, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };
        storeTask.execute();
    }

    public void tab1Pressed(View view) {
        // Page 0 holds the store's coupons list.
        pager.setCurrentItem(0);
    }

    public void tab2Pressed(View view) {
        // Page 1 holds the store's offers list.
        pager.setCurrentItem(1);
    }

    /**
     * Always builds two pages: index 0 from the coupons list and index 1 from the offers list,
     * each with the empty-message string at the same index.
     */
    public class StorePageAdapter extends PagerAdapter {
        private ArrayList<StoreCouponsAdapter> adapters = new ArrayList<StoreCouponsAdapter>();
        private final int[] emptyMessage;

        public StorePageAdapter(DetailedStore detailedStore) {
            adapters.add(new StoreCouponsAdapter(context, detailedStore.getCoupons(), domain));
            adapters.add(new StoreCouponsAdapter(context, detailedStore.getOffers(), domain));
            emptyMessage = new int[] {R.string.no_online_codes, R.string.no_in_store_codes};
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = ViewGroup.inflate(context, R.layout.store_page, null);
            RecyclerView recyclerView = (RecyclerView) page.findViewById(R.id.page_list);
            // A page with items gets a slow linear layout, a coupon background and a folding
            // animator. Otherwise the list is hidden and the empty message for that index is
            // shown. Both bounds checks keep position inside the two arrays.
            if (position < adapters.size() && adapters.get(position).getItemCount() > 0) {
                recyclerView.setLayoutManager(new SlowLinearLayoutManager(container.getContext()));
                recyclerView.setAdapter(adapters.get(position));
                adapters.get(position).setRecyclerView(recyclerView);
                recyclerView.setBackgroundColor(getResources().getColor(R.color.coupon_bg));
                recyclerView.setItemAnimator(new FoldingItemAnimator(recyclerView));
            } else {
                if (position < emptyMessage.length) {
                    recyclerView.setVisibility(View.GONE);
                    TextView message = (TextView)page.findViewById(R.id.empty_message);
                    message.setText(emptyMessage[position]);
                }
            }
            // The inflated page itself is returned as the page key, which is why isViewFromObject
            // only compares identity.
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Swaps new lists into the existing adapters, in the same order as the constructor:
         * coupons, then offers.
         */
        public void update(DetailedStore detailedStore) {
            adapters.get(0).setCoupons(detailedStore.getCoupons());
            adapters.get(1).setCoupons(detailedStore.getOffers());
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED and skips the slide-out animation when the screen was
        // opened from a deep link.
        setResult(RESULT_CANCELED);
        finish();
        if (!fromDeepLink)
            overridePendingTransition(0, R.anim.slide_right_leaving);
    }

    /**
     * Tracks a store-view event with the domain as the "Site" property. A JSON failure is only
     * printed and does not stop the screen.
     */
    private void registerOnMixpanel() {
        try {
            JSONObject props = new JSONObject();
            props.put("Site", this.domain);
            MixpanelHelper.getInstance().track("App: Store View", props);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private boolean fromDeepLink(Intent intent) {
        String url = intent.getDataString();
        if (url == null)
            this.fromDeepLink = false;
        else {
            StringTokenizer stk = new StringTokenizer(url, "/?");
            if (stk.countTokens() < 4)
                this.fromDeepLink = false;
            else {
                stk.nextToken();
                stk.nextToken();
                if (stk.nextToken().equals("site")) {
                    this.title = "";
                    this.domain = stk.nextToken();
                    return this.fromDeepLink = true;
                }
                else
                    this.fromDeepLink = false;
            }
        }
        return false;
    }
}
