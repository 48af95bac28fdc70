/*
 * Backs a store's offer list with a flat list that mixes Coupon objects and child markers. Each
 * marker is a timestamp placed right after an open coupon and becomes a child row showing that
 * coupon's code or claim action. Any non-Coupon item has view type 1 and binds the item just
 * before it. update keeps the markers in step with each coupon's open flag and animates the
 * changes.
 */
package com.dorletia.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorletia.R;
import com.dorletia.adapter.object.Coupon;

import java.util.ArrayList;

public class StoreCouponsAdapter extends RecyclerView.Adapter<StoreCouponHolder> {

    Context context;
    private String domain;
    /**
     * A raw list because it holds both Coupon items and the Long markers added by insertAnimating.
     */
    ArrayList coupons;
    private RecyclerView recyclerView;

    public StoreCouponsAdapter(Context context, ArrayList coupons, String domain) {
        this.context = context;
        this.coupons = coupons;
        this.domain = domain;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public StoreCouponHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 0 ?
                new StoreCouponHolder(this, View.inflate(parent.getContext(), R.layout.store_parent_row, null)) :
                new StoreCouponHolder(this, View.inflate(parent.getContext(), R.layout.store_child_row, null));
    }

    @Override
    public void onBindViewHolder(StoreCouponHolder holder, int position) {
        if (getItemViewType(position) == 0){
            holder.bind((Coupon) coupons.get(position));

        } else {
            // A child row binds the coupon one position above it, which is the parent its marker
            // was inserted after.
            holder.bindChild((Coupon) coupons.get(position - 1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return coupons.get(position) instanceof Coupon ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public void setCoupons(ArrayList coupons) {
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    /**
     * Example: [A open, B, C] gets a marker inserted at 1, giving [A, m, B, C], while [A closed,
     * m] has its marker removed. The loop stops before the last item because each step reads the
     * next one, so an open last coupon is handled after the loop.
     */
    public void update(){
        int i = 0;
        while (i < coupons.size() - 1) {
            if (!(coupons.get(i) instanceof Coupon)){
                // A marker not directly after an open coupon is removed; i is not advanced,
                // because the next item has moved into its place.
                coupons.remove(i);
                notifyItemRemoved(i);
                continue;
            }

            Coupon coupon = (Coupon) coupons.get(i);
            boolean nextIsCoupon = coupons.get(i + 1) instanceof Coupon;

            if (coupon.isOpen()){
                if (nextIsCoupon){
                    insertAnimating(i + 1);
                }
                // Skip the child row of the open coupon
                i++;

            } else if (!nextIsCoupon){
                coupons.remove(i + 1);
                notifyItemRemoved(i + 1);
            }
            i++;
        }

        Object last = coupons.get(coupons.size() - 1);
        if (last instanceof Coupon && ((Coupon) last).isOpen()){
            insertAnimating(coupons.size());
        }
    }

    private void insertAnimating(int childPosition){
        coupons.add(childPosition, System.currentTimeMillis());
        notifyItemInserted(childPosition);

        if (recyclerView != null){
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (manager != null){
                // Scrolls only when the new child row is not already fully in view.
                if (manager.findLastCompletelyVisibleItemPosition() < childPosition){
                    recyclerView.smoothScrollToPosition(childPosition);
                }
            }
        }
    }

    public String getDomain() {
        return domain;
    }
}
