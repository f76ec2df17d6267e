/*
 * The host app's result callback: both outcomes carry the reply as a JSONObject.
 */
package ie.nordavex.extremepush.util;

import org.json.JSONObject;

public interface XPCallbackHandler {
    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);
}
