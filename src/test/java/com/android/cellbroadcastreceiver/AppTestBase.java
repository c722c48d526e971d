/*
 * Base for every test here, run under Robolectric. Before each test it overwrites every non-final
 * static field of three app classes, so state from one test cannot leak into the next. Its helpers
 * install SIMs in the subscription and telephony services, store broadcasts through the content
 * resolver and grant the SMS permission app-wide.
 */
package com.android.cellbroadcastreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Resets the app's static state before each test and puts SIMs into the host's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void resetAppStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {CellBroadcast_Utils.class,
                CellBroadcastPermissionActivity.class, CellBroadcastEmergencyAlertSettings.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Instance fields and final statics are skipped; setting a static final field by
                // reflection throws.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Reset values are "" for String, a two-element array of "" for String[], false,
                // 0, and null for any other type. A static field of another primitive type, such
                // as long, would make set throw on null.
                f.set(null, t == String.class ? "" : t == String[].class ? new String[] {"", ""}
                        : t == boolean.class ? false : t == int.class ? 0 : null);
            }
        }
    }

    /** Puts a SIM with subscription subIds[i] into slot i, with as many modems as SIMs. */
    protected void insertSims(int... subIds) {
        // For example, insertSims(1, 2) puts subscription 1 in slot 0 named "SIM1" and
        // subscription 2 in slot 1 named "SIM2".
        SubscriptionInfo[] infos = new SubscriptionInfo[subIds.length];
        for (int i = 0; i < subIds.length; i++) {
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(subIds[i]).setSimSlotIndex(i)
                    .setDisplayName("SIM" + (i + 1)).buildSubscriptionInfo();
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The phone count never drops below 2, so insertSims(1) gives a phone count of 2 and an
        // active modem count of 1.
        shadowOf(tm).setPhoneCount(Math.max(2, subIds.length));
        shadowOf(tm).setActiveModemCount(subIds.length);
    }

    /** Stores a received broadcast in the cell broadcast store. */
    protected void receive(String body, long time) {
        // Only the body and received time are set; any other column is left to the provider.
        ContentValues values = new ContentValues();
        values.put(Telephony.CellBroadcasts.MESSAGE_BODY, body);
        values.put(Telephony.CellBroadcasts.RECEIVED_TIME, time);
        app.getContentResolver().insert(Telephony.CellBroadcasts.CONTENT_URI, values);
    }

    /**
     * The grant is made on the application's shadow, so permission checks through any context of
     * the app see it held until denyPermissions is called.
     */
    protected void grantSmsPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
    }
}
