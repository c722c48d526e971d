/*
 * Checks how per-subscription properties are kept. Each value is stored as a string in the default
 * shared preferences under the key followed by the subscription id. The tests also check the
 * staged edits of the per-subscription editor, and how strings are read back as booleans and
 * integers, including the defaults.
 */
package com.android.cellbroadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;

public class CB_SubscriptionManagerTest extends AppTestBase {

    @Test
    public void valuesAreStoredUnderKeyPlusSubId() {
        CB_SubscriptionManager.setSubscriptionProperty(2, "alert", "7", app);
        // Key "alert" for subscription 2 becomes "alert2".
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(app).getString("alert2", null));
        assertEquals(7, CB_SubscriptionManager.getIntegerSubscriptionProperty(2, "alert", 0, app));
        // Subscription 1 has no "alert1", so the default "none" comes back.
        assertEquals("none", CB_SubscriptionManager.getStringSubscriptionProperty(1, "alert", "none", app));

        CB_SubscriptionManager.EditorForSub editor = CB_SubscriptionManager.getEditorForSub(app, 3);
        editor.putString("tone", "1");
        // The editor stages writes: the key is absent until commit and present after it.
        assertFalse(editor.contains("tone"));
        assertTrue(editor.commit());
        assertTrue(editor.contains("tone"));
        assertTrue(CB_SubscriptionManager.getBooleanSubscriptionProperty(3, "tone", false, app));
    }

    @Test
    public void onlyOneReadsAsTrueAndUnreadableValuesGiveTheDefault() {
        // value stored, the default asked for, the answer
        Object[][] cases = {{"1", false, true}, {"0", true, false}, {"2", true, false},
                {"yes", true, true}, {"", true, true}};
        // Every case rewrites the same key "k1". The rows show that "1" is true even with a false
        // default, "0" and "2" are false even with a true default, and non-numbers such as "yes"
        // or "" give the default.
        for (Object[] c : cases) {
            CB_SubscriptionManager.setSubscriptionProperty(1, "k", (String) c[0], app);
            assertEquals((String) c[0], c[2], CB_SubscriptionManager.getBooleanSubscriptionProperty(1, "k", (Boolean) c[1], app));
        }
        assertFalse(CB_SubscriptionManager.getBooleanSubscriptionProperty(1, "missing", false, app));
        CB_SubscriptionManager.setSubscriptionProperty(1, "n", "x", app);
        // "x" does not parse as an integer, so the default 5 is returned.
        assertEquals(5, CB_SubscriptionManager.getIntegerSubscriptionProperty(1, "n", 5, app));
    }
}
