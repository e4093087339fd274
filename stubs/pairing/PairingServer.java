/*
 * Stand-in for the pairing server, which can't be had here: it serves the two calls that
 * GarminPairActivity makes, on 127.0.0.1 only. Run: java stubs/pairing/PairingServer.java PORT CODE...
 */
package pairing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PairingServer {

    /** The codes that the watches show. */
    private final Set<String> codes;
    /** Each bound code with the query that bound it (device_id, tenant_id). */
    public final Map<String, Map<String, String>> binds = new ConcurrentHashMap<>();
    private final HttpServer http;

    public PairingServer(int port, Collection<String> watchCodes) throws IOException {
        codes = new HashSet<>(watchCodes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/watch/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String method = ex.getRequestMethod();
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String code = q.get("code");
                int status = 404;
                byte[] body = new byte[0];
                if (path.equals("/api/watch/pair-check") && method.equals("GET")) {
                    status = 200;
                    body = ("{\"exists\": " + codes.contains(code) + "}").getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/api/watch/bind") && method.equals("POST") && codes.contains(code)) {
                    // A watch stays bound to the first device that binds it; another device is refused.
                    Map<String, String> had = binds.get(code);
                    if (had != null && !had.get("device_id").equals(q.get("device_id"))) {
                        status = 409;
                    } else {
                        binds.put(code, q);
                        System.out.println("bound " + code + " -> " + q.get("device_id")
                                + (q.containsKey("tenant_id") ? " (tenant " + q.get("tenant_id") + ")" : ""));
                        status = 200;
                    }
                }
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        PairingServer server = new PairingServer(Integer.parseInt(args[0]),
                Arrays.asList(args).subList(1, args.length));
        System.out.println("pairing server at " + server.url());
    }
}
