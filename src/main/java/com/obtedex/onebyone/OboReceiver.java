/*
 * Turns broadcasts from notification buttons, volume changes and headset media keys into OboPlay
 * and OboNavigation calls. The resume button and the play/pause keys share one toggle: try to stop
 * while saving the position and allowing a fade, and if nothing was playing, restart the current
 * file from the saved position when there is one. Two opposite volume steps within one second
 * while playing act as next or previous. Handled ordered broadcasts are aborted.
 */
package com.obtedex.onebyone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

public class OboReceiver extends BroadcastReceiver
{

/**
 * Sign of the last volume step, and the time of the last volume broadcast.
 */
private static int lastvolchange = 0;
private static long lasttickcount = 0;

@Override
public void onReceive(Context context, Intent intent)
{
	try
	{
		if (intent.getAction().equals("notiButtonResume"))
		{
			OboPlay.stopping = true;
			// playStop returns false when nothing is playing, which turns this into a resume;
			// playback resumes only if a position above 0 was saved.
			if (!OboPlay.playStop(true, false, true))
			{
				if (OboGlobals.resumePosition > 0)
					OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");
				OboPlay.stopping = false;
				OboActivity.requestReleaseAudioFocus(false);
			}
			if (isOrderedBroadcast()) abortBroadcast();
			return;
		}
		else if (intent.getAction().equals("notiButtonNext"))
		{
			OboNavigation.nextTrack(false, false);
			if (isOrderedBroadcast()) abortBroadcast();
			return;
		}
		else if (intent.getAction().equals("notiButtonQuit"))
		{
			OboActivity.terminateApp(true);
			OboActivity.oboActivity.finish();
			if (isOrderedBroadcast()) abortBroadcast();
			return;
		}
	}
	catch (Exception e) {if (isOrderedBroadcast()) abortBroadcast(); return;}
	
	if ((intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) && (OboGlobals.volumeSkip))
	{
		int prev = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
		int vol = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
		
		if (prev != vol)
		{
			// Example: volume 5 to 4, then 4 to 5 within a second, gives vol > prev with
			// lastvolchange -1, so the next track plays; up then down calls prevKeyAction.
			if (SystemClock.elapsedRealtime()-lasttickcount < 1000 && OboPlay.playing)
			{
				if ((vol > prev) && (lastvolchange < 0))
				{
					OboNavigation.nextTrack(false, false);
				}
				else if ((vol < prev) && (lastvolchange > 0))
				{
					prevKeyAction();
				}
			}
			
			lastvolchange = vol - prev;
		}
    	// The timestamp is updated on every volume broadcast, including ones with no change.
    	lasttickcount = SystemClock.elapsedRealtime();
    	
    	if (isOrderedBroadcast()) abortBroadcast();
		return;
	}

	if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
	{
		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (keyEvent == null) return;

		if (keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            try
            {
    	        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) ||
				    (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) ||
		            (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) ||
		            (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY))
            	{
         			OboPlay.stopping = true;
         			if (!OboPlay.playStop(true, false, true))
                	{
         				if (OboGlobals.resumePosition > 0)
         					OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");	
         				OboPlay.stopping = false;
     					OboActivity.requestReleaseAudioFocus(false);
                	}
            	}
	        	else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
	        	{
	        		prevKeyAction();
	           	}
	        	else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)
	        	{
	        		OboNavigation.nextTrack(false, false);
	            }
            }
            catch (Exception e) {}

            abortBroadcast();
        }
	}
}

/**
 * The prevkeyAction setting picks the action: 1 seeks back by skipTime seconds, 2 searches the
 * track folder and moves on, 3 to 5 toggle a setting and push it to the native player, 6 quits,
 * and any other value calls nextTrack with true as its second argument.
 */
private void prevKeyAction()
{
	switch (OboGlobals.prevkeyAction)
	{
		case 1:
			// For example skipTime 10 at 95000 ms seeks to 85000.
			if (OboPlay.playing) OboPlay.seekPosMS(OboPlay.getPosMS(false) - OboGlobals.skipTime*1000);
			break;
			
		case 2:
			if (OboNavigation.searchTrackDir())
			{
				OboGlobals.listTrackPosition = OboGlobals.listNumFolders-1;
				OboNavigation.nextTrack(false, false);
			}
			break;
		
		case 3:
			OboGlobals.dspEnable = (OboGlobals.dspEnable) ? false : true;
			OboPlay.oPlayerSettings(false);	
			break;
		
		case 4:
			OboGlobals.mono50 = (OboGlobals.mono50) ? false : true;
			OboPlay.oPlayerSettings(false);	
			break;
		
		case 5:
			OboGlobals.fastPlaying = (OboGlobals.fastPlaying) ? false : true;
			OboPlay.oPlayerSettings(false);	
			break;
		
		case 6:
			OboActivity.terminateApp(true);
			OboActivity.oboActivity.finish();
			break;
		
		default:
			OboNavigation.nextTrack(false, true);
			break;
	}
}

}
