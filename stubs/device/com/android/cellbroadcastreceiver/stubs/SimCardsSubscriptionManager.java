/*
 * Stand-in for the SIM slots seen by SubscriptionManager: getPhoneId gives the slot of an active
 * subscription, else -1, on every SDK. Everything else is Robolectric's ShadowSubscriptionManager.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

@Implements(SubscriptionManager.class)
public class SimCardsSubscriptionManager extends ShadowSubscriptionManager {

    /** The first active subscription that matches, or null. */
    private static SubscriptionInfo findActive(Predicate<SubscriptionInfo> match) {
        List<SubscriptionInfo> subs = RuntimeEnvironment.getApplication()
                .getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (subs != null) {
            for (SubscriptionInfo sir : subs) {
                if (match.test(sir)) {
                    return sir;
                }
            }
        }
        return null;
    }

    static int subIdOfSlot(int slotIndex) {
        SubscriptionInfo sir = findActive(s -> s.getSimSlotIndex() == slotIndex);
        return sir == null ? -1 : sir.getSubscriptionId();
    }

    @Implementation
    protected static int getPhoneId(int subId) {
        SubscriptionInfo sir = findActive(s -> s.getSubscriptionId() == subId);
        return sir == null ? -1 : sir.getSimSlotIndex();
    }
}
