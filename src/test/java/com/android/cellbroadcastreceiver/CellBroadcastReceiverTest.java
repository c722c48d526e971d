/*
 * Robolectric tests of the boot and configuration path. SIMs come from the test base,
 * per-subscription switches are written through CB_SubscriptionManager, and the receiver or config
 * service is then driven directly. Results are read from the RadioSmsManager stub's enabled ids,
 * the queued service intents, default preferences and the notification shadow.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.cellbroadcastreceiver.stubs.RadioSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CellBroadcastReceiverTest extends AppTestBase {

    /**
     * Drains the application's queue of started-service intents in start order; each
     * getNextStartedService call removes its entry, so a later call sees only services started
     * since.
     */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        return started;
    }

    @Test
    public void configServiceSetsEachSwitchOfItsSubscriptionOnTheRadio() {
        insertSims(1, 2);
        CB_SubscriptionManager.setSubscriptionProperty(2, "enable_tw_4371_alerts", "0", app);
        CB_SubscriptionManager.setSubscriptionProperty(2, "enable_tw_4390_alerts", "0", app);
        CB_SubscriptionManager.setSubscriptionProperty(1, "enable_tw_4372_alerts", "0", app);
        // Id 4371 starts on for subscription 2, so the test shows the service turning it off
        // because its switch is 0, not just never turning it on.
        RadioSmsManager.enabledIds(2).add(4371);
        // This only queues an intent for subscription 2; the service is then built and started by
        // hand with that intent, as Robolectric does not run queued services.
        CellBroadcastReceiver.startConfigService(app, 2);
        Intent intent = startedServices().get(0);
        Robolectric.buildService(CellBroadcastConfigService.class, intent).create().startCommand(0, 1);

        Set<Integer> on = RadioSmsManager.enabledIds(2);
        assertEquals(18, on.size());
        assertTrue(on.contains(4370) && on.contains(4372) && on.contains(4383) && on.contains(4392));
        assertFalse(on.contains(4371) || on.contains(4390) || on.contains(4380));
        // Subscription 1 has a switch written but is never configured, so its radio ids stay
        // empty.
        assertTrue(RadioSmsManager.enabledIds(1).isEmpty());
    }

    @Test
    public void bootConfiguresEachSimWhenPermitted() {
        insertSims(1, 2);
        grantSmsPermission();
        new CellBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<Intent> started = startedServices();
        assertEquals(2, started.size());
        // One service per SIM, in subscription order, and no notification 2.
        assertEquals(1, started.get(0).getIntExtra("subscription", -1));
        assertEquals(2, started.get(1).getIntExtra("subscription", -1));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void bootWithoutPermissionMarksEachSlotAndNotifies() {
        insertSims(1, 2);
        new CellBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedServices().isEmpty());
        // Without the SMS permission no service starts; instead a flag is saved for each slot
        // index, 0 and 1, and notification 2 is posted.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("start_config_service0", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("start_config_service1", false));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
    }
}
