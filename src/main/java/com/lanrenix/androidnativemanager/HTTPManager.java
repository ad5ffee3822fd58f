/*
 * Sends form POSTs over HttpURLConnection, through one shared instance per process. getInstance
 * builds it on first use and keeps only the ConnectivityManager. postSynchronized checks the
 * network through that service first, encodes the parameters with createFormBody, writes them, and
 * reads the reply through readText. Each call opens and closes its own connection, so calls share
 * no connection state.
 */
package com.lanrenix.androidnativemanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrenix.androidnativemanager.objects.HTTPHeader;
import com.lanrenix.androidnativemanager.objects.HTTPParameter;
import com.lanrenix.androidnativemanager.objects.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Process-wide HTTP client for the calls that UnityActivity makes.
 */
public class HTTPManager {
    private static HTTPManager ourInstance;

    private ConnectivityManager mConnectivityManager;

    /**
     * Creates the single instance lazily on first call; later calls return the same object.
     */
    public static HTTPManager getInstance(Context context)
    {
        if (ourInstance == null) {
            ourInstance = new HTTPManager(context);
        }

        return ourInstance;
    }

    private HTTPManager(Context context) {
        // Only the service is kept; the Context itself is not stored.
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Blocking POST of the parameters as a URL-encoded form. Without a connected network nothing
     * is sent and the answer is offline; a connection that fails throws IOException.
     */
    public HTTPResponse postSynchronized(URL url, ArrayList<HTTPHeader> httpHeaders, ArrayList<HTTPParameter> httpParameters) throws IOException {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            // Status 0 and a null body mark that no request was made; the false flag sets this
            // apart from a real exchange, which passes true.
            return new HTTPResponse(0, null, false);
        }

        // The form is built and turned into UTF-8 bytes up front, matching the charset named in
        // Content-Type.
        byte[] body = createFormBody(httpParameters).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            // Required before getOutputStream, or HttpURLConnection refuses to write a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // These are set after the default Content-Type, so a caller header with that name
            // replaces it.
            for (HTTPHeader httpHeader : httpHeaders) {
                connection.setRequestProperty(httpHeader.getName(), httpHeader.getValue());
            }

            // Closing the stream ends the body before getResponseCode reads the reply.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int code = connection.getResponseCode();
            // For codes 400 and up, getInputStream throws, so the error stream is read instead; it
            // can be null, and readText then returns null.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HTTPResponse(code, readText(input), true);
        } finally {
            // Runs on success and on any IOException, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * Joins name=value pairs with &, each side URL-encoded in UTF-8; e.g. (a, "x y") and (b,
     * "1&2") give a=x+y&b=1%262. An empty list gives an empty body.
     */
    private String createFormBody(ArrayList<HTTPParameter> httpParameters) {
        StringBuilder body = new StringBuilder();
        for (HTTPParameter httpParameter : httpParameters) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(httpParameter.getName(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(httpParameter.getValue(), StandardCharsets.UTF_8));
        }
        return body.toString();
    }

    /**
     * A response without a body stream (an error without a body) gives null.
     */
    private String readText(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }

        try (InputStream stream = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The bytes are decoded only once, at the end, so a UTF-8 character split across two
            // 4096-byte reads still decodes whole.
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
