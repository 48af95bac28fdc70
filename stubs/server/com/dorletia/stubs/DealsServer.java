/*
 * Replacement for the deals server, which can't be had here: a small HTTPS server on 127.0.0.1
 * that answers what ServerAPI asks from a JSON data file (stubs/server/deals.json, or another
 * file it is given), and a plain HTTP one that serves the logo images of stubs/server/logos. The
 * app reaches them through the JVM settings https.proxyHost, https.proxyPort, http.proxyHost and
 * http.proxyPort (useAsProxy), with its URLs unchanged. The HTTPS server's certificate for the
 * app's host is made with the JDK's keytool when first needed, and only this JVM trusts it.
 */
package com.dorletia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DealsServer {
    public static final File DEFAULT_DATA = new File("stubs/server/deals.json");
    private static final File LOGOS = new File("stubs/server/logos");

    private static final String HOST = "api.deals-directory.example";
    private static final char[] PASSWORD = "deals-server".toCharArray();
    private static SSLContext tls;

    private final JSONObject data;
    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;

    public DealsServer(File dataFile) throws IOException, JSONException, GeneralSecurityException, InterruptedException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logos/", this::handle);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this::handle);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::acceptTunnels).start();
    }

    /**
     * Sends the JVM's HTTP requests to this server, and its HTTPS requests through a tunnel to the
     * HTTPS server, trusting that server's certificate.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        secure.stop(0);
        server.stop(0);
    }

    /**
     * A key and certificate for the app's host, made once, used by the server and trusted by the
     * client side.
     */
    private static synchronized SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (tls == null) {
            File store = new File(Files.createTempDirectory("deals-server").toFile(), "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /**
     * Answers each proxy CONNECT and then passes the bytes both ways between the client and the
     * HTTPS server.
     */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> connect(client)).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void connect(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", secure.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the CONNECT request ends with an empty line
            int last = 0;
            while (last != 0x0d0a0d0a) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last = (last << 8) | b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pass(in, target));
            up.start();
            pass(target.getInputStream(), c);
            up.join();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void pass(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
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
