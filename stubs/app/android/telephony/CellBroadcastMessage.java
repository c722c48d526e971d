/*
 * Stand-in for android.telephony.CellBroadcastMessage, a framework class that the platform no
 * longer holds. It wraps an SmsCbMessage and hands getContentValues() on to it.
 */
package android.telephony;

import android.content.ContentValues;

public class CellBroadcastMessage {

    private final SmsCbMessage mSmsCbMessage;

    public CellBroadcastMessage(SmsCbMessage message) {
        mSmsCbMessage = message;
    }

    public ContentValues getContentValues() {
        return mSmsCbMessage.getContentValues();
    }
}
