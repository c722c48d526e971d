/*
 * Stores three broadcasts out of time order, checks that the list shows them newest first, and
 * checks that its menu item starts the emergency alert settings activity.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.Telephony;
import android.widget.ListAdapter;

import com.android.cellbroadcastreceiver.stubs.CellBroadcastStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class CellBroadcastListActivityTest extends AppTestBase {

    @Test
    public void showsBroadcastsNewestFirstAndLeadsToTheSettings() {
        Robolectric.setupContentProvider(CellBroadcastStore.class, "cellbroadcasts");
        // Insertion order differs from time order, so the check below can only pass if the query
        // sorts by time.
        receive("older", 1000L);
        receive("newest", 3000L);
        receive("middle", 2000L);
        CellBroadcastListActivity list = Robolectric.setupActivity(CellBroadcastListActivity.class);
        ListAdapter adapter = list.getListAdapter();
        assertEquals(3, adapter.getCount());
        String[] bodies = new String[3];
        for (int i = 0; i < 3; i++) {
            // SimpleCursorAdapter.getItem returns the cursor moved to that row.
            Cursor row = (Cursor) adapter.getItem(i);
            bodies[i] = row.getString(row.getColumnIndexOrThrow(Telephony.CellBroadcasts.MESSAGE_BODY));
        }
        assertEquals("newest,middle,older", String.join(",", bodies));

        list.onOptionsItemSelected(new RoboMenuItem(R.string.emergency_alert_settings));
        assertEquals(CellBroadcastEmergencyAlertSettings.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
