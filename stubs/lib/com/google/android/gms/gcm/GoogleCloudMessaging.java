package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm is not served).
 * Only the members the app calls. register() asks the push service for a registration id, as
 * the real client asks Google's; here the push service is the stand-in server's "gcm/register"
 * page, found at the system property gcm.endpoint (default http://localhost:18080/gcm/).
 * Messages sent to that id are delivered by the host as the RECEIVE broadcast.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The type a RECEIVE intent carries; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** Blocking: must not run on the main thread. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String endpoint = System.getProperty("gcm.endpoint", "http://localhost:18080/gcm/");
        URL url = new URL(endpoint + "register?sender=" + URLEncoder.encode(senderIds[0], "UTF-8")
                + "&app=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String id = body.toString("UTF-8").trim();
            if (id.isEmpty()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            return id;
        } finally {
            connection.disconnect();
        }
    }
}
