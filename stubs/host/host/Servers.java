/*
 * The one listener that the stand-in servers share. stubs/hosts points every host name that the
 * code names at this machine, and the code leaves the port at 80, so each stand-in adds its paths
 * to this one server on the loopback address.
 */
package host;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class Servers {
    private static HttpServer sServer;

    private Servers() {
    }

    /** Serves the path with the handler, starting the listener on first use. */
    public static synchronized void handle(String path, HttpHandler handler) throws IOException {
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

    /** Stops the listener; the next handle() starts a new one. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }
}
