/*
 * Serves as the view holder for both rows of a store's offer list. A parent row describes a coupon
 * or deal, and a child row with its code or claim action appears beneath an opened parent. The
 * constructor picks the kind by whether the view has a store title, and bind or bindChild fills it
 * from a Coupon, drawing expired coupons in the expired colours. A parent tap toggles the coupon's
 * open flag and asks StoreCouponsAdapter to add or remove the child row. A child tap logs an
 * analytics event and opens the offer's link.
 */
package com.dorletia.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletia.R;
import com.dorletia.WebViewActivity;
import com.dorletia.adapter.object.Coupon;
import com.dorletia.util.MixpanelHelper;

import org.json.JSONException;
import org.json.JSONObject;

class StoreCouponHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Shared by all holders and read from resources by the first holder built; 0 means not yet
     * loaded.
     */
    private static int mainColor, expiredColor;

    // Parent
    TextView title, typeLabel, expireDate;
    ImageView typeIcon;

    // Child
    TextView code, claimLabel, copyLabel;
    ImageView copyIcon;
    private View couponLayout, dealLayout;

    private StoreCouponsAdapter storeCouponsAdapter;
    /**
     * Set by whichever bind method ran last, and chooses what onClick does.
     */
    private boolean isChild = false;
    Coupon coupon;

    public StoreCouponHolder(StoreCouponsAdapter storeCouponsAdapter, View itemView) {
        super(itemView);

        itemView.setClickable(true);
        this.storeCouponsAdapter = storeCouponsAdapter;

        title = (TextView) itemView.findViewById(R.id.store_title);

        // A parent row listens on the whole row, while a child row listens only on its click area.
        // The parent-only fields stay null in a child row, so bind is for parent rows only and
        // bindChild for child rows only.
        if (title != null){
            itemView.setOnClickListener(this);
            typeIcon = (ImageView) itemView.findViewById(R.id.store_type_icon);
            typeLabel = (TextView) itemView.findViewById(R.id.store_type_label);
            expireDate = (TextView) itemView.findViewById(R.id.store_expire_date);

        } else {
            itemView.findViewById(R.id.click_area).setOnClickListener(this);

            code = (TextView) itemView.findViewById(R.id.coupon_code);
            dealLayout = itemView.findViewById(R.id.deal_layout);
            couponLayout = itemView.findViewById(R.id.coupon_layout);
            claimLabel = (TextView) itemView.findViewById(R.id.claim_label);
            copyLabel = (TextView) itemView.findViewById(R.id.copy_label);
            copyIcon = (ImageView) itemView.findViewById(R.id.copy_icon);
        }

        if (mainColor == 0){
            mainColor = itemView.getContext().getResources().getColor(R.color.main_color);
            expiredColor = itemView.getContext().getResources().getColor(R.color.deal_expired_title);
        }
    }

    public void bind(Coupon coupon){
        this.coupon = coupon;
        this.isChild = false;

        title.setText(coupon.getDescription());
        typeLabel.setText(coupon.isCoupon() ? "Online Coupon." : "Online Deal.");

        // Only coupons can look expired; a deal keeps the normal colours whatever isExpired
        // returns.
        if (coupon.isCoupon() && coupon.isExpired()){
            title.setTextColor(itemView.getResources().getColor(R.color.deal_expired_title));
            typeLabel.setTextColor(itemView.getResources().getColor(R.color.deal_expired_title));

            expireDate.setTextColor(itemView.getResources().getColor(R.color.deal_expired));
            typeIcon.setImageResource(R.drawable.global_coupon_expired);
            expireDate.setText("Expired.");

        } else {
            title.setTextColor(itemView.getResources().getColor(R.color.deal_title));
            typeLabel.setTextColor(itemView.getResources().getColor(R.color.deal_subtitle));

            expireDate.setTextColor(itemView.getResources().getColor(R.color.deal_subtitle));
            typeIcon.setImageResource(coupon.isCoupon() ? R.drawable.global_coupon : R.drawable.global_deal);

            // A null or empty date clears the text, so a reused row never shows the previous
            // coupon's date.
            if (coupon.getExpireDate() != null && !coupon.getExpireDate().isEmpty()){
                expireDate.setText("Expires " + coupon.getExpireDate() + ".");
            } else {
                expireDate.setText("");
            }
        }
    }

    public void bindChild(Coupon coupon){
        this.coupon = coupon;
        this.isChild = true;

        // A coupon shows its code and hides the deal layout; a deal shows the deal layout with the
        // claim label.
        if (coupon.isCoupon()){
            code.setText(coupon.getCode());
            copyLabel.setText(R.string.copy_label);
            dealLayout.setVisibility(View.INVISIBLE);

        } else {
            claimLabel.setText(R.string.claim_label);
            dealLayout.setVisibility(View.VISIBLE);
        }

        // The colours are set in both branches because holders are reused and would otherwise keep
        // an earlier coupon's expired look.
        if (coupon.isCoupon() && coupon.isExpired()){
            code.setTextColor(expiredColor);
            copyLabel.setTextColor(expiredColor);
            copyIcon.setImageResource(R.drawable.retailer_coupon_paste_expired);
            couponLayout.setBackgroundResource(R.drawable.bg_line_expired);

        } else {
            code.setTextColor(mainColor);
            copyLabel.setTextColor(mainColor);
            copyIcon.setImageResource(R.drawable.retailer_coupon_paste);
            couponLayout.setBackgroundResource(R.drawable.bg_line);
        }
    }

    @Override
    public void onClick(final View v) {
        // The tapped view is disabled for 300 ms so a quick double tap can't toggle the row twice
        // or open the link twice.
        v.setEnabled(false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 300);

        if (!isChild){
            // Flipping the flag only marks the coupon; update then inserts or removes the child
            // row to match.
            coupon.setOpen(!coupon.isOpen());
            storeCouponsAdapter.update();

        } else if (coupon.isOnline()) {
            registerOnMixpanel("Online");

            // A coupon with a code puts it on the clipboard before the link opens; without a code
            // only a toast is shown.
            if (coupon.getCode() != null){
                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DorleTia Code", coupon.getCode());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(v.getContext(), "Code copied", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(v.getContext(), "Promotion activated", Toast.LENGTH_LONG).show();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink()));
            // NEW_TASK lets the link open from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);

        } else {
            // Other offers open in the in-app WebViewActivity, tracked with the "Instore" type.
            registerOnMixpanel("Instore");

            Intent intent = new Intent(itemView.getContext(), WebViewActivity.class);
            intent.putExtra("title", coupon.getDescription());
            intent.putExtra("url", coupon.getLink());
            itemView.getContext().startActivity(intent);

            if (itemView.getContext() instanceof Activity){
                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_left_entering,
                        R.anim.shrink_and_fade_out);
            }
        }
    }

    private void registerOnMixpanel(String type){

        JSONObject props;
        try {
            props = new JSONObject();
            // The site reported is the adapter's domain, which is the same for every row in the
            // list.
            props.put("Site", storeCouponsAdapter.getDomain());
            props.put("Type", type);
            props.put("App Screen", "Store View");
            MixpanelHelper.getInstance().track("App: Coupon Click", props);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View findViewById(int res){
        return itemView.findViewById(res);
    }

    public boolean isChild() {
        return isChild;
    }

}
