/*
 * Serves as the view holder for two kinds of row in the store search list: a store row and the
 * list's header. The constructor tells them apart by whether the view contains the store title,
 * and only a header holds the clear button, which later decides what a tap does. Taps reach
 * SearchResultsAdapter through its static getInstance. A store tap adds the store to the recent
 * list and opens StoreActivity; a clear tap empties the recent list.
 */
package com.dorletia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletia.R;
import com.dorletia.StoreActivity;
import com.dorletia.adapter.object.Store;
import com.dorletia.util.Utils;

import java.util.ArrayList;

public class SearchResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by bindStore and read when the row is tapped, so a store row must be bound before it can
     * be clicked.
     */
    Store store;
    TextView title;
    ImageView magnifier, clearButton;

    public SearchResultHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.search_row_store);

        // No store title means the header layout; clicks on the whole header are turned off and
        // only the clear button listens.
        if (title == null){
            title = (TextView) itemView.findViewById(R.id.header_message);
            clearButton = (ImageView) itemView.findViewById(R.id.header_clear);

            itemView.setOnClickListener(null);
            clearButton.setOnClickListener(this);

        } else {
            magnifier = (ImageView) itemView.findViewById(R.id.search_row_magnifier);
            itemView.setOnClickListener(this);
        }
    }

    /**
     * For store rows only: the header never sets magnifier, so it stays null there.
     */
    public void bindStore(Store store, boolean showMagnifier){
        this.store = store;

        title.setText(store.getDisplayName());

        magnifier.setVisibility(showMagnifier ? View.VISIBLE : View.GONE);
    }

    /**
     * For the header only. The text follows the count: zero gives "No results found", one gives "1
     * Result Found:", and 12 gives "12 Results Found:". The clear button is hidden because it only
     * clears recent searches.
     */
    public void bindResultsHeader(ArrayList<Store> results){

        String str;
        if (results.isEmpty()){
            str = "No results found";

        } else if (results.size() == 1){
            str = "1 Result Found:";

        } else {
            str = results.size() + " Results Found:";
        }

        title.setText(str);
        clearButton.setVisibility(View.GONE);
    }

    public void bindRecentHeader(){
        title.setText("Recent Searches:");
        clearButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // A null clearButton marks a store row; on the header the only listener is the clear
        // button, so the else branch handles its tap.
        if (clearButton == null){
            if (SearchResultsAdapter.getInstance() != null){
                SearchResultsAdapter.getInstance().addToRecentList(store);
            }

            // Hide the keyboard first and open the store a moment later
            Utils.hideKeyboard(itemView);
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(itemView.getContext(), StoreActivity.class);
                    intent.putExtra("store", store.getDisplayName());
                    intent.putExtra("domain", store.getDomainName());
                    itemView.getContext().startActivity(intent);

                    if (itemView.getContext() instanceof Activity){
                        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_left_entering,
                                R.anim.shrink_and_fade_out);
                    }
                }
            }, 200);

        } else {
            if (SearchResultsAdapter.getInstance() != null){
                SearchResultsAdapter.getInstance().clearRecentList();
            }
        }
    }

    public View getItemView() {
        return itemView;
    }
}
