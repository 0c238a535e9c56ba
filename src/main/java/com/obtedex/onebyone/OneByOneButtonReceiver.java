package com.obtedex.onebyone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

public class OneByOneButtonReceiver extends BroadcastReceiver {

	/**
	 * Static, so the timing survives between broadcasts.
	 */
	private static long lasttickcount = 0;
	private static int  lastvolchange = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // volume-related
		if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
	    	if (OboGlobals.volumeSkip == true) {
	    		// Missing extras both default to 0, which reads as no change.
	    		int volprev = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
		    	int volcurr = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
		    	
		    	if (volprev != volcurr) {
		    		// two volume changes in opposite directions within 600 ms skip tracks: down then up, or up then down
		    		if (SystemClock.elapsedRealtime() - lasttickcount < 600) {
		    			if (volcurr > volprev && lastvolchange < 0)
		    				OboNavigation.nextTrack(false, false);
		    			
		    			if (volcurr < volprev && lastvolchange > 0)
		    				OboNavigation.nextTrack(false, true);
		    		}
		    		
		    		// Only the sign matters: 5 to 4 stores -1, so a quick rise next counts as
		    		// down-then-up. It is not cleared after a skip, so a further quick reversal
		    		// skips again.
		    		lastvolchange = volcurr - volprev;
		    	}
		    	
		    	// Updated on every volume broadcast, even when the level did not change, so
		    	// repeated broadcasts keep restarting the 600 ms window.
		    	lasttickcount = SystemClock.elapsedRealtime();
	    	}
	    }
		
	    // media button
	    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
	    {
	        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	    
	        if (event == null)
	        {
	            return;
	        }

	        int action = event.getAction();
	        // A held button repeats its key-down; only the first one toggles.
	        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
	        	// if playStop reports nothing was stopped, resume from the saved position
		    	if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
		    		if (OboPlay.playStop(true, false, false) == false)
		    			if (OboGlobals.resumePosition > 0)
		    				OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");
		    	}
	        }

	        // keep other receivers from handling the button
	        abortBroadcast();
	    }
	}
}
