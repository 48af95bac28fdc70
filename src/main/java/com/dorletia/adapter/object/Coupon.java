/*
 * Builds one coupon or offer entry from a JSON object and then holds it as a mutable bean. The
 * constructor reads the keys every entry needs, then branches on whether a "Code" key exists: with
 * it, code, quality, votes, rate and the pin and expiry flags are all read; without it, only
 * "Title" fills description and the remaining fields keep Java defaults. The online flag comes
 * from the caller, and the open flag starts false; both change only through their setters.
 */
package com.dorletia.adapter.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon {
    /**
     * Set from the constructor argument: DetailedStore passes true for entries in its "Coupons"
     * array and false for "InstoreOffers".
     */
    private boolean online;
    /**
     * Never read from JSON, so every new Coupon starts closed until setOpen is called.
     */
    private boolean open;

    String code;
    String codeQuality;
    String description;
    String link;
    String lastSucessDate;
    String expireDate;
    int successVotes;
    int totalVotes;
    int successRate;
    boolean isPinned;
    boolean isCoupon;
    boolean isExpired;

    /**
     * A missing or mistyped required key throws JSONException, so no partly built Coupon escapes.
     */
    public Coupon(JSONObject data, boolean isOnline) throws JSONException {
        this.online = isOnline;

        link = data.getString("Link");
        isCoupon = data.getBoolean("IsCoupon");

        expireDate = data.getString("ExpireDate");
        // The literal text "null" is turned into Java null, so callers only need one null test.
        if ("null".equals(expireDate)) {
            expireDate = null;
        }
        // removing time in expireDate, we only care about Date
        if (expireDate != null && expireDate.indexOf(' ') > 0) {
            expireDate = expireDate.substring(0, expireDate.indexOf(" "));
        }

        // Once "Code" is present, the eight keys read below it are required too and throw if
        // absent.
        if ( data.has("Code")) {
            code = data.getString("Code");
            if ("null".equals(code)) {
                code = null;
            }
            // Unlike code, these strings get no "null" mapping and may hold that literal text.
            codeQuality = data.getString("CodeQuality");
            description = data.getString("Description");
            lastSucessDate = data.getString("LastSuccessDate");
            successVotes = data.getInt("SuccessVotes");
            totalVotes  = data.getInt("TotalVotes");
            successRate = data.getInt("SuccessRate");
            isPinned = data.getBoolean("IsPinned");
            isExpired = data.getBoolean("IsExpired");

        } else  { // entries without a code only carry a title
            // Code stays null and votes, rate and pin stay 0 or false for these title-only
            // entries.
            description = data.getString("Title");

            isExpired = false;
        }

    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeQuality() {
        return codeQuality;
    }

    public void setCodeQuality(String codeQuality) {
        this.codeQuality = codeQuality;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLastSucessDate() {
        return lastSucessDate;
    }

    public void setLastSucessDate(String lastSucessDate) {
        this.lastSucessDate = lastSucessDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public int getSuccessVotes() {
        return successVotes;
    }

    public void setSuccessVotes(int successVotes) {
        this.successVotes = successVotes;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public void setTotalVotes(int totalVotes) {
        this.totalVotes = totalVotes;
    }

    public int getSuccessRate() {
        return successRate;
    }

    public void setSuccessRate(int successRate) {
        this.successRate = successRate;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setIsPinned(boolean isPinned) {
        this.isPinned = isPinned;
    }

    public boolean isCoupon() {
        return isCoupon;
    }

    public void setIsCoupon(boolean isCoupon) {
        this.isCoupon = isCoupon;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
