/*
 * Tracks the torch of camera "0" across the flash service's life. While the screen is on, the
 * torch toggles every second. A screen-off broadcast turns it off and schedules an OPEN_CAMERA
 * alarm about 11 seconds ahead. Each time that alarm fires, the torch is lit for one second and
 * the next alarm is scheduled about 11 seconds later. Destroying the service turns the torch off
 * and leaves no alarm.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class CellBroadcastFlashLEDTest extends AppTestBase {

    @Test
    public void torchBlinksThenFollowsTheAlarmAfterScreenOffAndStopsWithTheService() {
        CameraManager camera = app.getSystemService(CameraManager.class);
        // The service needs a registered camera "0" to have a torch to switch.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ServiceController<CellBroadcastFlashLED> service =
                Robolectric.buildService(CellBroadcastFlashLED.class).create().startCommand(0, 1);
        // The torch is on at start, off after 1 second and on again after another second.
        assertTrue(shadowOf(camera).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(camera).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(camera).getTorchMode("0"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(camera).getTorchMode("0"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm should fire about 11 s after now, give or take 1 s.
        assertEquals(11_000, alarm.triggerAtTime - System.currentTimeMillis(), 1_000);
        assertEquals(CellBroadcastFlashLED.OPEN_CAMERA, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Three more seconds with the torch off show that the one-second toggling stopped with the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(camera).getTorchMode("0"));

        List<Boolean> torch = new ArrayList<>();
        // The callback records each torch change, so the single on/off pulse of one alarm can be
        // checked in order.
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        long fired = System.currentTimeMillis();
        // Sending the alarm's saved intent by hand stands for the alarm going off.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), torch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(true, false), torch);
        // The next alarm is measured from when this one fired: about 11 s, give or take 1 s.
        assertEquals(11_000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - fired, 1_000);

        service.destroy();
        assertFalse(shadowOf(camera).getTorchMode("0"));
        // After destroy, no alarm remains scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
