/*
 * Keeps the app alive as a foreground service whose notification shows the current track text and
 * carries three buttons that broadcast to OboReceiver. onCreate gets the notification manager and
 * a partial wake lock, creates the channel on API 26 and up, then posts the notification at once,
 * so the service is in the foreground from its creation. A client that binds gets the instance
 * through LocalBinder and can call showNotification again to change the text. onDestroy cancels,
 * leaves the foreground and releases the wake lock if it is held.
 */
package com.obtedex.onebyone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class OboService extends Service {

	private NotificationManager mNM;
	/**
	 * Id that onDestroy cancels; the foreground notification itself is posted under FOREGROUNDID.
	 */
	private int NOTIFICATION = 5678;
	private int FOREGROUNDID = 9794;
	private static final String CHANNEL = "obo";
	/**
	 * Public so other classes can hold it; it is only released here, and only if held, because
	 * releasing an unheld lock throws.
	 */
	public PowerManager.WakeLock wakeLock;
	
    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onebyone:play");
        // Channels exist only from API 26; the builder below uses the same CHANNEL id.
        if (Build.VERSION.SDK_INT >= 26)
            mNM.createNotificationChannel(new NotificationChannel(CHANNEL, "1by1", NotificationManager.IMPORTANCE_LOW));
        // Calls toString on OboPlay.notifyString, so that field must be non-null when the service
        // is created.
        foreground();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the system kills the service, it restarts it with a null intent, and onCreate
        // posts the notification again.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
		mNM.cancel(NOTIFICATION);
		// Removes the notification posted under FOREGROUNDID.
		stopForeground(true);
		if (wakeLock.isHeld()) wakeLock.release();
    }

	
    private final IBinder mBinder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
        return mBinder;
	}
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer instance, so a bound client in the same process calls its methods
		 * directly.
		 */
		OboService getService() {
            return OboService.this;
        }
    }

	private void foreground(){
		showNotification(OboPlay.notifyString.toString());
	}

	// posts the foreground notification again, so its text follows the track
	public void showNotification(String text){
		Intent notificationIntent = new Intent(this, OboActivity.class);
		// Brings an existing activity to the front instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
        Notification notification = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setSmallIcon(R.drawable.icon).setContentTitle("1by1").setContentText(text).setContentIntent(pendIntent)
                .addAction(0, OboActivity.stringStop, button("notiButtonResume"))
                .addAction(0, OboActivity.stringNext, button("notiButtonNext"))
                .addAction(0, OboActivity.stringQuit, button("notiButtonQuit")).build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Calling startForeground again with the same id replaces the posted notification, which
        // is how the text gets updated.
        startForeground(FOREGROUNDID, notification);
	}

	private PendingIntent button(String action){
		// All three buttons use request code 0, so only the action string keeps their
		// PendingIntents apart.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, OboReceiver.class).setAction(action), 0);
	}
}
