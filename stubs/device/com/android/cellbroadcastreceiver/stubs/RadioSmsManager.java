/*
 * Stand-in for the radio behind SmsManager's cell broadcast ranges: it keeps, per subscription,
 * which message ids are on. Everything else is Robolectric's ShadowSmsManager.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.telephony.SmsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class RadioSmsManager extends ShadowSmsManager {

    private static final Map<Integer, Set<Integer>> sEnabledIds = new HashMap<>();

    @RealObject private SmsManager mRealManager;

    /** The message ids that are on for this subscription. */
    public static Set<Integer> enabledIds(int subId) {
        return sEnabledIds.computeIfAbsent(subId, k -> new TreeSet<>());
    }

    @Implementation
    protected boolean enableCellBroadcastRange(int startMessageId, int endMessageId, int ranType) {
        for (int id = startMessageId; id <= endMessageId; id++) {
            enabledIds(mRealManager.getSubscriptionId()).add(id);
        }
        return true;
    }

    @Implementation
    protected boolean disableCellBroadcastRange(int startMessageId, int endMessageId, int ranType) {
        for (int id = startMessageId; id <= endMessageId; id++) {
            enabledIds(mRealManager.getSubscriptionId()).remove(id);
        }
        return true;
    }

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        sEnabledIds.clear();
    }
}
