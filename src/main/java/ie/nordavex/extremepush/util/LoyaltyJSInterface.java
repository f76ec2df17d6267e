/*
 * Bridge object registered on the loyalty WebView under the name "Android"; only its
 * @JavascriptInterface methods are callable from page script. handleMessage parses a JSON string
 * and acts on two message types: an "error" whose payload type is "auth:token-expired" asks
 * PushConnector for a new loyalty token, and a "redirect" opens payload.redirect as a deep link.
 * Every failure is only logged.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import ie.nordavex.extremepush.PushConnector;

import org.json.JSONObject;

public class LoyaltyJSInterface {

    public static String TAG = "LoyaltyJSInterface";


    @JavascriptInterface
    public void messageFail(String message) {
        LogEventsUtils.sendLogTextMessage(TAG, "JavaScript error: " + message);
    }

    @JavascriptInterface
    public void messageWarn(String message) {
        LogEventsUtils.sendLogTextMessage(TAG, "JavaScript warning: " + message);
    }

    @JavascriptInterface
    public void handleMessage(String data) {
        try {
            JSONObject message = new JSONObject(data);

            // check token expired
            if (message.has("type") && TextUtils.equals(message.getString("type"), "error") && message.has("payload")) {
                // The cast throws when payload is not a JSON object; the catch below handles it.
                JSONObject payload = (JSONObject) message.get("payload");
                if (payload.has("type") && TextUtils.equals(payload.getString("type"), "auth:token-expired")) {
                    // get a new token
                    PushConnector.mPushConnector.retrieveLoyaltyToken();
                }
            }

            // open url redirect
            if(message.has("type") && TextUtils.equals(message.getString("type"), "redirect")) {

                JSONObject payload = (JSONObject) message.get("payload");
                LogEventsUtils.sendLogTextMessage(TAG, payload.toString());
                // The context is the activity tracked by PushConnector, not the WebView's own.
                Context context = PushConnector.mPushConnector.mActivityHolder.get();
                UrlUtils.openUrlAsDeepLink(context, payload.getString("redirect"));
            }

        } catch (Exception err) {
            // Bad JSON, a missing key or a wrong type all end here; nothing is reported back to
            // the page.
            LogEventsUtils.sendLogTextMessage(TAG, "error " + err.getMessage());
        }
    }
}
