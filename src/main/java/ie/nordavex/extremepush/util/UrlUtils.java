/*
 * Android's ACTION_VIEW resolution picks the app; when no app can open the URL, startActivity
 * throws ActivityNotFoundException.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlUtils {

    /**
     * Opens the URL with whatever handles it. A null context throws; callers log it.
     */
    public static void openUrlAsDeepLink(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
