/*
 * Stores per-subscription settings as strings in the app's default shared preferences. Each key is
 * the property name with the subscription id appended, so "key" for subscription 2 becomes "key2".
 * The static getters parse the stored string into a boolean, int or string, and return the
 * caller's default when it is absent, empty or not a number. EditorForSub holds writes under the
 * same key scheme until commit.
 */
package com.android.cellbroadcastreceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

public class CB_SubscriptionManager {

  /**
   * True sends setSubscriptionProperty and the boolean and integer getters to default shared
   * preferences, and false sends them to SubscriptionManager. The string getter and EditorForSub
   * use preferences in both cases.
   */
  private static boolean isPref = true;

  /**
   * Writes for one subscription gather in a single editor and reach storage only when commit is
   * called. With null preferences every method does nothing and reports false.
   */
  public static class EditorForSub {
    private final int mSubId;
    private final SharedPreferences mPrefs;
    private final SharedPreferences.Editor mEditor;

    EditorForSub(int subId, SharedPreferences prefs) {
      if (prefs == null) {
        Log.w("CB_SubscriptionManager", "EditorForSub gets subId=" + subId + " prefs=null !");
      }
      mSubId = subId;
      mPrefs = prefs;
      mEditor = prefs == null ? null : prefs.edit();
    }

    public boolean contains(String key) {
      // Appending mSubId matches the keys the static getters read, so a value put here is found by
      // getStringSubscriptionProperty with the same subId.
      return mPrefs == null ? false : mPrefs.contains(key+mSubId);
    }

    public void putString(String key, String subProperty) {
      if (mEditor == null) return;
      mEditor.putString(key+mSubId, subProperty);
    }

    public boolean commit() {
      if (mEditor == null) return false;
      return mEditor.commit();
    }
  }

  public static EditorForSub getEditorForSub(Context context, int subId) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return new EditorForSub(subId, prefs);
  }

  public static void setSubscriptionProperty(int subId, String propKey,
      String propValue, Context context) {
    if (isPref) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      // commit writes synchronously, so a getter called right after sees the new value.
      editor.putString(propKey+subId, propValue).commit();
    } else {
      SubscriptionManager.setSubscriptionProperty(subId, propKey, propValue);
    }
  }

  public static boolean getBooleanSubscriptionProperty(int subId, String propKey,
      boolean defValue, Context context) {
    if (isPref) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String result = prefs.getString(propKey+subId, "");
      if (result != null && !result.equals("")) {
        try {
          // Only a stored "1" gives true, while "0" or "2" give false. Text that is not an
          // integer, such as "yes", falls back to defValue.
          return Integer.parseInt(result) == 1;
        } catch (NumberFormatException e) {
          log("getBooleanSubscriptionProperty NumberFormat exception");
          return defValue;
        }
      } else return defValue;
    } else {
      return SubscriptionManager.getBooleanSubscriptionProperty(subId, propKey, defValue, context);
    }
  }

  public static int getIntegerSubscriptionProperty(int subId, String propKey,
      int defValue, Context context) {
    if (isPref) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String result = prefs.getString(propKey+subId, "");
      if (result != null && !result.equals("")) {
        try {
          return Integer.parseInt(result);
        } catch (NumberFormatException e) {
          log("getBooleanSubscriptionProperty NumberFormat exception");
          return defValue;
        }
      } else return defValue;
    } else {
      return SubscriptionManager.getIntegerSubscriptionProperty(subId, propKey, defValue, context);
    }
  }

  /**
   * Unlike the other getters, this one ignores isPref and always reads preferences. A missing key
   * and an empty stored string both return defValue.
   */
  public static String getStringSubscriptionProperty(int subId, String propKey,
      String defValue, Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String result = prefs.getString(propKey+subId, "");
    if (result != null && !result.equals("")) {
      return result;
    } else {
      return defValue;
    }
  }

  private static void log(String msg) {
    Log.e("CB_SubscriptionManager", msg);
  }

}
