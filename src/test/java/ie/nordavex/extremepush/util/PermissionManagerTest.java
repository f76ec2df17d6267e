/*
 * Checks when PermissionManager.checkPermissions asks Android for permissions. It does not when
 * all are granted. It asks for the whole array when any is missing. It asks only after the
 * rationale dialog's OK when a rationale is due. A notification request changes
 * canShowNotificationPrompt. Robolectric's shadows grant the permissions and record the last
 * request.
 */
package ie.nordavex.extremepush.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private Activity activity;
    private final PermissionManager manager = PermissionManager.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void grantedPermissionsAreNotRequested() {
        // All location permissions are granted, so no request may be recorded.
        shadowOf(activity.getApplication()).grantPermissions(PermissionManager.locationPermissions);
        manager.checkPermissions(activity, PermissionManager.PERMISSION_REQUEST_LOCATION, PermissionManager.locationPermissions, "Location", "Why");
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionRequestsAllWithTheirCode() {
        // Only the first permission is granted, yet the request must list every location
        // permission, not just the missing ones, under the given code.
        shadowOf(activity.getApplication()).grantPermissions(PermissionManager.locationPermissions[0]);
        manager.checkPermissions(activity, PermissionManager.PERMISSION_REQUEST_LOCATION, PermissionManager.locationPermissions, "Location", "Why");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionManager.PERMISSION_REQUEST_LOCATION, request.requestCode);
        assertArrayEquals(PermissionManager.locationPermissions, request.requestedPermissions);
    }

    @Test
    public void rationaleDialogOkRequests() {
        // A rationale is due for the first beacon permission only, which is enough to show the
        // dialog instead of requesting.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PermissionManager.beaconPermissions[0], true);
        manager.checkPermissions(activity, PermissionManager.PERMISSION_REQUEST_Beacon, PermissionManager.beaconPermissions, "Beacons", "Why");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click queued on the main looper before the request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionManager.PERMISSION_REQUEST_Beacon, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void notificationPromptOnlyBeforeFirstRequest() {
        // A location request leaves the notification prompt available; a request with the
        // notification permission turns it off.
        manager.checkPermissions(activity, PermissionManager.PERMISSION_REQUEST_LOCATION, PermissionManager.locationPermissions, "Location", "Why");
        assertTrue(manager.canShowNotificationPrompt(activity));
        manager.checkPermissions(activity, PermissionManager.PERMISSION_REQUEST_Notification, PermissionManager.notificationPermission, "Notifications", "Why");
        assertFalse(manager.canShowNotificationPrompt(activity));
    }
}
