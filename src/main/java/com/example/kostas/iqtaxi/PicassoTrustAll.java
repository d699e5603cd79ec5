/*
 * Supplies one shared Picasso whose downloader changes every https connection it opens so that any
 * server certificate chain and any hostname are accepted. This lets images load from hosts whose
 * certificates would otherwise fail the check. Plain http connections are left as they are.
 */
package com.example.kostas.iqtaxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A Picasso that loads images over https from hosts whose certificate it can't check, as the
 * flag images' host.
 */
public class PicassoTrustAll {

    /**
     * Built lazily on the first getInstance call and then reused; it is built from the application
     * context, so no activity is held.
     */
    private static Picasso mInstance;

    public static Picasso getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new UrlConnectionDownloader(context.getApplicationContext()) {
                        @Override
                        protected HttpURLConnection openConnection(Uri uri) throws IOException {
                            HttpURLConnection connection = super.openConnection(uri);
                            // Only https connections get the replaced socket factory and hostname
                            // verifier.
                            if (connection instanceof HttpsURLConnection) {
                                trustAll((HttpsURLConnection) connection);
                            }
                            return connection;
                        }
                    })
                    .build();
        }
        return mInstance;
    }

    @SuppressLint("TrustAllX509TrustManager")
    private static void trustAll(HttpsURLConnection connection) {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                // The check methods are empty and never throw, so every certificate chain passes.
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Returning true accepts every hostname.
                    return true;
                }
            });
        } catch (Exception e) {
            // If the SSL context cannot be built, the error is printed and the connection keeps
            // its default settings.
            e.printStackTrace();
        }
    }
}
