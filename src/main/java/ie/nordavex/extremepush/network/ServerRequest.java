/*
 * A 2xx reply goes to onSuccess; a non-2xx status or an IOException goes to onFailure. Each
 * outcome is posted to the main looper from a new thread made for that call. The server URL, app
 * key and device id are read from SharedPrefUtils at call time, so PushConnector.init must run
 * first. retrieveInboxBadge passes the reply to InboxBadgeResponseHandler.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends a GET to the server URL + a path, with the app key and device id as query parameters, on
 * a background thread. The handler is called on the main looper, since the bus asserts that thread.
 */
public class ServerRequest {
    private static final String TAG = "ServerRequest";

    public static void get(Context context, String path, final XPResponseHandler handler) {
        final String url = Uri.parse(SharedPrefUtils.getServerUrl(context) + path).buildUpon()
                .appendQueryParameter("app_key", SharedPrefUtils.getAppKey(context))
                .appendQueryParameter("device_id", SharedPrefUtils.getServerDeviceId(context))
                .build().toString();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int statusCode = connection.getResponseCode();
                // Integer division accepts 200 to 299. A 403 gives 4 and fails, with a null
                // response and a null throwable.
                if (statusCode / 100 != 2) {
                    mainHandler.post(() -> handler.onFailure(statusCode, null, null));
                    return;
                }
                // The \A delimiter makes the whole body one token; an empty body has no token and
                // becomes "".
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                String response = scanner.hasNext() ? scanner.next() : "";
                mainHandler.post(() -> handler.onSuccess(statusCode, response));
            } catch (IOException e) {
                LogEventsUtils.sendLogTextMessage(TAG, "Request failed: " + e);
                // Status 0 marks a failure with no HTTP reply, unlike the real codes passed above.
                mainHandler.post(() -> handler.onFailure(0, null, e));
            }
        }).start();
    }

    /**
     * Asks for the inbox badge; the reply is stored, posted on the bus and handed to the callback.
     */
    public static void retrieveInboxBadge(Context context, Activity activity, XPCallbackHandler callback) {
        get(context, "/inbox/badge", new InboxBadgeResponseHandler(activity, new WeakReference<>(activity), callback));
    }
}
