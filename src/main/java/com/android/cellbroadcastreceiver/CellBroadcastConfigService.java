/*
 * Applies the stored alert switches of one subscription to its radio. For every id in two
 * inclusive ranges it reads that subscription's boolean setting, enables or disables reception of
 * that single id in the 3GPP format, then stops itself.
 */
package com.android.cellbroadcastreceiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsCbMessage;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Enables or disables each Taiwanese alert message id on the radio of one subscription, as the
 * "enable_tw_<id>_alerts" switches of the settings screen say.
 */
public class CellBroadcastConfigService extends Service {

    /**
     * The bounds are inclusive, so each range holds 10 ids and one start makes 20 enable or
     * disable calls.
     */
    private static final int[][] TW_ALERT_RANGES = {{4370, 4379}, {4383, 4392}};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int subId = intent.getIntExtra("subscription", 0);
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
        for (int[] range : TW_ALERT_RANGES) {
            for (int id = range[0]; id <= range[1]; id++) {
                // An id whose switch was never stored counts as enabled, because the default
                // passed is true.
                boolean enable = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                        "enable_tw_" + id + "_alerts", true, this);
                Log.d("CellBroadcastConfigService", "subId=" + subId + " id=" + id + " enable=" + enable);
                if (enable) {
                    smsManager.enableCellBroadcastRange(id, id, SmsCbMessage.MESSAGE_FORMAT_3GPP);
                } else {
                    smsManager.disableCellBroadcastRange(id, id, SmsCbMessage.MESSAGE_FORMAT_3GPP);
                }
            }
        }
        // Stopping by startId keeps the service running while a newer start is still pending;
        // START_NOT_STICKY means a killed service is not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
