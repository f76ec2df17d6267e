/*
 * Decides whether runtime permission prompts can still appear and requests the location, Bluetooth
 * scan and notification permission groups. The check methods combine the system's rationale flag
 * with a stored "first notification request" flag, which checkPermissions sets whenever the first
 * permission in the array is notifications. checkPermissions then returns if everything is already
 * granted, shows an explanation dialog whose OK button makes the request when the user has
 * declined before, or requests directly otherwise. The outcome reaches the activity's permission
 * result callback tagged with the request code passed in.
 */
package ie.nordavex.extremepush.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
    private static String TAG = "PermissionManager";

    private static PermissionManager instance = null;

    /**
     * checkPermissions checks only the first two entries of each array; all entries are passed to
     * the request.
     */
    public static String[] locationPermissions = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    public static String[] beaconPermissions = {
            "android.permission.BLUETOOTH_SCAN"
    };

    public static String[] notificationPermission = {
            "android.permission.POST_NOTIFICATIONS"
    };

    /**
     * Request codes that tell apart which group a permission result belongs to.
     */
    public static int PERMISSION_REQUEST_LOCATION = 20;
    public static int PERMISSION_REQUEST_Beacon = 21;
    public static int PERMISSION_REQUEST_Notification = 22;

    public static PermissionManager getInstance() {
        if (instance == null) {
            return new PermissionManager();
        }
        return instance;
    }

    /**
     * True when the system would show a rationale or the stored notification-request flag is still
     * unset; the flag read is the notification one for any permission passed.
     */
    public boolean canCheckPermission(Activity mActivity, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) return true;
        if (!SharedPrefUtils.getRequestedFirstNotification(mActivity)) {
            return true;
        } else
            return false;
    }

    /**
     * check if can show notification prompt (runtime only)
     */
    public boolean canShowNotificationPrompt(Activity mActivity) {
        if (mActivity == null) {
            return false;
        }
        // Below Android 13 notifications need no runtime permission, so there is no prompt to
        // show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // A rationale means the user declined before without blocking further prompts, so a prompt
        // can still appear.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.POST_NOTIFICATIONS))
            return true;
        // Never asked yet, so the system will still prompt; asked before with no rationale means
        // further requests show nothing, and the result is false.
        if (!SharedPrefUtils.getRequestedFirstNotification(mActivity)) {
            return true;
        }
        return false;
    }

    public void checkPermissions(final Activity mActivity, final int permissionCode, final String[] mPermissions, String mTitle, String mDescription) {
        try {
            //save first time notifications are requested so we can check rationale later
            if (Manifest.permission.POST_NOTIFICATIONS.equals(mPermissions[0]))
                SharedPrefUtils.setRequestedFirstNotification(true, mActivity);

            // Counts as granted when the first entry and, if present, the second are granted; an
            // empty array throws ArrayIndexOutOfBoundsException, which is not caught here.
            if (ContextCompat.checkSelfPermission(mActivity, mPermissions[0]) == PackageManager.PERMISSION_GRANTED
                    && (mPermissions.length <= 1 || ContextCompat.checkSelfPermission(mActivity, mPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
                //User has already granted this permission
                return;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0])
                    || ((mPermissions.length > 1) && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[1]))) {
                //User has denied this permission before, so explain why it is needed
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mTitle);
                builder.setMessage(mDescription);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the whole array with the caller's code; "Not now" only
                        // closes the dialog and makes no request.
                        ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
                    }
                });
                builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
            }
        }catch (NoSuchMethodError err){
            // Only NoSuchMethodError, raised when a called method is absent at runtime, is caught
            // and logged; other exceptions reach the caller.
            LogEventsUtils.sendLogTextMessage(TAG, err.getMessage());
        }
    }

}
