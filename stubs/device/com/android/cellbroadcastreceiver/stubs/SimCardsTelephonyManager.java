/*
 * Stand-in for the SIM cards seen by TelephonyManager: a slot holds a card when an active
 * subscription sits in it. Everything else is Robolectric's ShadowTelephonyManager.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class SimCardsTelephonyManager extends ShadowTelephonyManager {

    @Implementation
    protected boolean hasIccCard(int slotIndex) {
        return SimCardsSubscriptionManager.subIdOfSlot(slotIndex) != -1;
    }
}
