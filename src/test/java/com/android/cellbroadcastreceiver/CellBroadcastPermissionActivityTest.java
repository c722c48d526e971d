/*
 * Tests the permission gate opened from the launcher, from the notification and from a func-14
 * intent. It covers the first request with code 1 and the jump to the list once the permission is
 * held. It also covers the config services a grant starts, once per slot, and the rationale dialog
 * that asks again with code 2. The don't-ask-again path leads to app details. Helpers drain the
 * started-service queue, so each check sees only new starts.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class CellBroadcastPermissionActivityTest extends AppTestBase {

    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private CellBroadcastPermissionActivity launch(Intent intent) {
        return Robolectric.buildActivity(CellBroadcastPermissionActivity.class, intent).setup().get();
    }

    /**
     * The rationale answer only takes effect for RECEIVE_SMS.
     */
    private void setRationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.RECEIVE_SMS, show);
    }

    /**
     * Idling first lets the dialog the activity posted be created before it is fetched.
     */
    private AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The subscriptions that config services were started for since the last call. */
    private List<Integer> startedConfigServices() {
        List<Integer> subIds = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only CellBroadcastConfigService starts are kept; other services are drained and
            // ignored.
            if (i.getComponent().getClassName().equals(CellBroadcastConfigService.class.getName())) {
                subIds.add(i.getIntExtra("subscription", -1));
            }
        }
        return subIds;
    }

    @Test
    public void launcherAsksForSmsPermissionThenOpensListOnceHeld() {
        insertSims(1);
        // The first launch without the permission requests only RECEIVE_SMS, with code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(launch(launcherIntent())).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS}, request.requestedPermissions);

        grantSmsPermission();
        CellBroadcastPermissionActivity second = launch(launcherIntent());
        // Once the permission is held, the launcher opens the list and the gate finishes.
        Intent started = shadowOf(second).getNextStartedActivity();
        assertEquals(CellBroadcastListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void grantStartsConfigServiceForEachPendingSlotOnce() {
        insertSims(1, 2);
        CellBroadcastPermissionActivity gate = launch(launcherIntent());
        grantSmsPermission();
        // With two SIMs, one grant configures subscriptions 1 and 2, in slot order.
        gate.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECEIVE_SMS}, GRANTED);
        assertTrue(gate.isFinishing());
        assertEquals(List.of(1, 2), startedConfigServices());
        // A second call starts nothing.
        CellBroadcastPermissionActivity.permissionAllowStartService(app);
        assertEquals(List.of(), startedConfigServices());
        // The default true makes this fail if the key is absent, so slot 1's flag must be stored
        // as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("start_config_service1", true));
    }

    @Test
    public void afterDenialRationaleDialogOkAsksAgainWithCode2() {
        insertSims(1);
        CellBroadcastPermissionActivity first = launch(launcherIntent());
        setRationale(true);
        // A denial while a rationale is due closes the gate.
        first.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECEIVE_SMS}, DENIED);
        assertTrue(first.isFinishing());

        CellBroadcastPermissionActivity second = launch(launcherIntent());
        // The next launch shows the no-permission dialog instead of requesting; its OK button
        // requests again with code 2.
        assertNull(shadowOf(second).getLastRequestedPermission());
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.fih_no_permission), shadowOf(dialog).getMessage());
        clickPositive(dialog);
        assertEquals(2, shadowOf(second).getLastRequestedPermission().requestCode);

        grantSmsPermission();
        second.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECEIVE_SMS}, GRANTED);
        assertEquals(List.of(1), startedConfigServices());
        assertTrue(second.isFinishing());
    }

    @Test
    public void dontAskAgainOffersAppDetailsSettings() {
        insertSims(1);
        CellBroadcastPermissionActivity gate = launch(launcherIntent());
        setRationale(false);
        gate.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECEIVE_SMS}, DENIED);
        // A denial with no rationale due keeps the gate open and offers the app-details dialog.
        assertFalse(gate.isFinishing());
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.fih_get_permission_in_settings), shadowOf(dialog).getMessage());
        shadowOf(gate).getNextStartedActivity(); // the system's permission request
        clickPositive(dialog);
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app details screen opens for this package, and the gate finishes.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void funcId14AsksNothingWhenASlotIsPendingAndStartsItOnceHeld() {
        insertSims(1);
        launch(launcherIntent());
        Intent intent = new Intent(app, CellBroadcastPermissionActivity.class)
                .putExtra("permission_start_config_service", 14).putExtra("slot", 0);
        CellBroadcastPermissionActivity gate = launch(intent);
        assertNull(shadowOf(gate).getLastRequestedPermission());
        assertTrue(gate.isFinishing());

        grantSmsPermission();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the permission held, the call returns false and configures subscription 1.
        assertFalse(CellBroadcastPermissionActivity.permissionCheckService(activity, 14, 0));
        assertEquals(List.of(1), startedConfigServices());
    }

    @Test
    public void permissionNotificationMarksSlotAndItsTapOpensGateWhichCancelsIt() {
        insertSims(1, 2);
        // Posting for slot 1 sets "start_config_service1" to true and posts notification id 2.
        CellBroadcastPermissionActivity.addPermissionToNotificationBar(app, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("start_config_service1", false));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.fih_notification_permission_title),
                shadowOf(notification).getContentTitle());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CellBroadcastPermissionActivity.class.getName(), tap.getComponent().getClassName());
        launch(tap);
        // Opening the gate from the notification's tap intent cancels notification 2.
        assertNull(shadowOf(nm).getNotification(2));
    }
}
