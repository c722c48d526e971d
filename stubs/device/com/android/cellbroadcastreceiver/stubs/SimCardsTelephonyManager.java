/*
 * Stand-in for the SIM cards seen by TelephonyManager: a slot holds a card when an active
 * subscription sits in it, and each subscription has its own network type. Everything else is
 * Robolectric's ShadowTelephonyManager.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class SimCardsTelephonyManager extends ShadowTelephonyManager {

    private static final Map<Integer, Integer> sNetworkTypes = new HashMap<>();

    public static void setNetworkTypeForSubscription(int subId, int networkType) {
        sNetworkTypes.put(subId, networkType);
    }

    @Implementation
    protected int getNetworkType(int subId) {
        return sNetworkTypes.getOrDefault(subId, TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    @Implementation
    protected boolean hasIccCard(int slotIndex) {
        return SimCardsSubscriptionManager.subIdOfSlot(slotIndex) != -1;
    }

    @Resetter
    public static void reset() {
        ShadowTelephonyManager.reset();
        sNetworkTypes.clear();
    }
}
