/*
 * Stand-in for the SIM slots seen by SubscriptionManager: getPhoneId gives the slot of an active
 * subscription, else -1, on every SDK. Everything else is Robolectric's ShadowSubscriptionManager.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

@Implements(SubscriptionManager.class)
public class SimCardsSubscriptionManager extends ShadowSubscriptionManager {

    private static List<SubscriptionInfo> activeSubscriptions() {
        return RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)
                .getActiveSubscriptionInfoList();
    }

    static int subIdOfSlot(int slotIndex) {
        List<SubscriptionInfo> subs = activeSubscriptions();
        if (subs != null) {
            for (SubscriptionInfo sir : subs) {
                if (sir.getSimSlotIndex() == slotIndex) {
                    return sir.getSubscriptionId();
                }
            }
        }
        return -1;
    }

    @Implementation
    protected static int getPhoneId(int subId) {
        List<SubscriptionInfo> subs = activeSubscriptions();
        if (subs != null) {
            for (SubscriptionInfo sir : subs) {
                if (sir.getSubscriptionId() == subId) {
                    return sir.getSimSlotIndex();
                }
            }
        }
        return -1;
    }
}
