/*
 * Replacement for the deals server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers what ServerAPI asks from a JSON data file (stubs/server/deals.json, or another
 * file it is given), and serves the logo images of stubs/server/logos. The app reaches it through
 * the JVM settings http.proxyHost and http.proxyPort (useAsProxy), with its URLs unchanged.
 */
package com.dorletia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DealsServer {
    public static final File DEFAULT_DATA = new File("stubs/server/deals.json");
    private static final File LOGOS = new File("stubs/server/logos");

    private final JSONObject data;
    private final HttpServer server;

    public DealsServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Sends the JVM's plain HTTP requests to this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        try {
            if (path.equals("/api/Mobile/getStores")) {
                send(exchange, 200, "application/json", searchStores(query.get("id")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/Mobile/getCodes")) {
                JSONObject store = storeDetails(query.get("id"));
                if (store == null) {
                    send(exchange, 404, "text/plain", "Unknown store".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", store.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/api/Mobile/getNearby")) {
                send(exchange, 200, "application/json", nearbyDeals(query.get("locn")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/logos/") && new File(LOGOS, path.substring(7)).isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(LOGOS.toPath().resolve(path.substring(7))));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Stores whose display name or domain contains the text, ignoring case.
     */
    private JSONArray searchStores(String text) throws JSONException {
        JSONArray found = new JSONArray();
        String needle = text == null ? "" : text.toLowerCase(Locale.US);
        JSONArray stores = data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            String name = store.getString("DisplayName");
            String domain = store.getString("DomainName");
            if (name.toLowerCase(Locale.US).contains(needle) || domain.toLowerCase(Locale.US).contains(needle)) {
                found.put(new JSONObject().put("DisplayName", name).put("DomainName", domain));
            }
        }
        return found;
    }

    /**
     * The store of that domain with each coded entry's IsExpired worked out from its ExpireDate,
     * or null for a domain that the data doesn't hold.
     */
    private JSONObject storeDetails(String domain) throws JSONException {
        JSONArray stores = data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            if (store.getString("DomainName").equalsIgnoreCase(domain)) {
                JSONObject details = new JSONObject(store.toString());
                markExpired(details.getJSONArray("Coupons"));
                markExpired(details.getJSONArray("InstoreOffers"));
                return details;
            }
        }
        return null;
    }

    private static void markExpired(JSONArray entries) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.has("Code")) {
                boolean expired;
                try {
                    String date = entry.getString("ExpireDate").split(" ")[0];
                    expired = format.parse(date).before(format.parse(format.format(new Date())));
                } catch (ParseException e) {
                    expired = false;
                }
                entry.put("IsExpired", expired);
            }
        }
    }

    /**
     * The deals, nearest first when a "lat,lng" location is given, else in data order.
     */
    private JSONArray nearbyDeals(String location) throws JSONException {
        JSONArray deals = data.getJSONArray("deals");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < deals.length(); i++) {
            list.add(deals.getJSONObject(i));
        }
        if (location != null) {
            String[] parts = location.split(",");
            final double lat = Double.parseDouble(parts[0]);
            final double lng = Double.parseDouble(parts[1]);
            Collections.sort(list, (a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
        }
        return new JSONArray(list);
    }

    private static double distance(JSONObject deal, double lat, double lng) {
        double dLat = deal.optDouble("Lat") - lat;
        double dLng = (deal.optDouble("Lng") - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }
}
