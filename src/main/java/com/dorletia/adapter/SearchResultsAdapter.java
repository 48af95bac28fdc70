/*
 * Drives the store search list, which shows either recently opened stores or server search results
 * depending on the current input. Input of at most one character selects the recent list, which is
 * loaded from and saved to shared preferences. Longer input starts a delayed background search,
 * and its results are applied on the main thread only if the input has not changed since.
 * updateViewsState matches the loading, empty and header views outside the list to the current
 * mode. updateContent applies that together with a data-set refresh, deferring both while the list
 * is scrolling until setScrolling(false).
 */
package com.dorletia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.dorletia.R;
import com.dorletia.ServerAPI;
import com.dorletia.adapter.object.Store;
import com.dorletia.widget.LatoTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultHolder> {

    private static final int HEADER = 0;
    private static final int STORE = 1;
    private static final int LOADING = 2;

    /**
     * Holds the most recently constructed adapter, which holders reach through getInstance(),
     * without keeping it, its views or its screen alive once they are gone.
     */
    private static WeakReference<SearchResultsAdapter> instance;
    /**
     * These views sit outside the list and come from the root view passed to the constructor;
     * bgLoading's context is also used for preferences and server requests.
     */
    private View bgLoading, bgEmpty;
    private ArrayList<Store> results, recent;
    private SearchResultHolder header;
    /**
     * changed records that updateContent was asked for while scrolling, so setScrolling can apply
     * it once scrolling stops.
     */
    private boolean loading, scrolling, changed;
    /**
     * Marked volatile because the search thread compares it with its own term while the main
     * thread may replace it.
     */
    private volatile String input;
    private LatoTextView loadingMessage;
    private LayoutInflater inflater;

    public static SearchResultsAdapter getInstance() {
        return instance.get();
    }

    public SearchResultsAdapter(ViewGroup rootView) {
        // Each new adapter replaces the one that holders reach through getInstance.
        instance = new WeakReference<>(this);
        input = "";

        header = new SearchResultHolder(rootView.findViewById(R.id.header));
        bgLoading = rootView.findViewById(R.id.search_loading);
        bgEmpty = rootView.findViewById(R.id.search_no_input);
        loadingMessage = (LatoTextView) bgLoading.findViewById(R.id.loading_message);

        results = new ArrayList<>();
        inflater = (LayoutInflater) bgLoading.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The recent list must be loaded before updateViewsState, which reads it in recent mode.
        loadRecentList();
        updateViewsState();
    }

    @Override
    public int getItemCount() {
        if (isRecentList()){
            return recent.size();

        } else {
            bgEmpty.setVisibility(View.GONE);
            return results.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return results.get(position).getDomainName().hashCode();
    }

    @Override
    public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchResultHolder(inflater.inflate(R.layout.search_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SearchResultHolder holder, int position) {

        if (isRecentList()){
            holder.bindStore(recent.get(position), true);

        } else {
            holder.bindStore(results.get(position), false);
        }
    }

    public boolean isRecentList(){
        // Empty or one-character input shows recent searches; for example "a" does, while "ab"
        // starts a search.
        return input.length() <= 1;
    }

    public void addToRecentList(Store store){
        // The new store goes first, so in the rebuilt string it wins over any older entry with the
        // same domain.
        recent.add(0, store);

        String recentString = "";
        for (Store s: recent){
            // Entries are saved as <name|domain>, and a domain already written is skipped; with
            // recent [Y b.com, X a.com, Y b.com] the string becomes <Y|b.com><X|a.com>.
            if (!recentString.contains("|" + s.getDomainName() + ">")){
                recentString += String.format("<%s|%s>", s.getDisplayName(), s.getDomainName());
            }
        }

        SharedPreferences preferences = bgLoading.getContext().getSharedPreferences("recent", Context.MODE_PRIVATE);
        preferences.edit().putString("list", recentString).commit();

        // Reloading parses the string just saved, so the in-memory list also loses the duplicates.
        loadRecentList();
    }

    public void clearRecentList(){
        recent.clear();

        SharedPreferences preferences = bgLoading.getContext().getSharedPreferences("recent", Context.MODE_PRIVATE);
        preferences.edit().putString("list", "").commit();

        updateContent();
    }

    public void loadRecentList(){
        recent = new ArrayList<>();
        SharedPreferences preferences = bgLoading.getContext().getSharedPreferences("recent", Context.MODE_PRIVATE);

        // Splitting on both angle brackets yields each name|domain pair as one token, since the
        // saved string has nothing between a closing bracket and the next opening one.
        StringTokenizer stk = new StringTokenizer(preferences.getString("list", ""), "<>");

        String aux;
        while (stk.hasMoreTokens()){
            aux = stk.nextToken();

            int ind = aux.indexOf('|');
            // Tokens with no bar, or with an empty name before it, are skipped.
            if (ind > 0){
                recent.add(new Store(aux.substring(0, ind), aux.substring(ind + 1)));
            }
        }
    }

    public void setInput(final String searchTerm){

        input = searchTerm;
        // Clearing the results and setting loading first means the posted update shows the loading
        // state, or the recent list, rather than stale results.
        loading = true;
        results.clear();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateContent();
            }
        });

        if (!isRecentList()){

            new Thread(){
                @Override
                public void run() {
                    // Retries after an exception for as long as the search term is unchanged
                    while (true) {
                        try {
                            // Waiting 200 ms before checking the term means fast typing sends only
                            // the last term; an earlier thread sees that input has changed and
                            // returns without making a request.
                            sleep(200);

                            if (input.equals(searchTerm)){
                                final ArrayList<Store> searchResults = ServerAPI.searchStores(bgLoading.getContext(), searchTerm);

                                // Checked again after the request, and on the main thread where the
                                // list reads the results, so results for an older term never
                                // replace newer ones.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (input.equals(searchTerm)){
                                            loading = false;
                                            results = searchResults;
                                            updateContent();
                                        }
                                    }
                                });
                            }
                            return;
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void startLoadingAnimation(){

        // Starts the blinking only when no animation is running, so repeated updates during
        // loading don't restart it.
        if (bgLoading.getAnimation() == null || bgLoading.getAnimation().hasEnded()){
            bgLoading.startAnimation(AnimationUtils.loadAnimation(bgLoading.getContext(), R.anim.infinity_blinking));
        }
    }

    private void stopLoadingAnimation(){
        if (bgLoading.getAnimation() != null && !bgLoading.getAnimation().hasEnded()){
            bgLoading.clearAnimation();
        }
    }

    /**
     * There are four states, checked in order. Recent mode shows the recent header, or the empty
     * background when there are no recent stores. Loading shows the blinking finding message.
     * Found results show the header with their count. No results reuse the loading view with a
     * not-found message and no blinking.
     */
    private void updateViewsState(){
        if (isRecentList()){
            stopLoadingAnimation();
            bgLoading.setVisibility(View.INVISIBLE);

            bgEmpty.setVisibility(recent.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            header.bindRecentHeader();
            header.getItemView().setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);

        } else if (loading){
            startLoadingAnimation();
            bgLoading.setVisibility(View.VISIBLE);
            loadingMessage.setText("Finding Stores...");
            header.getItemView().setVisibility(View.GONE);

        } else if (!results.isEmpty()){
            stopLoadingAnimation();
            bgLoading.setVisibility(View.INVISIBLE);
            bgEmpty.setVisibility(View.INVISIBLE);
            header.getItemView().setVisibility(View.VISIBLE);
            header.bindResultsHeader(results);

        } else {
            stopLoadingAnimation();
            bgLoading.setVisibility(View.VISIBLE);
            loadingMessage.setText("Sorry no stores found");
            header.getItemView().setVisibility(View.GONE);
        }
    }

    public void updateContent(){
        if (!scrolling){
            updateViewsState();
            notifyDataSetChanged();

        } else {
            changed = true;
        }
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        // Applies an update held back during scrolling once scrolling ends; if nothing was held
        // back, nothing is redone.
        if (!scrolling && changed){
            changed = false;
            updateContent();
        }
    }
}
