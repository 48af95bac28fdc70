/*
 * Blocking HTTP GET calls to the deals backend, each tagged with the device's ANDROID_ID as ref.
 * Every public method builds its query URL, fetches the body through get and readStream, and
 * parses the JSON into Deal, Store or DetailedStore objects. A failed request gives a null body;
 * the list methods then return an empty list and the store methods return null, and every
 * exception stays inside this class.
 */
package com.dorletia;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.dorletia.adapter.object.Deal;
import com.dorletia.adapter.object.DetailedStore;
import com.dorletia.adapter.object.Store;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAPI {
    public static ArrayList<Deal> getNearbyDeals(Context context, Location location) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String urlString = "https://api.deals-directory.example/api/Mobile/getNearby?ref=" + id;

        if(location != null) {
            // Locale.US keeps '.' as the decimal mark and %f prints six decimals, so 40.5 and
            // -3.25 become locn=40.500000,-3.250000; with no location the parameter is left out.
            urlString += String.format(Locale.US, "&locn=%f,%f", location.getLatitude(), location.getLongitude());

            Log.d(ServerAPI.class.getSimpleName(), urlString);
        }

        // A null body makes the JSONArray constructor throw, which the catch turns into an empty
        // list.
        String data = get(urlString);

        ArrayList<Deal> deals = new ArrayList<>();

        try {
            JSONArray result = new JSONArray(data);

            // An element that fails to parse ends the loop; deals already added are still
            // returned.
            for(int i = 0; i < result.length(); i++) {
                Deal deal = new Deal(result.getJSONObject(i));

                if(deal != null)
                    deals.add(deal);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return deals;
    }

    public static ArrayList<Store> searchStores(Context context, String query) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Encode the whole query so characters like '&' stay inside the id parameter
        String encodedQuery;
        try {
            // URLEncoder writes spaces as '+', which is swapped for %20; a literal plus was
            // already encoded as %2B, so only spaces change. Example: a&b c becomes a%26b%20c.
            encodedQuery = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        } catch(UnsupportedEncodingException e) {
            // This fallback encodes spaces only.
            encodedQuery = query.replaceAll(" ", "%20");
        }

        String urlString = "https://api.deals-directory.example/api/Mobile/getStores?ref=" + id + "&id=" + encodedQuery;
        String data = get(urlString);

        ArrayList<Store> stores = new ArrayList<>();

        try {
            // A null body is checked here and simply gives an empty list.
            if(data != null) {
                JSONArray stArray = new JSONArray(data);
                for(int i = 0; i < stArray.length(); i++) {
                    Store st = new Store(stArray.getJSONObject(i));

                    if(st != null)
                        stores.add(st);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return stores;
    }

    /**
     * Fetches one store's full record (full=y) by domain; a null body or unparsable JSON gives
     * null.
     */
    public static DetailedStore getStore(Context context, String domain) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // encodeParam returns null for a null domain, which string concatenation writes as the
        // text null.
        String urlString = "https://api.deals-directory.example/api/Mobile/getCodes?ref=" + id + "&id=" + encodeParam(domain) + "&full=y";
        String data = get(urlString);

        DetailedStore ds;

        try {
            ds = new DetailedStore(new JSONObject(data));
        } catch(Exception ex) { ex.printStackTrace(); ds = null; }

        return ds;
    }

    /**
     * Sends the same getCodes request as getStore and parses the reply the same way.
     */
    public static DetailedStore getStoreDeals(Context context, String domain) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String urlString = "https://api.deals-directory.example/api/Mobile/getCodes?ref=" + id + "&id=" + encodeParam(domain) + "&full=y";
        String data = get(urlString);

        DetailedStore ds;

        try {
            ds = new DetailedStore(new JSONObject(data));
        } catch(Exception ex) { ex.printStackTrace(); ds = null; }

        return ds;
    }

    /**
     * Same encoding as searchStores, with null passed straight through.
     */
    private static String encodeParam(String value) {
        if(value == null)
            return null;
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch(UnsupportedEncodingException e) {
            return value.replaceAll(" ", "%20");
        }
    }

    /**
     * Returns the body, or null on any failure, including HTTP error statuses, for which
     * getInputStream throws. The finally disconnect runs only after readStream has consumed the
     * body, since the return value is computed first.
     */
    private static String get(String url) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());

            // read the response into a string
            return readStream(in);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(connection != null)
                connection.disconnect();
        }

        return null;
    }

    /**
     * Copies the stream one byte at a time into memory and decodes it with the platform default
     * charset; an empty body gives an empty string, not null.
     */
    private static String readStream(InputStream is) {
        String inputStreamString = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while(i != -1) {
                bo.write(i);
                i = is.read();
            }

            inputStreamString = bo.toString();
        } catch(IOException e) {
            // A body cut short is a failed request, as in get.
            return null;
        }
        return inputStreamString;
    }
}
