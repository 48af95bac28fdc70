/*
 * Reads one deal from a JSON object into fields. The literal text "null" becomes Java null for the
 * link, logo URL and expiry date, and the expiry keeps only its date part. expiresToday compares
 * that date with the current day, and the getters return the parsed values. A missing key makes
 * the constructor throw JSONException.
 */
package com.dorletia.adapter.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A nearby deal read from one JSON entry of getNearby.
 */
public class Deal {
    String title;
    String merchantName;
    String domainName;
    String link;
    String logoUrl;
    String expireDate;
    boolean isCoupon;

    public Deal(JSONObject data) throws JSONException {
        title = data.getString("Title");
        merchantName = data.getString("MerchantName");
        domainName = data.getString("DomainName");
        link = nullable(data.getString("Link"));
        logoUrl = nullable(data.getString("LogoUrl"));
        isCoupon = data.getBoolean("IsCoupon");

        expireDate = nullable(data.getString("ExpireDate"));
        // removing time in expireDate, we only care about Date
        if (expireDate != null && expireDate.indexOf(' ') > 0) {
            // The test is > 0, not >= 0, so a value that starts with a space is left whole. A date
            // followed by a space and a time keeps only the text before the first space.
            expireDate = expireDate.substring(0, expireDate.indexOf(" "));
        }
    }

    // The text "null" means there is no value
    private static String nullable(String value) {
        return "null".equals(value) ? null : value;
    }

    public boolean expiresToday() {
        if (expireDate == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        try {
            // Both sides are formatted with the same pattern, locale and default time zone, so a
            // stored date with or without leading zeros still matches the current day's text.
            return format.format(format.parse(expireDate)).equals(format.format(new Date()));
        } catch (ParseException e) {
            return false;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getLink() {
        return link;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isCoupon() {
        return isCoupon;
    }
}
