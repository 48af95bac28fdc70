/*
 * Loads deals near a given location on a background thread and shows them in a RecyclerView, one
 * NearbyDealHolder per deal. The list starts empty, so nothing is shown until the load ends. The
 * LoadingListener hears of failure through onError, which is called on the worker thread. It hears
 * of success through onLoad, which is called on the main thread after the new list is swapped in.
 */
package com.dorletia.adapter;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorletia.R;
import com.dorletia.ServerAPI;
import com.dorletia.adapter.object.Deal;
import com.dorletia.util.LoadingListener;
import com.dorletia.util.Utils;

import java.util.ArrayList;

public class NearbyDealsAdapter extends RecyclerView.Adapter<NearbyDealHolder> {

    ArrayList<Deal> deals;
    Context context;

    public NearbyDealsAdapter(final Context context, final Location userLocation, final LoadingListener loadingListener) {

        this.context = context;
        deals = new ArrayList<>();

        new Thread() {
            @Override
            public void run() {

                // The worker thread gets its own Looper before anything runs on it; prepare is
                // skipped if one already exists, since preparing twice throws.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                if (!Utils.isOnline(context)) {
                    loadingListener.onError("You're not connected to the internet");

                } else {
                    final ArrayList<Deal> loaded = ServerAPI.getNearbyDeals(context, userLocation);

                    // An empty result is reported as a server failure, so a location with no deals
                    // reaches onError rather than onLoad.
                    if (loaded.isEmpty()) {
                        loadingListener.onError("Could not connect with the server");

                    } else {
                        // The list is replaced and the adapter notified on the main thread, before
                        // onLoad is called.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                deals = loaded;
                                notifyDataSetChanged();
                                loadingListener.onLoad();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public NearbyDealHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NearbyDealHolder(View.inflate(parent.getContext(), R.layout.nearby_row, null));
    }

    @Override
    public void onBindViewHolder(NearbyDealHolder holder, int position) {
        holder.bind(deals.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 0 and every later row gets type 1; onCreateViewHolder ignores the
        // type and inflates the same row layout for both.
        return position > 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }
}
