/*
 * Hosts a WebView that loads the loyalty page, built by PushConnector from an optional path and
 * optional JSON parameters passed as intent extras, and registers a JavaScript bridge named
 * "Android" on it. onCreate sets the layout and then calls showLoyalty, which assigns webView, so
 * tokenUpdated can only work after that point. The static la field points at the live instance
 * from onCreate until onDestroy, which lets other code reach the page, for example to hand it a
 * refreshed auth token through tokenUpdated.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.LoyaltyJSInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyActivity extends Activity {

    private static final String TAG = "LoyaltyActivity";

    private WebView webView;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no LoyaltyActivity is
     * alive; callers must check it before use.
     */
    public static LoyaltyActivity la;

    private void closeRewards() {
    }

    /**
     * Builds an "auth:token" message around the new token and hands it to the page's own message
     * listeners; webView must already be set by showLoyalty.
     */
    public void tokenUpdated(String newtoken) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("token", newtoken);
            JSONObject json = new JSONObject();
            json.put("type", "auth:token");
            json.put("payload", payload);
            String message = json.toString();


            // JSONObject escapes the token; the target is the loyalty page's origin, giving e.g.
            // window.postMessage({"type":"auth:token","payload":{"token":"abc"}}, 'https://host');
            Uri loyalty = Uri.parse(PushConnector.mPushConnector.getLoyaltyUrl(this, null, null));
            // Only scheme and authority are kept because a postMessage target is an origin; any
            // path or query in the loyalty URL is dropped.
            String script = "window.postMessage(" + message + ", '"
                    + loyalty.getScheme() + "://" + loyalty.getEncodedAuthority() + "');";
            // The null callback means the script's return value is ignored.
            webView.evaluateJavascript(script, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void showLoyalty() {
        // findViewById only finds the view after setContentView, which is why onCreate calls this
        // method afterwards.
        webView = findViewById(R.id.webview_loyalty);
        // JavaScript is needed for the page itself, for the "Android" bridge and for the script
        // tokenUpdated injects.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new LoyaltyJSInterface(), "Android");

        // Both stay null when their extras are absent, and getLoyaltyUrl then receives null.
        JSONObject urlParams = null;
        String path = null;

        Intent intent = getIntent();
        if (intent.hasExtra("ie.nordavex.extremepush.loyalty_path")) {
            path = intent.getExtras().getString("ie.nordavex.extremepush.loyalty_path");
        }
        if (intent.hasExtra("ie.nordavex.extremepush.loyalty_params")) {
            try {
                String params = intent.getExtras().getString("ie.nordavex.extremepush.loyalty_params");
                // Malformed params only print a stack trace; urlParams stays null and the page
                // still loads without them.
                urlParams = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String url = PushConnector.mPushConnector.getLoyaltyUrl(this, path, urlParams);

        LogEventsUtils.sendLogTextMessage(TAG, "Opening loyalty page : " + url);
        webView.loadUrl(url);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        la = this;

        setContentView(R.layout.xpush_activity_loyalty);

        showLoyalty();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so la never points at a destroyed activity.
        la = null;
    }
}
