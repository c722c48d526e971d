package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class CellBroadcastPermissionActivityTest extends AppTestBase {

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherAsksForSmsPermissionThenOpensListOnceHeld() {
        insertSims(1);
        ActivityController<CellBroadcastPermissionActivity> first =
                Robolectric.buildActivity(CellBroadcastPermissionActivity.class, launcherIntent()).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(first.get()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS}, request.requestedPermissions);

        grantSmsPermission();
        CellBroadcastPermissionActivity second =
                Robolectric.buildActivity(CellBroadcastPermissionActivity.class, launcherIntent()).setup().get();
        Intent started = shadowOf(second).getNextStartedActivity();
        assertEquals(CellBroadcastListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}
