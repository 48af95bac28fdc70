/*
 * Parses a store's detail JSON into its names, logo, helper text and two Coupon lists. Entries
 * under "Coupons" are built with online true and those under "InstoreOffers" with online false.
 * Both arrays are required, and any malformed entry aborts the whole parse with JSONException.
 */
package com.dorletia.adapter.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailedStore {
    String siteName;
    String domainName;
    String logoUrl;
    String helpers;
    ArrayList<Coupon> coupons;
    ArrayList<Coupon> offers;

    public DetailedStore(JSONObject data) throws JSONException {
        siteName    = data.getString("SiteName");
        domainName  = data.getString("DomainName");
        logoUrl     = data.getString("LogoUrl");
        // Only logoUrl maps the text "null" to Java null; helpers may still hold that literal
        // text.
        if ("null".equals(logoUrl)) {
            logoUrl = null;
        }
        helpers     = data.getString("Helpers");

        coupons = new ArrayList<>();
        JSONArray couponsArr = data.getJSONArray("Coupons");
        // List order follows the JSON array order; an empty array gives an empty list, not null.
        for (int i = 0; i < couponsArr.length(); ++i) {
            JSONObject couponObj = couponsArr.getJSONObject(i);
            coupons.add(new Coupon(couponObj, true));
        }

        offers = new ArrayList<>();
        couponsArr = data.getJSONArray("InstoreOffers");
        for (int i = 0; i < couponsArr.length(); ++i) {
            JSONObject couponObj = couponsArr.getJSONObject(i);
            offers.add(new Coupon(couponObj, false));
        }

    }

    public String getSiteName() {
        return siteName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getHelpers() {
        return helpers;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this store's coupons.
     */
    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    public ArrayList<Coupon> getOffers() {
        return offers;
    }
}
