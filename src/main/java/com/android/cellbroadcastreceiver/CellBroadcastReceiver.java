/*
 * Reacts only to the boot-completed broadcast. It fetches the active subscriptions once and checks
 * the permission once for all of them. With the permission held, it starts
 * CellBroadcastConfigService for each subscription id; otherwise it posts a permission
 * notification for each SIM slot index.
 */
package com.android.cellbroadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.List;

/**
 * On boot, configures the cell broadcast channels of every active subscription, or asks for the
 * missing permission through the notification bar.
 */
public class CellBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CellBroadcastReceiver", "onReceive " + intent.getAction());
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        List<SubscriptionInfo> subInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        // With no active subscriptions, nothing is configured or posted.
        if (subInfoList == null) {
            return;
        }
        // Checked once, so either every subscription gets a config service or every slot gets a
        // notification; the two paths never mix within one boot.
        boolean hasPermissions = CellBroadcastPermissionActivity.hasPermissionsOfService(context);
        for (SubscriptionInfo sir : subInfoList) {
            if (hasPermissions) {
                startConfigService(context, sir.getSubscriptionId());
            } else {
                // This path passes the slot index, while the path above passes the subscription
                // id.
                CellBroadcastPermissionActivity.addPermissionToNotificationBar(context, sir.getSimSlotIndex());
            }
        }
    }

    /**
     * The "subscription" extra must match the key CellBroadcastConfigService reads; otherwise that
     * service falls back to subscription 0.
     */
    static void startConfigService(Context context, int subId) {
        Intent intent = new Intent(context, CellBroadcastConfigService.class);
        intent.putExtra("subscription", subId);
        context.startService(intent);
    }
}
