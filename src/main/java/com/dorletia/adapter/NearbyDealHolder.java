/*
 * Shows one nearby deal in a list row and opens its link when the row is tapped. The constructor
 * finds the row's views and makes the holder its own click listener. bind copies a Deal's text and
 * images into those views and keeps the link, merchant name and domain in fields. onClick later
 * reads those fields to log an analytics event and start WebViewActivity. A holder is reused
 * across rows, so the fields hold whatever the last bound Deal gave them.
 */
package com.dorletia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletia.R;
import com.dorletia.WebViewActivity;
import com.dorletia.adapter.object.Deal;
import com.dorletia.util.ImageUtils;
import com.dorletia.util.MixpanelHelper;

import org.json.JSONException;
import org.json.JSONObject;

class NearbyDealHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView title;
    ImageView logo, type;
    TextView banner;
    TextView retailer;
    /**
     * These are kept from the last bind; url stays null until a Deal with a link is bound, and
     * while it is null a tap does nothing.
     */
    String url, storeName, domain;

    public NearbyDealHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);

        title = (TextView) itemView.findViewById(R.id.nearby_title);
        logo = (ImageView) itemView.findViewById(R.id.nearby_logo);
        type = (ImageView) itemView.findViewById(R.id.nearby_type_icon);
        banner = (TextView) itemView.findViewById(R.id.nearby_banner);
        retailer = (TextView) itemView.findViewById(R.id.nearby_retailer);

        // The type icon is tinted once here, so every image that bind later sets on it shows in
        // the nearby green.
        type.setColorFilter(itemView.getResources().getColor(R.color.nearby_green));
    }

    public void bind(Deal deal){
        title.setText(deal.getTitle());

        retailer.setText(deal.getMerchantName());

        if (deal.getLogoUrl() != null){
            ImageUtils.load(logo, deal.getLogoUrl());
        } else {
            // Without a logo URL a placeholder is set explicitly, so a reused row does not keep
            // the previous deal's logo.
            logo.setImageResource(R.drawable.ic_search_loading);
        }

        type.setImageResource(deal.isCoupon() ? R.drawable.global_coupon : R.drawable.global_deal);

        // INVISIBLE rather than GONE keeps the banner's space, so the row's layout does not shift
        // between deals that expire today and deals that don't.
        banner.setVisibility(deal.expiresToday() ? View.VISIBLE : View.INVISIBLE);

        url = deal.getLink();
        storeName = deal.getMerchantName();
        domain = deal.getDomainName();
    }

    @Override
    public void onClick(View v) {
        if (url != null){

            registerOnMixpanel();

            Intent intent = new Intent(itemView.getContext(), WebViewActivity.class);
            intent.putExtra("title", storeName);
            intent.putExtra("url", url);
            intent.putExtra("nearby", true);
            itemView.getContext().startActivity(intent);

            // The slide transition needs an Activity; with any other context the default
            // transition is used.
            if (itemView.getContext() instanceof Activity){
                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_left_entering,
                        R.anim.shrink_and_fade_out);
            }
        }
    }

    private void registerOnMixpanel(){

        JSONObject props;
        try {
            props = new JSONObject();
            props.put("Site", domain);
            props.put("Type", "Instore");
            props.put("Screen", "Nearby");
            MixpanelHelper.getInstance().track("App: Coupon Click", props);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
