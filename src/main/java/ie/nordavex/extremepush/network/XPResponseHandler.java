/*
 * ServerRequest.get posts these to the main looper: onSuccess for 2xx replies, onFailure
 * otherwise.
 */
package ie.nordavex.extremepush.network;

public interface XPResponseHandler {
    void onSuccess(int statusCode, String response);

    void onFailure(int statusCode, String response, Throwable t);
}
