package phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.android.volley.toolbox.HurlStack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the phone's HTTP stack under Volley: Android's HttpURLConnection (OkHttp) sends a
 * url's characters that a request line can't carry (a space in a typed address, non-ASCII text)
 * percent-encoded, as UTF-8. The host's (the JDK's) sends them raw, and a space there ends the
 * request line's url, so the server would never see the rest of the query. Volley's connection is
 * opened here with the url as the phone would send it; everything else is Volley's own.
 */
@Implements(value = HurlStack.class, isInAndroidSdk = false)
public class ShadowHurlStack {

    @RealObject
    private HurlStack realStack;

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return reflector(HurlStackReflector.class, realStack).createConnection(new URL(asSent(url.toString())));
    }

    /** The url with spaces, quotes, angle brackets, braces, pipes, backslashes, carets, backticks and non-ASCII percent-encoded. */
    static String asSent(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                out.append('%').append(String.format("%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    @ForType(HurlStack.class)
    interface HurlStackReflector {
        @Direct
        HttpURLConnection createConnection(URL url);
    }
}
