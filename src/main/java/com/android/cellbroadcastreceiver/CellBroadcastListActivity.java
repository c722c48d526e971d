/*
 * Lists every stored cell broadcast body, queried once at creation and sorted by received time
 * with the newest first. Its single menu entry opens the emergency alert settings screen.
 */
package com.android.cellbroadcastreceiver;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

/**
 * The received cell broadcasts, newest first, with a way to the emergency alert settings.
 */
public class CellBroadcastListActivity extends ListActivity {

    /**
     * _ID is included because SimpleCursorAdapter needs a column named "_id"; without it, building
     * the adapter fails.
     */
    private static final String[] PROJECTION = {
        Telephony.CellBroadcasts._ID,
        Telephony.CellBroadcasts.MESSAGE_BODY,
        Telephony.CellBroadcasts.RECEIVED_TIME
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows are sorted by RECEIVED_TIME descending, so times 1000, 3000 and 2000 show in
        // the order 3000, 2000, 1000.
        Cursor cursor = getContentResolver().query(Telephony.CellBroadcasts.CONTENT_URI, PROJECTION,
                null, null, Telephony.CellBroadcasts.RECEIVED_TIME + " DESC");
        // Flags 0 register no content observer, so the list shows the rows the query returned when
        // the screen was created.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[] {Telephony.CellBroadcasts.MESSAGE_BODY}, new int[] {android.R.id.text1}, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.emergency_alert_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds only one item, so any selection opens the settings without checking which
        // item was chosen. Returning true marks the selection as handled.
        startActivity(new Intent(this, CellBroadcastEmergencyAlertSettings.class));
        return true;
    }
}
