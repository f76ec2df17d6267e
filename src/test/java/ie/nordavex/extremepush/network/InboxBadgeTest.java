/*
 * Checks the inbox badge path from end to end against PushServer: the callback's JSON, the stored
 * count and the InboxBadge posted on the bus. It also feeds replies straight into
 * InboxBadgeResponseHandler. The test object is both the XPCallbackHandler and the bus subscriber,
 * so results land in its own fields.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.squareup.otto.Subscribe;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.TestServer;
import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxBadgeTest implements XPCallbackHandler {
    private static String serverUrl;
    private Activity host;
    private JSONObject success;
    private JSONObject failure;
    private final List<InboxBadge> posted = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // For inbox-key, msg-1 and msg-2 are unread and msg-3 is read, and the other-key line does
        // not count, so its badge is 2.
        serverUrl = TestServer.start("inbox-key msg-1 unread\ninbox-key msg-2 unread\ninbox-key msg-3 read\nother-key msg-4 unread\n");
    }

    @AfterClass
    public static void stopServer() {
        TestServer.stop();
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // BusProvider's bus is a single static instance, so each test registers its own object and
        // unregisters it afterwards.
        BusProvider.getBus().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getBus().unregister(this);
    }

    @Subscribe
    public void onInboxBadge(InboxBadge badge) {
        posted.add(badge);
    }

    @Override
    public void onSuccess(JSONObject response) {
        success = response;
    }

    @Override
    public void onFailure(JSONObject response) {
        failure = response;
    }

    private void retrieve() throws Exception {
        // Only success is cleared, so the second call waits for a new reply. failure starts null
        // because JUnit makes a new instance for each test.
        success = null;
        PushConnector.mPushConnector.retrieveInboxBadge(host, this);
        TestServer.await(() -> success != null || failure != null);
    }

    @Test
    public void changedBadgeIsStoredAndPostedOnce() throws Exception {
        PushConnector.init(host, "inbox-key", serverUrl);
        retrieve();
        // The exact string compare relies on Android's JSONObject keeping insertion order.
        assertEquals("{\"success\":true,\"badge\":2,\"changed\":true}", success.toString());
        assertEquals(2, SharedPrefUtils.getInboxBadge(host));
        assertEquals(1, posted.size());
        assertSame(host, posted.get(0).getActivity());

        retrieve();
        // The second reply carries the same count, 2, and the test expects changed false and no
        // second post.
        assertFalse(success.getBoolean("changed"));
        assertEquals(1, posted.size());
    }

    @Test
    public void unknownAppKeyFailsWithBlankBadge() throws Exception {
        PushConnector.init(host, "unknown-key", serverUrl);
        retrieve();
        // PushServer answers an unknown key with 403, which ServerRequest passes to onFailure; the
        // posted event still comes, with no activity.
        assertFalse(failure.getBoolean("success"));
        assertNull(posted.get(0).getActivity());
    }

    @Test
    public void repliesWithoutIntegerBadge() {
        // Called directly on the test thread, which Robolectric runs as the main thread, so no
        // server and no await are needed.
        InboxBadgeResponseHandler handler = new InboxBadgeResponseHandler(host, new WeakReference<>(host), this);
        handler.onSuccess(200, "<html>");
        // The default of true means this passes only when success is present and false.
        assertFalse(failure.optBoolean("success", true));
        handler.onSuccess(200, "{\"badge\":\"many\"}");
        assertEquals(0, success.length());
        assertEquals(2, posted.size());
    }
}
