/*
 * Drives LoyaltyActivity through Robolectric. Each test inits the library against PushServer,
 * opens the activity with path and params extras, and inspects its WebView and the bridge
 * registered under the name "Android". The bridge's handleMessage takes the page's JSON messages.
 * Token refresh goes over the network, so that test waits with TestServer.await.
 */
package ie.nordavex.extremepush.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.TestServer;
import ie.nordavex.extremepush.util.LoyaltyJSInterface;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyActivityTest {
    private static String serverUrl;
    private Activity host;

    @BeforeClass
    public static void startServer() throws Exception {
        // loyalty-key must appear in the data file, or PushServer would refuse token requests with
        // 403.
        serverUrl = TestServer.start("loyalty-key msg-1 read\n");
    }

    @AfterClass
    public static void stopServer() {
        TestServer.stop();
    }

    @Before
    public void start() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PushConnector.init(host, "loyalty-key", serverUrl);
    }

    private WebView open(String path, String params) {
        Intent intent = new Intent(host, LoyaltyActivity.class)
                .putExtra("ie.nordavex.extremepush.loyalty_path", path)
                .putExtra("ie.nordavex.extremepush.loyalty_params", params);
        return Robolectric.buildActivity(LoyaltyActivity.class, intent).setup().get().findViewById(R.id.webview_loyalty);
    }

    private static LoyaltyJSInterface bridge(WebView webView) {
        return (LoyaltyJSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void loadsLoyaltyUrlFromExtras() {
        WebView webView = open("rewards", "{\"lang\":\"en\"}");
        // This matches what getLoyaltyUrl builds: {"lang":"en"} becomes ?lang=en under
        // /loyalty/rewards.
        assertEquals(serverUrl + "/loyalty/rewards?lang=en", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Params that are not valid JSON leave out the query part, yet the page still loads.
        assertEquals(serverUrl + "/loyalty/rewards", shadowOf(open("rewards", "{lang")).getLastLoadedUrl());
    }

    @Test
    public void expiredTokenSendsFreshTokenToPage() throws Exception {
        WebView webView = open("home", "{}");
        // An error message whose payload type is auth:token-expired leads to a token fetch, whose
        // reply arrives later on the main looper.
        bridge(webView).handleMessage("{\"type\":\"error\",\"payload\":{\"type\":\"auth:token-expired\"}}");
        TestServer.await(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // PushServer's token is 16 random bytes written in hex, so it has 32 hex digits; the
        // target origin is the server URL.
        assertTrue(script, script.matches(
                "window\\.postMessage\\(\\{\"type\":\"auth:token\",\"payload\":\\{\"token\":\"[0-9a-f]{32}\"}}, '" + serverUrl + "'\\);"));
    }

    @Test
    public void redirectOpensUrlFromHeldActivity() {
        LoyaltyJSInterface bridge = bridge(open("home", "{}"));
        bridge.handleMessage("{\"type\":\"redirect\",\"payload\":{\"url\":\"https://example.com/offer\"}}");
        // A payload with url rather than redirect starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());
        bridge.handleMessage("{\"type\":\"redirect\",\"payload\":{\"redirect\":\"https://example.com/offer\"}}");
        // The intent is recorded on host, the activity that PushConnector.init holds, not on
        // LoyaltyActivity.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offer", started.getDataString());
    }

    @Test
    public void pageErrorsAndWarningsReachLog() {
        LoyaltyJSInterface bridge = bridge(open("home", "{}"));
        bridge.messageFail("boom");
        bridge.messageWarn("slow");
        // Failures and warnings are logged in call order, with these prefixes, under
        // LoyaltyJSInterface.TAG.
        assertEquals("JavaScript error: boom", ShadowLog.getLogsForTag(LoyaltyJSInterface.TAG).get(0).msg);
        assertEquals("JavaScript warning: slow", ShadowLog.getLogsForTag(LoyaltyJSInterface.TAG).get(1).msg);
    }
}
