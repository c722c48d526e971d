/*
 * Blinks the torch on camera "0" while the service runs. The first start turns the torch on and
 * queues a handler message a second later. The handler then alternates off and on messages every
 * 1000 ms, giving one second on and one second off. When the screen turns off, the handler loop is
 * dropped and an RTC_WAKEUP alarm takes over: each alarm broadcast lights the torch for one second
 * and re-arms itself 11 seconds ahead. onDestroy removes the messages, switches the torch off,
 * cancels the alarm and unregisters both receivers.
 */
package com.android.cellbroadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;

public class CellBroadcastFlashLED extends Service {

	/**
	 * Guards onStartCommand so repeated starts do not queue a second blink loop; onDestroy resets
	 * it.
	 */
	private boolean mStarted = false;
	/**
	 * Static so the static openCamera and closeCamera can reach it. While it is null, before
	 * onCreate has run, both methods only log or return.
	 */
	private static CameraManager manager = null;
	/**
	 * Set by the first screen-off broadcast so later broadcasts do not stop the loop and re-arm
	 * the alarm again.
	 */
	private boolean mScreen_off = false;
	public static String OPEN_CAMERA = "com.fihtdc.action.OPEN_CAMERA";

	/**
	 * Example: called at 10:00:50, the alarm fires at 10:01:01, and the two logs show seconds 50
	 * and then 1. Request code 1 with FLAG_UPDATE_CURRENT makes each call replace the earlier
	 * alarm rather than add another.
	 */
	public static void setOpenCameraAlarm(Context context) {
        Intent intent = new Intent(OPEN_CAMERA);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar=Calendar.getInstance();
        Log.d("CellBroadcastFlashLED", "setOpenCameraAlarm "+calendar.get(Calendar.SECOND));
        calendar.add(Calendar.SECOND, 11);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        Log.d("CellBroadcastFlashLED", "setOpenCameraAlarm set "+calendar.get(Calendar.SECOND));
    }

	public static void cancelOpenCameraAlarm(Context context) {
        Log.d("CellBroadcastFlashLED", "cancelOpenCameraAlarm");
        // Built with the same action and request code as setOpenCameraAlarm, so the PendingIntent
        // matches and the pending alarm is cancelled.
        Intent intent = new Intent(OPEN_CAMERA);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

	@Override
	public void onCreate() {
		// Set Manager instead of camera open.
		manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		mScreenOffReceiver = new ScreenOffReceiver();
        this.registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mAlarmManagerReceiver = new AlarmManagerReceiver();
        // Registered at runtime on the service, so OPEN_CAMERA alarms are handled only while this
        // service exists.
        this.registerReceiver(mAlarmManagerReceiver, new IntentFilter(OPEN_CAMERA));
	}

	@Override
	public void onDestroy() {
		Log.d("CellBroadcastFlashLED", "onDestroy");
		// Both are removed before closeCamera, because a pending message would switch the torch
		// back on.
		mHandler.removeMessages(ALERT_LED_FINISHED);
		mHandler.removeMessages(ALERT_PAUSE_FINISHED);
		closeCamera();
		cancelOpenCameraAlarm(getApplicationContext());
        if (mScreenOffReceiver != null)
            this.unregisterReceiver(mScreenOffReceiver);
        if (mAlarmManagerReceiver != null)
            this.unregisterReceiver(mAlarmManagerReceiver);
        mStarted = false;
        mScreen_off = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed. mStarted keeps a
        // single loop when start is requested again.
        if (!mStarted) {
        		mStarted = true;
             // light on
             mHandler.sendMessageDelayed(mHandler.obtainMessage(ALERT_LED_FINISHED), 1000);
             openCamera();
         }
        return Service.START_STICKY;
	}

    /**
     * Runs on the thread that creates the service, as does the Runnable the alarm receiver posts.
     * Each case schedules the opposite case before switching the torch, so the loop continues
     * until its messages are removed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALERT_LED_FINISHED:
                    Log.d("CellBroadcastFlashLED", "ALERT_LED_FINISHED");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(ALERT_PAUSE_FINISHED), 1000);
                    closeCamera();
                    break;
                case ALERT_PAUSE_FINISHED:
                    Log.d("CellBroadcastFlashLED", "ALERT_PAUSE_FINISHED");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(ALERT_LED_FINISHED), 1000);
                    openCamera();
                    break;
                default:
                    Log.d("CellBroadcastFlashLED", "Handler received unknown message, what=" + msg.what);
                    break;
            }
        }
    };
    /**
     * These are message codes, not delays; the 1000 ms delays are given where the messages are
     * sent.
     */
    private static final int ALERT_LED_FINISHED = 1000;
    private static final int ALERT_PAUSE_FINISHED = ALERT_LED_FINISHED + 1;

	public static void openCamera() {
    			try {
                        if(manager != null){
                             Log.d("CellBroadcastFlashLED","openCamera");
                             // Failures of setTorchMode, such as the camera being in use, are
                             // caught and logged so they do not end the service.
                             manager.setTorchMode("0", true);
                        }
                        else {
                            Log.d("CellBroadcastFlashLED","can not open camera!!!");
                        }
                    } catch(Exception ex) {
			Log.d("CellBroadcastFlashLED","openCamera ex = ", ex);
                    }
    	}

    public static void closeCamera() {
			try {
                    if(manager == null){
                        return;
                    }
                    Log.d("CellBroadcastFlashLED","closeCamera");
                    manager.setTorchMode("0", false);
		    } catch(Exception ex) {
			    Log.d("CellBroadcastFlashLED","closeCamera ex = ", ex);
                }
    }

	public BroadcastReceiver mAlarmManagerReceiver;

	public class AlarmManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            Log.d("CellBroadcastFlashLED","AlarmManagerReceiver: action = " + action);

            // The alarm is re-armed before the torch is switched off again a second later.
            // Exceptions are dropped silently.
            if (action.equals(OPEN_CAMERA)) {
		try {
                		// light on/off by AlarmManager
                		openCamera();
                		setOpenCameraAlarm(getApplicationContext());
		// onReceive runs on the main thread, so the one-second flash ends through the handler.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				closeCamera();
			}
		}, 1000);
		} catch(Exception ex) {
		}
            } else {
                Log.d("CellBroadcastFlashLED","get Error event : " + action);
            }
        }
    }

	public BroadcastReceiver mScreenOffReceiver;
	public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        		if(mScreen_off) {
        			Log.d("CellBroadcastFlashLED","ScreenOffReceiver: Skip the receiver!");
        			return;
        		}
        		Log.d("CellBroadcastFlashLED","ScreenOffReceiver: Change AlarmManager instead of MessageDelayed");
        		// Nothing in the service clears this flag except onDestroy. From here on the alarm
        		// path keeps flashing, and the one-second blink loop does not resume when the
        		// screen turns back on.
        		mScreen_off = true;
        		mHandler.removeMessages(ALERT_LED_FINISHED);
        		mHandler.removeMessages(ALERT_PAUSE_FINISHED);
        		closeCamera();
        		setOpenCameraAlarm(getApplicationContext());
        }
    }
}
