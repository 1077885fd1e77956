/*
 * The one listener that the stand-in servers share. stubs/hosts points every host name that the
 * code names at this machine, and the code leaves the port at 80, so each stand-in adds its paths
 * to this one server on the loopback address.
 */
package host;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Servers {
    private static HttpServer sServer;
    private static final Map<String, HttpHandler> HANDLERS = new HashMap<>();
    private static boolean sReachable = true;

    private Servers() {
    }

    /** Serves the path with the handler, starting the listener on first use. */
    public static synchronized void handle(String path, HttpHandler handler) throws IOException {
        HANDLERS.put(path, handler);
        if (!sReachable) {
            return;
        }
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    80), 0);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
        try {
            sServer.removeContext(path);
        } catch (IllegalArgumentException none) {
            // the path was not served yet
        }
        sServer.createContext(path, handler);
    }

    /**
     * The phone has a network, or none (Device.setNetwork): without one, nothing here can be
     * reached, and the connections that were open end; with one again, every path is served.
     */
    public static synchronized void reachable(boolean on) {
        if (on == sReachable) {
            return;
        }
        sReachable = on;
        if (!on && sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        try {
            for (Map.Entry<String, HttpHandler> e : new HashMap<>(HANDLERS).entrySet()) {
                handle(e.getKey(), e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the listener and forgets the paths; the next handle() starts a new one. */
    public static synchronized void stop() {
        HANDLERS.clear();
        sReachable = true;
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }
}
