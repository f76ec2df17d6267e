/*
 * Test-only helpers that force encrypted-preference failures and then report the resulting state.
 * breakEncryptedPrefs deletes Android Keystore entries and corruptEncryptedPrefsFile writes a bad
 * value into the "gcmlib_pref_encrypted" store, so later reads of encrypted preferences can fail.
 * The "encryption_permanently_disabled" flag lives in the plain "gcmlib_pref" store: checkState
 * logs it together with values read through SharedPrefUtils, and resetEncryptionFlag removes it so
 * encrypted storage is tried again on the next start.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.KeyStore;

/**
 * Helper class for testing encrypted preferences scenarios
 */
public class EncryptedPrefTestHelper {

    private static final String TAG = "EncryptedPrefTestHelper";

    /**
     * Deletes the Android Keystore master key to test key corruption scenario
     */
    public static void breakEncryptedPrefs(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before any alias query; it takes no stream or
            // password, hence null.
            keyStore.load(null);

            // Delete the keystore aliases used by the encrypted prefs
            String[] aliases = {
                "_androidx_security_master_key_",
                "androidx.security.crypto.EncryptedSharedPreferences"
            };

            // Only aliases that exist are deleted, so a second call deletes nothing and logs no
            // per-entry lines.
            for (String alias : aliases) {
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                    Log.d(TAG, "Deleted keystore entry: " + alias);
                }
            }

            Log.d(TAG, "Keystore entries deleted - encrypted prefs should fail on next access");
        } catch (Exception e) {
            // Any failure, including a missing AndroidKeyStore provider, is logged and swallowed;
            // the caller gets no signal.
            Log.e(TAG, "Failed to delete keystore entries", e);
        }
    }

    /**
     * Corrupts the encrypted prefs file by writing invalid data
     */
    public static void corruptEncryptedPrefsFile(Context context) {
        try {
            // Opened as an ordinary SharedPreferences file, so the bad value is written as plain
            // text next to the encrypted entries rather than through an encrypting wrapper.
            SharedPreferences encryptedPrefs = context.getSharedPreferences(
                    "gcmlib_pref_encrypted",
                    Context.MODE_PRIVATE
            );

            // Write invalid data that will cause decryption to fail
            encryptedPrefs.edit()
                .putString("corrupted_key", "INVALID_BASE64_!@#$%^&*()")
                .commit();

            Log.d(TAG, "Encrypted prefs file corrupted");
        } catch (Exception e) {
            Log.e(TAG, "Failed to corrupt prefs", e);
        }
    }

    /**
     * Resets the encryption disabled flag for testing
     */
    public static void resetEncryptionFlag(Context context) {
        // This plain store, not the encrypted one, holds the flag, and checkState reads it from
        // here as well.
        SharedPreferences regularPrefs = context.getSharedPreferences(
                "gcmlib_pref",
                Context.MODE_PRIVATE
        );
        // commit writes synchronously, so the flag is gone from disk before the method returns;
        // its boolean result is ignored.
        regularPrefs.edit()
            .remove("encryption_permanently_disabled")
            .commit();

        Log.d(TAG, "Encryption flag reset - will try encrypted prefs on next start");
    }

    /**
     * Checks current state of encryption
     */
    public static void checkState(Context context) {
        SharedPreferences regularPrefs = context.getSharedPreferences(
                "gcmlib_pref",
                Context.MODE_PRIVATE
        );

        // Reads false when the key is absent, as it is right after resetEncryptionFlag.
        boolean permanentlyDisabled = regularPrefs.getBoolean(
                "encryption_permanently_disabled",
                false
        );

        Log.d(TAG, "=== Encrypted Prefs State ===");
        Log.d(TAG, "Permanently disabled: " + permanentlyDisabled);
        // These three values are read through SharedPrefUtils, so they show what the library
        // itself gets back under the current encryption state.
        Log.d(TAG, "Server URL: " + SharedPrefUtils.getServerUrl(context));
        Log.d(TAG, "Device ID: " + SharedPrefUtils.getServerDeviceId(context));
        Log.d(TAG, "App Key: " + SharedPrefUtils.getAppKey(context));
    }
}
