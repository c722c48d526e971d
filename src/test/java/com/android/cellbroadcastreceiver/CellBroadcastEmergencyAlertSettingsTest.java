/*
 * Drives the emergency alert settings screen through its cases. With the permission held, it shows
 * one tab per SIM, reads and writes switches for the current tab's subscription, and starts a
 * config service on each change. A restricted user gets no settings. A missing permission is
 * requested, and a denial either closes the screen or offers the app details screen. The tests
 * also check that a destroyed screen can be garbage collected.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CellBroadcastEmergencyAlertSettingsTest extends AppTestBase {

    private static final String[] SMS = {Manifest.permission.RECEIVE_SMS};

    private CellBroadcastEmergencyAlertSettings open() {
        return Robolectric.buildActivity(CellBroadcastEmergencyAlertSettings.class).setup().get();
    }

    private static SwitchPreference switchOf(CellBroadcastEmergencyAlertSettings s, int id) {
        // Switches are found by the key "enable_" plus the alert id, e.g. "enable_4372".
        return (SwitchPreference) s.findPreference("enable_" + id);
    }

    /**
     * Drains the started-service queue, so a second call counts only services started after the
     * first.
     */
    private int configServicesFor(int subId) {
        int count = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getIntExtra("subscription", -1) == subId) count++;
        }
        return count;
    }

    @Test
    public void eachSimTabShowsAndWritesItsOwnSwitches() {
        insertSims(1, 2);
        grantSmsPermission();
        // Only subscription 2 stores a value for 4372; subscription 1 keeps the default.
        CB_SubscriptionManager.setSubscriptionProperty(2, "enable_tw_4372_alerts", "0", app);
        CellBroadcastEmergencyAlertSettings settings = open();
        TabHost tabs = settings.findViewById(android.R.id.tabhost);
        assertEquals(2, tabs.getTabWidget().getChildCount());
        assertEquals("SIM2", ((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText());
        // Tab 0 is subscription 1, so 4372 shows its default, on. The first id of each range is
        // disabled, while 4384 is enabled.
        assertTrue(switchOf(settings, 4372).isChecked());
        assertFalse(switchOf(settings, 4370).isEnabled());
        assertFalse(switchOf(settings, 4383).isEnabled());
        assertTrue(switchOf(settings, 4384).isEnabled());

        // After the switch to tab 1, the switches read subscription 2: 4372 shows the stored "0",
        // and 4373 shows the default.
        tabs.setCurrentTab(1);
        assertFalse(switchOf(settings, 4372).isChecked());
        assertTrue(switchOf(settings, 4373).isChecked());
        // Earlier starts are cleared, so the count below sees only the start the change triggers.
        shadowOf(app).clearStartedServices();
        SwitchPreference sw = switchOf(settings, 4391);
        // The listener returns true to accept the change. It writes "0" for subscription 2 only
        // and starts one config service for it.
        assertTrue(sw.getOnPreferenceChangeListener().onPreferenceChange(sw, false));
        assertEquals("0", CB_SubscriptionManager.getStringSubscriptionProperty(2, "enable_tw_4391_alerts", null, app));
        assertNull(CB_SubscriptionManager.getStringSubscriptionProperty(1, "enable_tw_4391_alerts", null, app));
        assertEquals(1, configServicesFor(2));
        sw.getOnPreferenceChangeListener().onPreferenceChange(sw, true);
        assertEquals("1", CB_SubscriptionManager.getStringSubscriptionProperty(2, "enable_tw_4391_alerts", null, app));
    }

    @Test
    public void restrictedUserSeesTheDisallowedScreen() {
        insertSims(1);
        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(Process.myUserHandle(),
                UserManager.DISALLOW_CONFIG_CELL_BROADCASTS, true);
        CellBroadcastEmergencyAlertSettings settings = open();
        // A user under DISALLOW_CONFIG_CELL_BROADCASTS gets neither a preference screen nor a tab
        // host.
        assertNull(settings.getPreferenceScreen());
        assertNull(settings.findViewById(android.R.id.tabhost));
    }

    @Test
    public void missingPermissionIsAskedForAndAGrantConfiguresTheSim() {
        insertSims(1);
        CellBroadcastEmergencyAlertSettings settings = open();
        // Without the permission the tab host is not built, yet the switches exist and show
        // defaults, and the request uses code 1.
        assertNull(settings.findViewById(android.R.id.tabhost));
        assertTrue(switchOf(settings, 4371).isChecked());
        assertEquals(1, shadowOf(settings).getLastRequestedPermission().requestCode);
        grantSmsPermission();
        shadowOf(app).clearStartedServices();
        // A grant answered with code 1 configures subscription 1 once and keeps the screen open.
        settings.onRequestPermissionsResult(1, SMS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, configServicesFor(1));
        assertFalse(settings.isFinishing());
    }

    /** Denies request 1 for good and leaves through the dialog for the app details screen. */
    private void leaveForAppDetails(ActivityController<CellBroadcastEmergencyAlertSettings> screen) {
        CellBroadcastEmergencyAlertSettings settings = screen.get();
        // Denial for code 1 leads to the app-details dialog; this path expects no rationale to be
        // shown.
        settings.onRequestPermissionsResult(1, SMS, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fih_get_permission_in_settings), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other started activities, such as the permission request, are skipped until the
        // app-details one; the loop needs one to be present.
        do {
            started = shadowOf(settings).getNextStartedActivity();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()));
        assertEquals("package:" + app.getPackageName(), started.getDataString());
        assertFalse(settings.isFinishing());
        // Pausing and stopping the screen mimics leaving it for the app details screen.
        screen.pause().stop();
    }

    @Test
    public void deniedPermissionClosesTheScreenOrOffersAppDetails() {
        insertSims(1);
        CellBroadcastEmergencyAlertSettings first = open();
        // A denial for code 2 closes the screen at once.
        first.onRequestPermissionsResult(2, SMS, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(first.isFinishing());

        ActivityController<CellBroadcastEmergencyAlertSettings> second =
                Robolectric.buildActivity(CellBroadcastEmergencyAlertSettings.class).setup();
        leaveForAppDetails(second);
        // Coming back without the grant closes the screen.
        second.restart().start().resume();
        assertTrue(second.get().isFinishing());

        ActivityController<CellBroadcastEmergencyAlertSettings> third =
                Robolectric.buildActivity(CellBroadcastEmergencyAlertSettings.class).setup();
        leaveForAppDetails(third);
        grantSmsPermission();
        shadowOf(app).clearStartedServices();
        // Coming back with the grant keeps it open and configures subscription 1 once.
        third.restart().start().resume();
        assertFalse(third.get().isFinishing());
        assertEquals(1, configServicesFor(1));
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        // A fresh screen opened while the permission is denied does not finish at creation.
        assertFalse(open().isFinishing());
    }

    @Test
    public void aClosedScreenIsReleased() {
        insertSims(1);
        grantSmsPermission();
        ActivityController<CellBroadcastEmergencyAlertSettings> screen =
                Robolectric.buildActivity(CellBroadcastEmergencyAlertSettings.class).setup();
        // The weak reference does not keep the activity alive; nulling the controller below
        // removes the test's own strong reference.
        WeakReference<CellBroadcastEmergencyAlertSettings> closed = new WeakReference<>(screen.get());
        screen.pause().stop().destroy();
        screen = null;
        // System.gc only requests a collection, so it is tried up to 10 times.
        for (int i = 0; i < 10 && closed.get() != null; i++) {
            System.gc();
        }
        assertNull(closed.get());
    }
}
