package com.dorletia.adapter.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    String displayName;
    String domainName;

    public Store(JSONObject data) throws JSONException {
        displayName = data.getString("DisplayName");
        domainName = data.getString("DomainName");
    }

    public Store(String displayName, String domainName) {
        this.displayName = displayName;
        this.domainName = domainName;
    }

    /**
     * Equality, and so the hash code, uses domainName alone. Two stores with the same domain but
     * different display names are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Store) {
            return ((Store) other).getDomainName().equals(domainName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return domainName.hashCode();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomainName() {
        return domainName;
    }
}
