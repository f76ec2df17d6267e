/*
 * optString coerces, so a numeric badge of 2 comes back as the text "2"; turning it into a number
 * is left to the caller.
 */
package ie.nordavex.extremepush.network;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * The badge count in the server's reply, or null when there is none or the reply isn't JSON.
     */
    public static String parseInboxBadge(String response) {
        try {
            return new JSONObject(response).optString("badge", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
