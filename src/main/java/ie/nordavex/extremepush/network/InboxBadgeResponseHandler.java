package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the inbox badge reply. The badge is stored and posted on the bus only when the count
 * differs from the stored one. The callback, if set, gets a JSON result either way.
 */
class InboxBadgeResponseHandler implements XPResponseHandler {
    private InboxBadge mBadge;
    private XPCallbackHandler mCallback;

    private WeakReference<Context> contextHolder;

    private static final String TAG = "InboxBadgeResponseHandler";

    /**
     * Constructs a fully qualified InboxBadgeResponseHandler with no XPCallbackHandler.
     *
     * @param {WeakReference of the display activity}
     */
    public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activity) {
        // Delegates with a null callback, so results only reach the bus.
        this(context, activity, null);
    }

    /**
     * Constructs a fully qualified InboxBadgeResponseHandler with an XPCallbackHandler.
     *
     * @param {WeakReference of the display activity}
     * @param {XPCallbackHandler for returning update errors/status}
     */
    public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activity, XPCallbackHandler callback) {
        // The context is held weakly so a pending request does not keep it alive. onSuccess checks
        // for it before doing any work.
        contextHolder = new WeakReference<Context>(context);
        // The same badge instance is posted every time the count changes.
        mBadge = new InboxBadge(activity);
        mCallback = callback;
    }

    /**
     * Called when the inbox badge fails to update.
     */
    private void inboxBadgeError() {
        // Send out a basic badge to avoid 'can't pass a null' crash
        BusProvider.getBus().post(new InboxBadge(new WeakReference<Activity>(null)));

        if (mCallback != null) {
            // Send the callback, swallowing any exceptions (we're already in an error
            // condition and really don't want blowing up here to blow away the
            // callback too
            try {
                JSONObject response = new JSONObject();
                response.put("success", false);
                response.put("error", "Failed to retrieve inbox badge");
                mCallback.onFailure(response);
            } catch (JSONException e) {
                // Fallback so the callback still fires exactly once if building the JSON throws.
                mCallback.onFailure(new JSONObject());
            }
        }
    }

    @Override
    public void onFailure(int statusCode, String response, Throwable t) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to retrieve inboxBadge: ");
        inboxBadgeError();
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        // If the context has been collected, neither the bus nor the callback is notified.
        Context context = contextHolder.get();

        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + response);
        // If our weak reference has been blown away we should just return
        if(context == null)
            return;

        // Ensure the response isn't empty
        if (TextUtils.isEmpty(response)) {
            inboxBadgeError();
            return;
        }

        // Parse out our inbox count
        String badgeCount = ResponseParser.parseInboxBadge(response);
        if (TextUtils.isEmpty(badgeCount)) {
            inboxBadgeError();
            return;
        }

        // Compare our badge count with the stored one
        String localBadgeCount = String.valueOf(SharedPrefUtils.getInboxBadge(context));
        // Compared as text: a stored 3 against a reply of "3" is unchanged, but against "03" it
        // counts as changed.
        boolean changed = !TextUtils.equals(localBadgeCount, badgeCount);
        if (changed) {
            SharedPrefUtils.setInboxBadge(badgeCount, context);
            BusProvider.getBus().post(mBadge);
        }

        if (mCallback != null) {
            // Send the callback, swallowing any exceptions (this is not
            // a crashable error condition
            try {
                JSONObject successObject = new JSONObject();
                successObject.put("success", true);
                // A count that is not a plain integer throws here. The store and bus post have
                // already happened, and the callback gets an empty object instead.
                successObject.put("badge", Integer.parseInt(badgeCount));
                successObject.put("changed", changed);
                mCallback.onSuccess(successObject);
            } catch (JSONException e) {
                mCallback.onSuccess(new JSONObject());
            } catch (NumberFormatException e1) {
                mCallback.onSuccess(new JSONObject());
            }
        }

    }
}
