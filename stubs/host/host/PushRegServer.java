/*
 * Stand-in for the push-registration server (the code's apsota hosts), on the shared listener:
 * /apsota/reg.do registers a push id (rid) with the phone's imei, model, Android and ROM version,
 * /apsota/logout.do drops one. It keeps the registered ids and answers "success" to a register of
 * an id that the push service handed out or a logout of a kept id, and "fail" otherwise. While it
 * is down (PushService's server:off) it answers 503. Each request is printed.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushRegServer {
    /** The registered ids and the query that registered each. */
    public static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();
    /** Each request's path and query, with its answer. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();
    private static volatile boolean sUp = true;

    private PushRegServer() {
    }

    public static void start() throws IOException {
        REGISTERED.clear();
        REQUESTS.clear();
        ISSUED.clear();
        sUp = true;
        Servers.handle("/apsota/reg.do", PushRegServer::answer);
        Servers.handle("/apsota/logout.do", PushRegServer::answer);
    }

    /** An id that the push service handed out. */
    static void issued(String rid) {
        ISSUED.add(rid);
    }

    public static void setUp(boolean up) {
        sUp = up;
    }

    private static void answer(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        String rid = null;
        for (String kv : (query == null ? "" : query).split("&")) {
            if (kv.startsWith("rid=")) {
                rid = kv.substring(4);
            }
        }
        boolean register = ex.getRequestURI().getPath().endsWith("/reg.do");
        boolean known = rid != null && (register ? ISSUED.contains(rid) : REGISTERED.containsKey(rid));
        if (sUp && known && register) {
            REGISTERED.put(rid, query);
        } else if (sUp && known) {
            REGISTERED.remove(rid);
        }
        String result = !sUp ? null : known ? "success" : "fail";
        String line = ex.getRequestURI() + " -> " + (result == null ? "503" : result);
        REQUESTS.add(line);
        System.out.println("-- push-registration server: " + line);
        byte[] body = (result == null ? "" : result).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(result == null ? 503 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
