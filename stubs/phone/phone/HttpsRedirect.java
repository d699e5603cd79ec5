package phone;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the phone's route to an https host the app hard-codes and that can't be reached
 * from here: the Foursquare venues search (api.foursquare.com). Requests to that host go over
 * http to the same host, which the phone's proxy setting (http.proxyHost, Phone.boot) sends to the
 * stand-in server; every other https URL keeps the JVM's own https handler.
 */
public final class HttpsRedirect {

    private static final List<String> HOSTS = Arrays.asList("api.foursquare.com");

    private HttpsRedirect() {
    }

    /** Installs the https handler once per JVM (the JVM allows a single factory). */
    public static synchronized void install() {
        if (System.getProperties().get("phone.https.redirect") != null) {
            return;
        }
        try {
            // The JVM's https handler, reached later through a URL made in this one's context.
            final URL standard = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(standard) : null);
            System.getProperties().put("phone.https.redirect", Boolean.TRUE);
        } catch (MalformedURLException | Error e) {
            throw new IllegalStateException("the https redirect can't be installed", e);
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URL standard;

        Handler(URL standard) {
            this.standard = standard;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            return target(u).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        private URL target(URL u) throws MalformedURLException {
            if (HOSTS.contains(u.getHost().toLowerCase())) {
                return new URL("http", u.getHost(), -1, u.getFile());
            }
            return new URL(standard, u.toExternalForm());
        }
    }
}
