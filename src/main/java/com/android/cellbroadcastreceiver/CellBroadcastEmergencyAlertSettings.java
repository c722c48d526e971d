/*
 * Shows one on/off switch per numbered alert for the SIM subscription the user picks, stores each
 * choice as a subscription property, and restarts the config service after every change. onCreate
 * gathers the active subscription of each SIM slot and, when there are two or more, adds a tab per
 * subscription whose selection sets mSir. updatePreferences then rebuilds the whole preference
 * tree for mSir, so the tab listener and onResume both go through it. Missing service permissions
 * are requested through CellBroadcastPermissionActivity. Their results, a trip to the app details
 * screen and the static isLaunchSetting flag decide whether the screen stays open.
 */
package com.android.cellbroadcastreceiver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the currently shown subscription in mSir and rebuilds every switch from its stored
 * properties whenever that choice or the permission state changes.
 */
public class CellBroadcastEmergencyAlertSettings extends PreferenceActivity {

    private TelephonyManager mTelephonyManager;
    private TabHost mTabHost;
    /**
     * Filled in slot order, and its indices double as tab tags, so the tab with tag "1" maps to
     * get(1).
     */
    private List<SubscriptionInfo> mSelectableSubInfos;
    /**
     * Null when no slot has an active subscription, in which case subscription id 0 is used for
     * reads, writes and the permission check.
     */
    private SubscriptionInfo mSir;
    /**
     * Looked up again on every rebuild, because removeAll discards the previously inflated
     * preference objects.
     */
    private PreferenceCategory mEmergencyAlertCategory;

    private static final String KEY_CATEGORY_EMERGENCY_ALERT = "category_emergency_alert_settings";

    /**
     * Keys of the switches inflated from preferences_tw_switch_emergency_alert; switch "enable_N"
     * is stored as subscription property "enable_tw_N_alerts", and the listener's cases match on
     * these constants.
     */
    private static final String ENABLE_4371_ALERTS_KEY = "enable_4371";
    private static final String ENABLE_4372_ALERTS_KEY = "enable_4372";
    private static final String ENABLE_4373_ALERTS_KEY = "enable_4373";
    private static final String ENABLE_4374_ALERTS_KEY = "enable_4374";
    private static final String ENABLE_4375_ALERTS_KEY = "enable_4375";
    private static final String ENABLE_4376_ALERTS_KEY = "enable_4376";
    private static final String ENABLE_4377_ALERTS_KEY = "enable_4377";
    private static final String ENABLE_4378_ALERTS_KEY = "enable_4378";
    private static final String ENABLE_4379_ALERTS_KEY = "enable_4379";
    private static final String ENABLE_4384_ALERTS_KEY = "enable_4384";
    private static final String ENABLE_4385_ALERTS_KEY = "enable_4385";
    private static final String ENABLE_4386_ALERTS_KEY = "enable_4386";
    private static final String ENABLE_4387_ALERTS_KEY = "enable_4387";
    private static final String ENABLE_4388_ALERTS_KEY = "enable_4388";
    private static final String ENABLE_4389_ALERTS_KEY = "enable_4389";
    private static final String ENABLE_4390_ALERTS_KEY = "enable_4390";
    private static final String ENABLE_4391_ALERTS_KEY = "enable_4391";
    private static final String ENABLE_4392_ALERTS_KEY = "enable_4392";
    /**
     * The 4370 and 4383 keys have no stored property and no change listener; their switches are
     * only shown disabled.
     */
    private static final String ENABLE_4370_ALERTS_KEY = "enable_4370";
    private static final String ENABLE_4383_ALERTS_KEY = "enable_4383";

    /**
     * Re-fetched on each updatePreferences call, so any reference kept from an earlier call points
     * at a preference that is no longer on screen.
     */
    private SwitchPreference m4371CheckBox;
    private SwitchPreference m4372CheckBox;
    private SwitchPreference m4373CheckBox;
    private SwitchPreference m4374CheckBox;
    private SwitchPreference m4375CheckBox;
    private SwitchPreference m4376CheckBox;

    private SwitchPreference m4377CheckBox;
    private SwitchPreference m4378CheckBox;
    private SwitchPreference m4379CheckBox;
    private SwitchPreference m4384CheckBox;
    private SwitchPreference m4385CheckBox;
    private SwitchPreference m4386CheckBox;
    private SwitchPreference m4387CheckBox;
    private SwitchPreference m4388CheckBox;
    private SwitchPreference m4389CheckBox;
    private SwitchPreference m4390CheckBox;
    private SwitchPreference m4391CheckBox;
    private SwitchPreference m4392CheckBox;
    /**
     * These two are set disabled in updatePreferences and never checked or given a listener.
     */
    private SwitchPreference m4370CheckBox;
    private SwitchPreference m4383CheckBox;

    /**
     * isLaunchSetting is static, so it lives for the whole process, not for one activity instance.
     * Its value carries over when this screen is recreated.
     */
    Context mContext = null;
    Activity mActivity = null;
    static boolean isLaunchSetting = false;

    /**
     * Builds the subscription list and optional tabs, shows the switches for the first
     * subscription and starts the permission check. Under the cell broadcast user restriction it
     * shows only the disallowed layout and returns early, leaving the tabs, subscriptions and
     * telephony fields unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("CellBroadcastEmergencyAlertSettings", "onCreate");

        // The theme is chosen before super.onCreate so that the window and any views created later
        // are built with it.
        if (CellBroadcast_Utils.isFollowingSettingTheme(this)) {
            setTheme(R.style.CellBroadcastSettingsTheme_FollowingSetting);
        }
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        CellBroadcast_Utils.getCountry(context, 0);

        if (((UserManager) getSystemService(Context.USER_SERVICE))
                .hasUserRestriction(UserManager.DISALLOW_CONFIG_CELL_BROADCASTS)) {
            setContentView(R.layout.cell_broadcast_disallowed_preference_screen);
            return;
        }

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Initialize the selectable subs (Sub Info Record).
        mSelectableSubInfos = new ArrayList<SubscriptionInfo>();
        // Build Sub List for all actived SIM state is ready.
        for(int phoneSlot = 0; phoneSlot < mTelephonyManager.getSimCount(); phoneSlot++) {
            // Each slot yields at most one record, and empty slots are skipped, so list index and
            // slot index can differ: with a SIM only in slot 1, entry 0 is the slot 1
            // subscription.
            SubscriptionInfo subInfoRecord = findRecordBySlotId(getApplicationContext(), phoneSlot);
            if (subInfoRecord != null) {
                mSelectableSubInfos.add(subInfoRecord);
            }
        }
        // This first inflation gives updatePreferences a non-null preference screen to clear;
        // without it, updatePreferences would return early and show nothing.
        addPreferencesFromResource(R.xml.preferences_tw_switch_emergency_alert);

        // Set default SubId
        mSir = (mSelectableSubInfos.size() > 0) ? mSelectableSubInfos.get(0) : null;

        // With zero or one subscription, no tab layout is set and mTabHost stays null, so
        // updateTab and the tab listener are never reached.
        if(mSelectableSubInfos.size() > 1) {
            // Show one tab per active subscription
            setContentView(R.layout.fih_setting_tabs);

            mTabHost = findViewById(android.R.id.tabhost);
            mTabHost.setup();
            mTabHost.setOnTabChangedListener(mTabListener);

            // Each tab's tag is its list index as a string, which mTabListener parses back to pick
            // the subscription; the title is the subscription's display name.
            mTabHost.clearAllTabs();
            // Build Selectable Subscription List.
            for (int simCnt = 0; simCnt < mSelectableSubInfos.size(); simCnt++) {
                mTabHost.addTab(buildTabSpec(String.valueOf(simCnt), String.valueOf(mSelectableSubInfos.get(simCnt).getDisplayName())));
            }
            if(mTabHost != null) {
                mTabHost.getTabWidget().setBackgroundResource(R.color.fih_lollipop_Group1_default_primary);

                // Colours the first, initially current tab as selected and the rest as unselected.
                updateTab();
                mTabHost.getTabWidget().setDividerDrawable(null);
            }
        }

        // Runs after mSir is set, so the switches show the stored values of the first subscription
        // (or of id 0 when none).
        updatePreferences();

        // checkNoPermissToDismiss checks permissions through this reference, not through its own
        // argument.
        mActivity = this;
         // Check below both permissions of CellBroadcast for now.
        int subId = 0;
        if (mSir != null){
            subId = mSir.getSubscriptionId();
        }

        // Only phone ids 0 and 1 reach the permission check; a negative id, such as one returned
        // for subscription id 0 with no SIM, or any id above 1 is replaced by 0.
        int sPhoneId = SubscriptionManager.getPhoneId(subId);
        if (sPhoneId < 0 || sPhoneId > 1) {
            Log.d("CellBroadcastEmergencyAlertSettings", "get sPhoneId=" + sPhoneId + " , force set sPhoneId to \'0\'");
            sPhoneId = 0;
        }

        // The request goes out only when the service permissions are missing, so a fully permitted
        // launch skips it.
        if (!CellBroadcastPermissionActivity.hasPermissionsOfService(this)) {
            CellBroadcastPermissionActivity.permissionCheckService(this, 13, sPhoneId);
        }

        Log.d("CellBroadcastEmergencyAlertSettings", "onCreate end");
    }

    /**
     * A normal resume does not reload the switches; only a return from the app details screen,
     * marked by isLaunchSetting, triggers a rebuild.
     */
    @Override
    public void onResume() {
        Log.d("CellBroadcastEmergencyAlertSettings", "onResume");
        super.onResume();
        // Back from the app details screen: the rebuild closes this screen if permissions are
        // still missing, and the flag is cleared so that it closes no later launch.
        if (isLaunchSetting) {
            updatePreferences();
            isLaunchSetting = false;
        }
    }

    /**
     * Adds no menu items; it only turns on the action bar's up arrow, whose press
     * onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        return true;
    }

    /**
     * The up arrow closes this screen rather than navigating to a parent activity; other items go
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles request codes 1 and 2 and ignores any other. Only the first result is read, and an
     * empty result array counts as a denial. A grant starts the service in both cases, while a
     * denial leads to closing the screen or to the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    CellBroadcastPermissionActivity.permissionAllowStartService(this);
                } else {
                    // A positive count from shouldShowRequestPermission takes the
                    // close-if-still-missing path; otherwise a dialog offers to open this app's
                    // details screen so the user can grant the permissions there.
                    if (CellBroadcastPermissionActivity.shouldShowRequestPermission(this) > 0) {
                        checkNoPermissToDismiss(this);
                    } else {
                        // The dialog button handlers read this context, not the enclosing
                        // activity.
                        mContext = this;
                        // Back is consumed and outside touches do not cancel, so only the two
                        // buttons can close this dialog.
                        AlertDialog permissionInSettingsDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.fih_get_permission_in_settings))
                                .setTitle(getString(R.string.app_label))
                                .setPositiveButton(getString(R.string.fih_permission_setting), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Builds a "package:" URI naming this app, the form that
                                        // ACTION_APPLICATION_DETAILS_SETTINGS expects, so the
                                        // details screen opens for this package.
                                        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        // This is set after the app details screen is launched, so
                                        // that a return without permissions is caught in
                                        // onResume.
                                        isLaunchSetting = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.fih_permission_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closes the screen when the permissions are still missing
                                        // after the user declines to open settings.
                                        checkNoPermissToDismiss(mContext);
                                    }
                                })
                                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode,
                                                         KeyEvent event) {
                                        // Returning true for the back key marks it handled, so
                                        // back neither dismisses the dialog nor reaches the
                                        // activity.
                                        return keyCode == KeyEvent.KEYCODE_BACK;
                                    }
                                })
                                .show();
                        permissionInSettingsDialog.setCanceledOnTouchOutside(false);
                    }
                }
            }
            break;

            // Unlike code 1, a denial here never offers the settings dialog and goes straight to
            // the close check.
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    CellBroadcastPermissionActivity.permissionAllowStartService(this);
                } else {
                    checkNoPermissToDismiss(this);
                }
            }
            break;
        }
    }

    /**
     * Finishes the activity only when the service permissions are still missing; otherwise the
     * screen stays open.
     */
    private void checkNoPermissToDismiss(Context context) {
        //Determine user want dismiss permission request dialog or not
        if (!CellBroadcastPermissionActivity.hasPermissionsOfService(mActivity)) {
            finish();
        }
    }

    /**
     * Clears and re-inflates the preference screen for mSir, loads each switch's stored value,
     * then attaches a listener bound to that subscription id. It finishes by either closing the
     * screen after a failed settings trip or starting the service when permissions are present. It
     * returns early, changing nothing, if no preference screen exists yet.
     */
    private void updatePreferences() {
        PreferenceScreen prefRoot = getPreferenceScreen();
        PreferenceManager
                .getDefaultSharedPreferences(this);

        // Update Alert Configuration Tab.
        if (prefRoot != null) {
            // Clearing first keeps a second inflation from stacking a duplicate set of switches
            // below the old ones.
            prefRoot.removeAll();
        } else {
            return;
        }

        addPreferencesFromResource(R.xml.preferences_tw_switch_emergency_alert);

        int subId = 0;

        if (mSir != null) {
            subId = mSir.getSubscriptionId();
        }

        SubscriptionManager.getResourcesForSubId(this,subId);

        mEmergencyAlertCategory = (PreferenceCategory) findPreference(KEY_CATEGORY_EMERGENCY_ALERT);

        m4371CheckBox = (SwitchPreference) findPreference(ENABLE_4371_ALERTS_KEY);
        m4372CheckBox = (SwitchPreference) findPreference(ENABLE_4372_ALERTS_KEY);
        m4373CheckBox = (SwitchPreference) findPreference(ENABLE_4373_ALERTS_KEY);
        m4374CheckBox = (SwitchPreference) findPreference(ENABLE_4374_ALERTS_KEY);
        m4375CheckBox = (SwitchPreference) findPreference(ENABLE_4375_ALERTS_KEY);
        m4376CheckBox = (SwitchPreference) findPreference(ENABLE_4376_ALERTS_KEY);

        m4377CheckBox = (SwitchPreference) findPreference(ENABLE_4377_ALERTS_KEY);
        m4378CheckBox = (SwitchPreference) findPreference(ENABLE_4378_ALERTS_KEY);
        m4379CheckBox = (SwitchPreference) findPreference(ENABLE_4379_ALERTS_KEY);
        m4384CheckBox = (SwitchPreference) findPreference(ENABLE_4384_ALERTS_KEY);
        m4385CheckBox = (SwitchPreference) findPreference(ENABLE_4385_ALERTS_KEY);
        m4386CheckBox = (SwitchPreference) findPreference(ENABLE_4386_ALERTS_KEY);
        m4387CheckBox = (SwitchPreference) findPreference(ENABLE_4387_ALERTS_KEY);
        m4388CheckBox = (SwitchPreference) findPreference(ENABLE_4388_ALERTS_KEY);
        m4389CheckBox = (SwitchPreference) findPreference(ENABLE_4389_ALERTS_KEY);
        m4390CheckBox = (SwitchPreference) findPreference(ENABLE_4390_ALERTS_KEY);
        m4391CheckBox = (SwitchPreference) findPreference(ENABLE_4391_ALERTS_KEY);
        m4392CheckBox = (SwitchPreference) findPreference(ENABLE_4392_ALERTS_KEY);
        m4370CheckBox = (SwitchPreference) findPreference(ENABLE_4370_ALERTS_KEY);
        m4383CheckBox = (SwitchPreference) findPreference(ENABLE_4383_ALERTS_KEY);

        // Lock non-changable item to disable
        m4370CheckBox.setEnabled(false);
        m4383CheckBox.setEnabled(false);

        // Every stored value defaults to true, so a subscription with nothing saved shows all
        // these switches on.
        boolean enable4371 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4371_alerts", true, this);
        boolean enable4372 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4372_alerts", true, this);
        boolean enable4373 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4373_alerts", true, this);
        boolean enable4374 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4374_alerts", true, this);
        boolean enable4375 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4375_alerts", true, this);
        boolean enable4376 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4376_alerts", true, this);
        boolean enable4377 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4377_alerts", true, this);
        boolean enable4378 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4378_alerts", true, this);
        boolean enable4379 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4379_alerts", true, this);
        boolean enable4384 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4384_alerts", true, this);
        boolean enable4385 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4385_alerts", true, this);
        boolean enable4386 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4386_alerts", true, this);
        boolean enable4387 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4387_alerts", true, this);
        boolean enable4388 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4388_alerts", true, this);
        boolean enable4389 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4389_alerts", true, this);
        boolean enable4390 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4390_alerts", true, this);
        boolean enable4391 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4391_alerts", true, this);
        boolean enable4392 = CB_SubscriptionManager.getBooleanSubscriptionProperty(subId,
                "enable_tw_4392_alerts", true, this);

        // A key missing from the XML leaves its field null, and the check skips it here.
        if (m4371CheckBox != null) {
            m4371CheckBox.setChecked(enable4371);
        }
        if (m4372CheckBox != null) {
            m4372CheckBox.setChecked(enable4372);
        }
        if (m4373CheckBox != null) {
            m4373CheckBox.setChecked(enable4373);
        }
        if (m4374CheckBox != null) {
            m4374CheckBox.setChecked(enable4374);
        }
        if (m4375CheckBox != null) {
            m4375CheckBox.setChecked(enable4375);
        }
        if (m4376CheckBox != null) {
            m4376CheckBox.setChecked(enable4376);
        }
        if (m4377CheckBox != null) {
            m4377CheckBox.setChecked(enable4377);
        }
        if (m4378CheckBox != null) {
            m4378CheckBox.setChecked(enable4378);
        }
        if (m4379CheckBox != null) {
            m4379CheckBox.setChecked(enable4379);
        }
        if (m4384CheckBox != null) {
            m4384CheckBox.setChecked(enable4384);
        }
        if (m4385CheckBox != null) {
            m4385CheckBox.setChecked(enable4385);
        }
        if (m4386CheckBox != null) {
            m4386CheckBox.setChecked(enable4386);
        }
        if (m4387CheckBox != null) {
            m4387CheckBox.setChecked(enable4387);
        }
        if (m4388CheckBox != null) {
            m4388CheckBox.setChecked(enable4388);
        }
        if (m4389CheckBox != null) {
            m4389CheckBox.setChecked(enable4389);
        }
        if (m4390CheckBox != null) {
            m4390CheckBox.setChecked(enable4390);
        }
        if (m4391CheckBox != null) {
            m4391CheckBox.setChecked(enable4391);
        }
        if (m4392CheckBox != null) {
            m4392CheckBox.setChecked(enable4392);
        }

        // The listener captures this copy, so it writes to the subscription shown at build time;
        // switching tabs rebuilds the screen and therefore attaches a new listener with the new
        // id.
        final int _subId = subId;
        Preference.OnPreferenceChangeListener startConfigServiceListener
                = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Stores the Boolean as the string "1" or "0", for example turning a switch off
                // writes "0" under "enable_tw_4371_alerts".
                int newvalue = (((Boolean)newValue).booleanValue() ? 1 : 0);

                Context context = pref.getContext();
                // An unrecognised key only logs, yet the code after the switch still restarts the
                // config service and accepts the change.
                switch (pref.getKey()) {
                    case ENABLE_4371_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4371_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4372_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4372_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4373_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4373_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4374_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4374_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4375_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4375_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4376_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4376_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4377_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4377_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4378_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4378_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4379_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4379_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4384_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4384_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4385_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4385_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4386_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4386_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4387_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4387_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4388_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4388_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4389_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4389_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4390_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4390_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4391_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4391_alerts", newvalue+"", context);
                        break;
                    case ENABLE_4392_ALERTS_KEY:
                        CB_SubscriptionManager.setSubscriptionProperty(_subId, "enable_tw_4392_alerts", newvalue+"", context);
                        break;
                    default:
                        Log.d("CellBroadcastEmergencyAlertSettings", "Invalid preference changed");
                        break;
                }

                // Runs after each accepted toggle, so the config service is restarted for the
                // shown subscription on every single change.
                CellBroadcastReceiver.startConfigService(pref.getContext(),_subId);
                // Returning true lets the switch keep its new position; false would make the
                // preference reject the change.
                return true;
            }
        };

        // The 18 stored switches share one listener, which tells them apart by preference key.
        m4371CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4372CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4373CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4374CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4375CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4376CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4377CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4378CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4379CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4384CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4385CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4386CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4387CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4388CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4389CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4390CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4391CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        m4392CheckBox.setOnPreferenceChangeListener(startConfigServiceListener);
        // Returning from the app settings screen without the permissions closes this screen
        if (isLaunchSetting && !CellBroadcastPermissionActivity.hasPermissionsOfService(this)) {
            isLaunchSetting = false;
            finish();
        }
        else  if (CellBroadcastPermissionActivity.hasPermissionsOfService(this)) {
            CellBroadcastPermissionActivity.permissionAllowStartService(this);
        }
    }


    /**
     * Turns the tab tag back into a list index, makes that subscription current, rebuilds the
     * switches for it and recolours the tab titles.
     */
    private TabHost.OnTabChangeListener mTabListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            int subInfoIndex = Integer.parseInt(tabId);
            // Keep Sub Info Record for choosen SIM Subscription.
            mSir = mSelectableSubInfos.get(subInfoIndex);
            CellBroadcastEmergencyAlertSettings.this.updatePreferences();
            CellBroadcastEmergencyAlertSettings.this.updateTab();
        }
    };

    /**
     * Tabs only pick a subscription; the switches live in the activity's own preference list, so
     * each tab's content is an empty placeholder view.
     */
    private TabHost.TabContentFactory mEmptyTabContent = new TabHost.TabContentFactory() {

        @Override
        public View createTabContent(String tag) {
            return new View(mTabHost.getContext());
        }

    };

    /**
     * Tag and title come from onCreate: the list index and the subscription's display name.
     */
    private TabHost.TabSpec buildTabSpec(String tag, String title) {
        return mTabHost.newTabSpec(tag).setIndicator(title).setContent(mEmptyTabContent);
    }

    /**
     * Returns the first active subscription whose SIM slot index equals slotId, or null when the
     * active list is null or has no match. The active list is queried again on each call, so
     * onCreate queries it once per slot.
     */
    public SubscriptionInfo findRecordBySlotId(Context context, final int slotId) {
        final List<SubscriptionInfo> subInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();

        if (subInfoList != null) {
            final int subInfoLength = subInfoList.size();
            for (int i = 0; i < subInfoLength; ++i) {
                final SubscriptionInfo sir = subInfoList.get(i);
                if (sir.getSimSlotIndex() == slotId) {
                    return sir;
                }
            }
        }
        return null;
    }

    /**
     * Resets every tab title to the unselected colour and normal typeface, then gives only the
     * current tab's title the selected colour; its typeface stays normal.
     */
    private void updateTab() {
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColorStateList(R.color.fih_tab_title_unselected));
            tv.setTypeface(null, Typeface.NORMAL);
        }

        TextView tv = mTabHost.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColorStateList(R.color.fih_tab_title_selected));
    }
}
