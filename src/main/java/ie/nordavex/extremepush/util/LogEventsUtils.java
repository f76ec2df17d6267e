/*
 * Shared by ServerRequest, SharedPrefUtils and PushConnector; every message is written at debug
 * priority.
 */
package ie.nordavex.extremepush.util;

import android.util.Log;

public class LogEventsUtils {

    /**
     * Writes the message to the Android log under the tag.
     */
    public static void sendLogTextMessage(String tag, String message) {
        Log.d(tag, message);
    }
}
