package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for DNS and TLS: makes the unmodified app code that opens https://app-backend.example/...
 * or https://app.example/... talk to the local API stand-in (ApiStub) over plain HTTP instead,
 * and refuses every other https host (keeps Firebase etc. off the network).
 * URL.setURLStreamHandlerFactory may be called once per JVM; Robolectric may load this class in several
 * sandboxes, so the "installed" flag and the target live in system properties, not in statics.
 */
public final class HttpsToLocal {
    private static final String INSTALLED = "standin.https.factory.installed";
    private static final String TARGET = "standin.https.target";     // e.g. 127.0.0.1:43210
    private static final java.util.List<String> HOSTS = java.util.Arrays.asList("app-backend.example", "app.example");

    public static synchronized void redirectTo(String hostPort) {
        System.setProperty(TARGET, hostPort);
        if (System.getProperty(INSTALLED) != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        System.setProperty(INSTALLED, "true");
    }

    static final class Handler extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }

        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            if (!HOSTS.contains(u.getHost())) throw new IOException("test: no network for " + u.getHost());
            URL local = new URL("http://" + System.getProperty(TARGET) + u.getFile());
            return p == null ? local.openConnection() : local.openConnection(p);
        }
    }
}
