package com.obtedex.onebyone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OneByOneService extends Service {

	private NotificationManager mNM;
	private int NOTIFICATION = 5678;
	private int FOREGROUNDID = 9794;
	
    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
    }

	
    private final IBinder mBinder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
        return mBinder;
	}
	public class LocalBinder extends Binder {
		OneByOneService getService() {
            return OneByOneService.this;
        }
    }

	private void foreground(){
        // The title is read once here, so later changes to fileNamePure are not shown.
        Notification notification = new Notification(R.drawable.icon,OneByOneActivity.fileNamePure, System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, OneByOneActivity.class);
		// Brings an existing activity to the front instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
        notification.setLatestEventInfo(this, "1by1", OneByOneActivity.fileNamePure, pendIntent);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(FOREGROUNDID, notification);
	}
}
