/*
 * Keeps the library's setup: init writes the app key, server URL and a device id to
 * SharedPrefUtils and replaces the static mPushConnector, whose methods then work from those
 * stored values. getLoyaltyUrl builds loyalty page addresses, while retrieveLoyaltyToken and
 * retrieveInboxBadge go through ServerRequest, whose handlers run on the main looper. init must
 * come first, since mPushConnector is null before it.
 */
package ie.nordavex.extremepush;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ie.nordavex.extremepush.network.ServerRequest;
import ie.nordavex.extremepush.network.XPResponseHandler;
import ie.nordavex.extremepush.ui.LoyaltyActivity;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point. The host app calls init once with its activity, app key and server URL.
 */
public class PushConnector {
    private static final String TAG = "PushConnector";

    public static PushConnector mPushConnector;

    /**
     * Weak so that the statically held connector does not keep a finished activity alive; get()
     * gives null once the activity has been collected.
     */
    public WeakReference<Activity> mActivityHolder;

    private final Context mContext;

    private PushConnector(Activity activity) {
        mContext = activity.getApplicationContext();
        mActivityHolder = new WeakReference<>(activity);
    }

    public static void init(Activity activity, String appKey, String serverUrl) {
        Context context = activity.getApplicationContext();
        SharedPrefUtils.setAppKey(appKey, context);
        SharedPrefUtils.setServerUrl(serverUrl, context);
        // Only the first init creates an id; later calls keep the stored one, even with a
        // different app key.
        if (SharedPrefUtils.getServerDeviceId(context) == null) {
            SharedPrefUtils.setServerDeviceId(UUID.randomUUID().toString(), context);
        }
        mPushConnector = new PushConnector(activity);
    }

    /**
     * The server URL + "/loyalty", then the path as a segment and each of urlParams as a query
     * parameter, where given.
     */
    public String getLoyaltyUrl(Context context, String path, JSONObject urlParams) {
        Uri.Builder builder = Uri.parse(SharedPrefUtils.getServerUrl(context) + "/loyalty").buildUpon();
        if (!TextUtils.isEmpty(path)) {
            builder.appendPath(path);
        }
        if (urlParams != null) {
            Iterator<String> keys = urlParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString coerces non-string values to text, so {"page":2} adds page=2;
                // parameters follow the JSONObject's own key order.
                builder.appendQueryParameter(key, urlParams.optString(key));
            }
        }
        return builder.build().toString();
    }

    /**
     * Asks the server for a new loyalty token and hands it to the open LoyaltyActivity.
     */
    public void retrieveLoyaltyToken() {
        ServerRequest.get(mContext, "/loyalty/token", new XPResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    // getString throws when the reply is not JSON or has no token. Both cases go
                    // to onFailure below, which logs the 2xx status rather than an error code.
                    String token = new JSONObject(response).getString("token");
                    // When LoyaltyActivity.la is null the token is dropped; nothing retries.
                    if (LoyaltyActivity.la != null) {
                        LoyaltyActivity.la.tokenUpdated(token);
                    }
                } catch (JSONException e) {
                    onFailure(statusCode, response, e);
                }
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable t) {
                LogEventsUtils.sendLogTextMessage(TAG, "Failed to retrieve loyalty token: " + statusCode);
            }
        });
    }

    public void retrieveInboxBadge(Activity activity, XPCallbackHandler callback) {
        ServerRequest.retrieveInboxBadge(mContext, activity, callback);
    }
}
