/*
 * Checks three things. When the encrypted prefs cannot be opened, the start values go to the plain
 * file. EncryptedPrefTestHelper logs that state. resetEncryptionFlag clears the flag.
 */
package ie.nordavex.extremepush.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import ie.nordavex.extremepush.PushConnector;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPrefTestHelperTest {

    @Test
    public void withoutKeystoreStartValuesLiveInPlainPrefs() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The URL is only stored; nothing here sends a request to it.
        PushConnector.init(host, "prefs-key", "http://127.0.0.1:9");
        String deviceId = SharedPrefUtils.getServerDeviceId(host);
        // The second init must keep the first device id, which the logged "Device ID" line checks.
        PushConnector.init(host, "prefs-key", "http://127.0.0.1:9");
        SharedPreferences regularPrefs = host.getSharedPreferences("gcmlib_pref", Context.MODE_PRIVATE);
        assertTrue(regularPrefs.getBoolean("encryption_permanently_disabled", false));

        EncryptedPrefTestHelper.checkState(host);
        List<String> logs = ShadowLog.getLogsForTag("EncryptedPrefTestHelper").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("=== Encrypted Prefs State ===", "Permanently disabled: true", "Server URL: http://127.0.0.1:9",
                "Device ID: " + deviceId, "App Key: prefs-key"), logs);
        // UUID.toString gives 36 characters of hex digits and hyphens.
        assertTrue(deviceId.matches("[0-9a-f-]{36}"));

        EncryptedPrefTestHelper.resetEncryptionFlag(host);
        // The reset removes the key rather than writing false.
        assertFalse(regularPrefs.contains("encryption_permanently_disabled"));
    }
}
