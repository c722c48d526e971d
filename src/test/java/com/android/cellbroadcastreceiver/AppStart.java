/*
 * Walks the app from its launcher intent through three screens and prints each screen's visible
 * texts and switch states. It also writes each screen as a PNG under target/. Before launching, it
 * installs two SIMs, registers the broadcast provider and stores two broadcasts. It then answers
 * the permission request and prints every config service the grant started. The same launcher
 * intent is launched again, and the activities each screen starts are fed into the next build.
 */
package com.android.cellbroadcastreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.cellbroadcastreceiver.stubs.CellBroadcastStore;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start: does the host's part (two SIMs, two received broadcasts, the system's permission
 * dialog answered with Allow) and runs the app from its launcher intent, printing each screen's
 * texts and writing a PNG of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        insertSims(1, 2);
        // The provider must be registered under "cellbroadcasts" before receive(), because
        // receive() inserts through the content resolver.
        Robolectric.setupContentProvider(CellBroadcastStore.class, "cellbroadcasts");
        receive("Typhoon warning: stay indoors", 1_700_000_000_000L);
        receive("Earthquake drill at 10:00", 1_700_000_100_000L);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity gate = Robolectric.buildActivity(CellBroadcastPermissionActivity.class, launcher).setup().get();
        System.out.println("== " + gate.getLocalClassName() + " asks for "
                + String.join(", ", shadowOf(gate).getLastRequestedPermission().requestedPermissions));
        show(gate, "1-permission-gate");
        System.out.println("-- the system's dialog: Allow");
        // The grant is recorded before the result is delivered, so any permission check the
        // activity makes while handling the result sees it held.
        grantSmsPermission();
        gate.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECEIVE_SMS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Each getNextStartedService call removes one intent from the queue, so the loop prints
        // every started service once and ends on null.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started " + service.getComponent().getShortClassName()
                    + " for subscription " + service.getIntExtra("subscription", -1));
        }

        // With the permission now held, the gate starts the list activity; that started intent is
        // used to build the list screen.
        Activity again = Robolectric.buildActivity(CellBroadcastPermissionActivity.class, launcher).setup().get();
        Activity list = Robolectric.buildActivity(CellBroadcastListActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        show(list, "2-broadcast-list");

        // The list activity ignores which item was chosen, so a RoboMenuItem with the title's id
        // is enough.
        list.onOptionsItemSelected(new RoboMenuItem(R.string.emergency_alert_settings));
        Activity settings = Robolectric.buildActivity(CellBroadcastEmergencyAlertSettings.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        show(settings, "3-emergency-alert-settings");
    }

    private void show(Activity activity, String name) throws Exception {
        // Posted work such as layout and dialogs runs before the views are read or drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");
        print(root);
        // createBitmap throws on a zero width or height, so a decor view that was never laid out
        // is drawn as 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void print(View view) {
        // The return comes before the recursion, so a hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // A Switch is both a TextView and Checkable; with text it prints the text, not its state.
        // Only an empty one reaches the Checkable branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof Checkable) {
            System.out.println("    [" + (((Checkable) view).isChecked() ? "on" : "off") + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
