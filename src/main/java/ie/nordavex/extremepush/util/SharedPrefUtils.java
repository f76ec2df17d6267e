/*
 * Every getter and setter first asks getPrefs which store to use. That is the encrypted file,
 * opened afresh with a new MasterKey on each call, or the plain file once a failed open has set
 * the disable flag. The flag lives in the plain file, so it can be read without any key. The two
 * files are separate, so values written to one are not seen through the other. Writes use commit,
 * which finishes before it returns.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * The library's stored values. They live in encrypted prefs; when those can't be opened, encryption
 * is disabled for good (until EncryptedPrefTestHelper.resetEncryptionFlag) and the plain prefs serve.
 */
public class SharedPrefUtils {
    private static final String TAG = "SharedPrefUtils";

    /**
     * EncryptedPrefTestHelperTest reads the plain file name and the flag key directly, so renaming
     * either breaks it.
     */
    private static final String PREFS = "gcmlib_pref";
    private static final String ENCRYPTED_PREFS = "gcmlib_pref_encrypted";
    private static final String ENCRYPTION_DISABLED = "encryption_permanently_disabled";

    private static final String SERVER_URL = "server_url";
    private static final String DEVICE_ID = "device_id";
    private static final String APP_KEY = "app_key";
    private static final String INBOX_BADGE = "inbox_badge";
    private static final String REQUESTED_FIRST_NOTIFICATION = "requested_first_notification";

    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences regularPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Checked first, so that once the flag is set no MasterKey build or encrypted open is
        // tried again.
        if (regularPrefs.getBoolean(ENCRYPTION_DISABLED, false)) {
            return regularPrefs;
        }
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(context, ENCRYPTED_PREFS, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // Any exception from building the key or opening the file lands here, so every later
            // call goes straight to the plain file.
            LogEventsUtils.sendLogTextMessage(TAG, "Encrypted prefs failed, using plain prefs: " + e);
            // commit writes the flag synchronously, so it is in place before this call returns and
            // the next getPrefs sees it.
            regularPrefs.edit().putBoolean(ENCRYPTION_DISABLED, true).commit();
            return regularPrefs;
        }
    }

    private static void putString(String key, String value, Context context) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static String getServerUrl(Context context) {
        return getPrefs(context).getString(SERVER_URL, null);
    }

    public static void setServerUrl(String serverUrl, Context context) {
        putString(SERVER_URL, serverUrl, context);
    }

    public static String getServerDeviceId(Context context) {
        return getPrefs(context).getString(DEVICE_ID, null);
    }

    public static void setServerDeviceId(String deviceId, Context context) {
        putString(DEVICE_ID, deviceId, context);
    }

    public static String getAppKey(Context context) {
        return getPrefs(context).getString(APP_KEY, null);
    }

    public static void setAppKey(String appKey, Context context) {
        putString(APP_KEY, appKey, context);
    }

    /**
     * The stored count, or 0 when none is stored or it is not a plain integer.
     */
    public static int getInboxBadge(Context context) {
        try {
            // Example: "2" gives 2; "many" or "2.5" throws NumberFormatException and gives 0; with
            // nothing stored the default "0" gives 0.
            return Integer.parseInt(getPrefs(context).getString(INBOX_BADGE, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stored as the server sent it, so a count that is not an integer does not throw here.
     */
    public static void setInboxBadge(String badge, Context context) {
        putString(INBOX_BADGE, badge, context);
    }

    public static boolean getRequestedFirstNotification(Context context) {
        // Reads false when the store in use has never been written.
        return getPrefs(context).getBoolean(REQUESTED_FIRST_NOTIFICATION, false);
    }

    public static void setRequestedFirstNotification(boolean requested, Context context) {
        getPrefs(context).edit().putBoolean(REQUESTED_FIRST_NOTIFICATION, requested).commit();
    }
}
