/*
 * Asks the user for RECEIVE_SMS at runtime and, once it is granted, starts the cell broadcast
 * config service for each SIM slot waiting on it. Waiting slots are recorded as booleans
 * "start_config_service0" and "start_config_service1" in default shared preferences.
 * permissionAllowStartService starts the service for each set flag, and
 * permissionStartConfigService clears that flag. A launch with the permission already held opens
 * CellBroadcastListActivity instead. The static helpers and dialog callbacks share mActivity,
 * mContext and firstTimeRequest, so permissionCheckService must run before the result callback
 * reads mActivity.
 */
package com.android.cellbroadcastreceiver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;

public class CellBroadcastPermissionActivity extends Activity {

    /**
     * Set by permissionCheckService and read by the dialog listeners and
     * onRequestPermissionsResult, which finish mActivity rather than this.
     */
    private static Context mContext = null;
    private static Activity mActivity = null;
    private static boolean setupSolt_1 = false;
    private static boolean setupSolt_2 = false;
    /**
     * True when the permission is missing and no slot flag was set yet, meaning the user has not
     * been asked before. A first request skips the explanation dialog and lets funcID 14 prompt
     * instead of returning early. Every path that prompts or starts a service resets it.
     */
    private static boolean firstTimeRequest = false;
    /**
     * Static so other classes can ask through isPermissionDialogActivity whether this screen is
     * open.
     */
    private static boolean isPermissionActivityRun = false;

    public static final String[] NECESSARY_REQUIRED_PERMISSIONS = new String[]{
        Manifest.permission.RECEIVE_SMS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CellBroadcastPermissionActivity", "created activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fih_permission_activity);
        isPermissionActivityRun = true;
        Intent intent = this.getIntent();

        // Both extras default to 0, so a launch without them acts as funcID 0 for slot 0 and sets
        // the slot 0 flag.
        int funcID = intent.getIntExtra("permission_start_config_service",0);
        int phoneId = intent.getIntExtra("slot", 0);
        mContext = this;

        if(hasPermissionsOfService(mContext)) {
            Intent CBintent = new Intent(mContext, CellBroadcastListActivity.class);
            CBintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(CBintent);
            finish();
        } else {
            // A false result means there is nothing to wait for, so the activity finishes. True
            // keeps it open for the dialog or the system prompt.
            if(!permissionCheckService(this, funcID, phoneId)) {
                finish();
            }
        }
        // Runs on every path, including after finish, so opening this screen from the notification
        // removes that notification.
        clearNotification(intent);
    }

    protected void onDestroy() {
        super.onDestroy();
        isPermissionActivityRun = false;
    }

    static boolean isPermissionDialogActivity() {
        return isPermissionActivityRun;
    }

    private void clearNotification(Intent intent) {
        boolean isNotify = intent.getBooleanExtra("permission_from_notification", false);
        if(isNotify) {
            Log.d("CellBroadcastPermissionActivity","Dismissing permission notification");
            NotificationManager notify = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 2 matches the id used by addPermissionToNotificationBar.
            notify.cancel(2);
        }
    }

    private static boolean checkFirstTime(Activity activity) {
        return checkFirstTime(activity.getApplicationContext());
    }

    /**
     * Always returns true. With the permission missing, it marks a first request only when neither
     * slot flag is set. If a flag is already set, firstTimeRequest keeps its earlier value.
     */
    private static boolean checkFirstTime(Context context) {
        if(!hasPermissionsOfService(context)) {
            boolean service0 = readPreference(context, "start_config_service0", false);
            boolean service1 = readPreference(context, "start_config_service1", false);
            if(!service0 && !service1) {
                firstTimeRequest = true;
            }
        } else {
            firstTimeRequest = false;
        }
        return true;
    }

    /**
     * Returns the denied permissions. If none are denied, or the check throws before one is added,
     * it returns the whole list, so the result is never empty.
     */
    static String[] getNoPermissionsItem(Activity activity) {
        String[] permissions = NECESSARY_REQUIRED_PERMISSIONS;
        ArrayList<String> unsatisfiedPermissions = new ArrayList<String>();

        try {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    unsatisfiedPermissions.add(permission);
                }
            }
        } catch (Exception e) {
            Log.w("CellBroadcastPermissionActivity", "check permission failed", e);
        }

        if(unsatisfiedPermissions.size() > 0) {
            return unsatisfiedPermissions.toArray(new String[unsatisfiedPermissions.size()]);
        }

        return permissions;
    }

    /**
     * Each denied permission adds a line: "\n- " followed by the label of its permission group.
     */
    static String getNoPermissionsText(Activity activity) {
        String[] permissions = NECESSARY_REQUIRED_PERMISSIONS;
        String text = activity.getString(R.string.fih_need_permission_to_work);

        try {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    String permissionGroup = getPermissionGroup(activity.getPackageManager(), permission);
                    text = text + "\n- " + permissionGroup;
                }
            }
        } catch (Exception e) {
            Log.w("CellBroadcastPermissionActivity", "check permission failed", e);
        }

        return text;
    }

    static boolean hasPermissionsOfService(Activity activity) {
        return hasPermissionsOfService(activity.getApplicationContext());
    }

    static boolean hasPermissionsOfService(Context context) {
        String[] permissions = NECESSARY_REQUIRED_PERMISSIONS;
        boolean allpermissions = true;
        // Runtime permissions began with API 23, so earlier versions count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;//SDK < 23 no need check permission

        try {
            for (String permission : permissions) {
                int permissionState = context.checkSelfPermission(permission);
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    allpermissions = false;
                    break;
                }
            }
        } catch (Exception e) {
            // An exception keeps the result reached so far, which is true if no denial was seen
            // first.
            Log.w("CellBroadcastPermissionActivity", "check permission failed", e);
        }

        return allpermissions;
    }

    /**
     * The rationale flag is true after an earlier denial that still allows asking. It is false
     * both before the first request and after a permanent denial, so a zero count alone does not
     * tell those two apart.
     */
    static int shouldShowRequestPermission(Activity activity) {
        String[] permissions = NECESSARY_REQUIRED_PERMISSIONS;
        int shouldShowRequestCount = 0;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                shouldShowRequestCount ++;
            }
        }

        return shouldShowRequestCount;
    }

    static boolean permissionCheckService(Activity activity, int funcID, int phoneId) {

        mActivity = activity;
        mContext = activity.getApplicationContext();
        // checkFirstTime runs before this call writes its slot flag, because writing the flag
        // first would hide a first request.
        checkFirstTime(activity);

        if((phoneId >= 0)) {
            writePreference(mContext, "start_config_service"+phoneId, true);
        }

        if(!hasPermissionsOfService(activity)) {

            // Slots holding a SIM card are flagged as well, so a later grant starts the service
            // for each card present.
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager.hasIccCard(0)) {
                writePreference(mContext, "start_config_service0", true);
            }

            if(telephonyManager.hasIccCard(1)) {
                writePreference(mContext, "start_config_service1", true);
            }

            // The explanation dialog appears only after an earlier denial that still allows
            // asking. A first request goes straight to requestPermissions with code 1.
            if(shouldShowRequestPermission(activity) > 0 && !firstTimeRequest) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(activity.getString(R.string.fih_no_permission))
                        .setTitle(activity.getString(R.string.app_label))
                        .setPositiveButton(R.string.fih_permission_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(mActivity, getNoPermissionsItem(mActivity), 2);
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Back is consumed and outside touches are ignored, so the only way out of
                        // the dialog is its button, which prompts with request code 2.
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            return true;
                        }
                    return false;
                    }
                });

                AlertDialog dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                // funcID 14, when this is not a first request, returns false so the caller
                // finishes without prompting.
                if(funcID == 14 && !firstTimeRequest) {
                    firstTimeRequest = false;
                    return false;
                }
                ActivityCompat.requestPermissions(activity, getNoPermissionsItem(mActivity), 1);
                firstTimeRequest = false;
            }
            // A dialog or system prompt is now pending, so the caller keeps the activity open.
            return true;
        } else {
            // With the permission already held, funcIDs 13 and 14 start the services at once. The
            // false result then tells the caller to finish.
            if(funcID == 14 || funcID == 13) {
                permissionAllowStartService(activity);
            }
            firstTimeRequest = false;
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        firstTimeRequest = false;
        switch (requestCode) {
            case 1:
                // Only grantResults[0] is checked, since one permission is requested. An empty
                // array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allow permissions and then start service.
                    permissionAllowStartService(mActivity);
                    mActivity.finish();
                } else {
                    // If a rationale is still allowed, the user can be asked later, so the
                    // activity just closes. Otherwise the dialog offers the app details screen in
                    // Settings, where the permission can be granted by hand.
                    if(shouldShowRequestPermission(this) > 0) {
                        mActivity.finish();
                    } else {

                        new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.fih_get_permission_in_settings))
                            .setTitle(getString(R.string.app_label))
                            .setPositiveButton(getString(R.string.fih_permission_setting), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                mActivity.finish();
                            }
                        }).setNegativeButton(mActivity.getString(R.string.fih_permission_close), null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Runs after either button as well as on any other dismissal, so every
                            // way out of this dialog finishes the activity.
                            public void onDismiss(DialogInterface dialog) {
                                Log.d("CellBroadcastPermissionActivity", "OnDismissListener");
                                mActivity.finish();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                if(keyCode == KeyEvent.KEYCODE_BACK) {
                                    return true;
                                }
                                return false;
                            }
                        }).show().setCanceledOnTouchOutside(false);
                    }
                }
            break;
            case 2:
                // Case 2 finishes the activity whether or not the permission was granted; services
                // start only on a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allow permissions and than start service.
                    permissionAllowStartService(mActivity);
                }
                mActivity.finish();
            break;
        }
    }

    /**
     * The notification opens this activity with permission_from_notification set, so onCreate
     * cancels it. FLAG_ONE_SHOT lets its PendingIntent be used only once, and id 2 matches
     * clearNotification.
     */
    private static void addPermissionToNotificationBar(Context context) {

        CharSequence ticker = "no permission";
        Intent notificationIntent = new Intent(context, CellBroadcastPermissionActivity.class);

        notificationIntent.putExtra("permission_from_notification", true);
        PendingIntent intent = PendingIntent.getActivity(context, 2,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|
                PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder notificationBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_notify_alert)
            .setTicker(ticker)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(intent)
            .setCategory("sys")
            .setPriority(Notification.PRIORITY_HIGH)
            .setColor(context.getResources().getColor(R.color.notification_color))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setDefaults(Notification.DEFAULT_ALL);

        notificationBuilder.setContentTitle(context.getString(R.string.fih_notification_permission_title));
        notificationBuilder.setContentText(context.getString(R.string.fih_notification_permission_body));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, notificationBuilder.build());
    }

    /**
     * Follows the order of permissionCheckService: first-request check, then slot flag, then the
     * notification. The slot is served later when the user grants from the opened activity.
     */
    static void addPermissionToNotificationBar(Context context, int phoneId) {
        checkFirstTime(context);
        if((phoneId >= 0)) {
            writePreference(context, "start_config_service"+phoneId, true);
        }
        addPermissionToNotificationBar(context);
    }

    /**
     * Checks both slot flags, so slots flagged earlier by a notification, a SIM check or another
     * launch are all served.
     */
    static void permissionAllowStartService(Context context) {

        firstTimeRequest = false;
        if(readPreference(context, "start_config_service0", false)) {
            permissionStartConfigService(context,0);
        }
        if(readPreference(context,"start_config_service1", false)) {
            permissionStartConfigService(context,1);
        }
    }

    static void permissionStartConfigService(Context context, int phoneId) {

        // The flag is cleared after the start so a later grant does not start the service again
        // for this slot.
        int subId = CellBroadcast_Utils.getSubId(phoneId);
        CellBroadcastReceiver.startConfigService(context, subId);
        writePreference(context, "start_config_service"+phoneId, false);
        firstTimeRequest = false;
    }

    /**
     * Returns the label of the permission's group. It falls back to the permission's own label
     * when the group is unknown, and to the raw permission name when the permission itself is
     * unknown.
     */
    private static String getPermissionGroup(PackageManager packageManager, String permissionName) {
        PermissionInfo permissionInfo;
        try {
            permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return permissionName;
        }
        PackageItemInfo packageItemInfo = permissionInfo;
        if (permissionInfo.group != null) {
            try {
                packageItemInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the permission's own label
            }
        }
        return (String) packageItemInfo.loadLabel(packageManager);
    }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a readPreference in
     * the same process sees the new value straight away.
     */
    private static void writePreference(Context context, String key, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, val).apply();
    }

    private static boolean readPreference(Context context, String key, boolean defVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defVal);
    }
}
