/*
 * Plays audio through one of two engines kept in static fields: the native-backed OboPlayer when
 * OboGlobals.intDecoding is set, or the platform MediaPlayer otherwise. playInit sorts a path into
 * local file, content URI or network stream. Streams first go through StreamUrlInitTask, which
 * resolves playlist files off the main thread and then calls playInitCallPlayer; other sources
 * call it directly. Completion and error callbacks from either engine lead back into playStop and
 * appNextTrack, and playStop releases the active engine, the wake lock and audio focus. The
 * playing, connecting and stopping flags are shared with OboReceiver and the two Timer tasks,
 * which count down a sleep timer and a periodic settings save.
 */
package com.obtedex.onebyone;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class OboPlay
{

/**
 * Length in milliseconds; 0 for streams and after errors, and seekPosMS ignores seeks unless it is
 * positive.
 */
public static int trackLength = 0;
/**
 * Text shown in the notification, cleared with setLength(0) and refilled rather than reallocated;
 * while connecting, playStop appends an error suffix to it.
 */
public static StringBuffer notifyString = new StringBuffer();
public static StringBuffer trackLengthString = new StringBuffer();
/**
 * getPosMS, playStop and seekPosMS check oPlayer first and use mPlayer only when oPlayer is null.
 */
public static MediaPlayer mPlayer = null;
public static OboPlayer oPlayer = null;
public static int sleeptimerCountdownSec;
/**
 * Counts 10-second ticks of saveTimerTask; starting from 18, a save happens about every 180
 * seconds of playback.
 */
public static int saveTimerCountdown;
public static boolean playing = false;
/**
 * Set by OboReceiver and appNextTrack, and cleared at the end of every playStop that gets past its
 * early return.
 */
public static boolean stopping = false;

/**
 * Set only when the native library loads; playInitOPlayer refuses to run and oPlayerSettings skips
 * the native call while it is false.
 */
private static boolean libLoaded = false;
private static String streamName = "";
private static Timer sleeptimer = null;
private static Timer saveTimer = null;

private static int sleeptimerFadeSec;
private static boolean isStream;
private static boolean isContent;
/**
 * True from the start of a stream connection until the engine reports playback; a stop while it is
 * true is treated as a failed connection.
 */
private static boolean connecting;
/**
 * Marks the seek issued by playInitMPlayer as the resume seek, so onSeekComplete starts playback
 * once and later user seeks do not.
 */
private static boolean startSeek;

/**
 * Nonzero while a fade-out runs; a second playStop then skips both the fade and the position save
 * and stops at once.
 */
private static int fadeOutTotalMS;

static
{
	// A load failure is swallowed, leaving libLoaded false.
	try {System.loadLibrary("obodsp"); libLoaded = true;} catch (UnsatisfiedLinkError e) {}
}

/**
 * Returns 0 unless playing. With getLen set and an overlap running, it also refreshes trackLength
 * and its text from the overlap length before reading the position.
 */
public static int getPosMS(boolean getLen)
{
	int pos = 0;
	
	if (playing)
	{
		if (oPlayer != null)
		{
			if ((oPlayer.overlapRunning) && (getLen))
			{
				trackLength = oPlayer.getOvLenMS();
				trackLengthString.setLength(0);
				// For example 185000 ms gives 185000/60000 = 3 and (185000/1000)%60 = 5, shown as
				// "3:05".
				trackLengthString.append(String.format("%d:%02d", trackLength/60000, (trackLength/1000)%60));
			}
			pos = oPlayer.getPosMS();
		}
		else if (mPlayer != null)
		{
			try
			{
    			// Exceptions thrown in an illegal player state are swallowed and pos stays 0.
    			if (mPlayer.isPlaying()) pos = mPlayer.getCurrentPosition();
			}
			catch (Exception e) {}
		}
	}
	return pos;
}

/**
 * Pushes the global settings into the native player; a fast-play level is sent as fastPlayLevel+1
 * so that 0 means off. Returns false only when the native call throws, and true when there is no
 * player or no library.
 */
public static boolean oPlayerSettings(boolean initNotify)
{
	if ((oPlayer != null) && (libLoaded))
	{
		try
		{
			oPlayer.settings(OboActivity.oboContext, OboGlobals.dspEnable, OboGlobals.gapkill, 
					         OboGlobals.mono50, OboGlobals.fastPlaying ? OboGlobals.fastPlayLevel+1 : 0,
			                 initNotify, OboGlobals.overlap, OboGlobals.dspPresetToString());
		}
		catch (Exception e) {return false;}
	}
	return true;
}

public static boolean playInit(String fileName, int resumePosition, String streamTitle)
{
	// A new track is refused while playing; callers must stop first.
	if (playing) return false;
	
	isStream = false;
	isContent = false;
	if (fileName.length() > 10)
	{
		if (fileName.substring(0, 10).equalsIgnoreCase("content://")) isContent = true;
		else if (fileName.contains("://")) isStream = true;
	}
	
	connecting = false;
	// An empty title keeps the previous streamName; it is derived from the URL only if still
	// empty.
	if (streamTitle.length() > 0) streamName = streamTitle;

	if (isStream)
	{
		trackLengthString.setLength(0);
		trackLengthString.append(Build.VERSION.SDK_INT >= 11 ? "Stream" : "Stream:");
		notifyString.setLength(0);		
		notifyString.append(OboActivity.oboContext.getResources().getString(R.string.connecting) + " ...");
		showNotification(notifyString.toString());
		
		connecting = true;
		if (streamName.length() <= 0) streamName = OboLists.nameFromUrl(fileName);
		appButtonPlayColor(2);

		// Returns true at once; whether the stream plays is known only later, from the engine
		// callbacks.
		new StreamUrlInitTask().execute(fileName);
		return true;
	}

	notifyString.setLength(0);
	// The notification shows the last path segment, for example "/music/a/b.mp3" gives "b.mp3";
	// content URIs and paths without a slash are shown whole.
	int pos = fileName.lastIndexOf("/", fileName.length()-1);
	if ((isContent) || (pos < 0)) notifyString.append(fileName);
	else notifyString.append(fileName.substring(pos+1));
	
	OboGlobals.listTrackPositionHistory = -1;
	return playInitCallPlayer(fileName, resumePosition);
}

/**
 * Picks the engine from OboGlobals.intDecoding and, on success, refreshes tag, picture and
 * notification; any exception is reported as false.
 */
private static boolean playInitCallPlayer(String fileName, int resumePosition)
{
	boolean ok = false;
	try
	{
		if (OboGlobals.intDecoding) ok = playInitOPlayer(fileName, resumePosition);
		else ok = playInitMPlayer(fileName, resumePosition);
		if (ok) {OboActivity.tagTitleAndPicture(); showNotification(notifyString.toString());}
	}
	catch (Exception e) {ok = false;}
	return ok;
}

/**
 * Creates a new MediaPlayer on every call. Streams are prepared asynchronously and start in
 * onPrepared; files are prepared synchronously, optionally seeked to the resume position, then
 * started.
 */
public static boolean playInitMPlayer(String fileName, int resumePosition)
{
	mPlayer = new MediaPlayer();
	
	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// The position is not saved on natural completion; the next track follows unless this
			// is a stream or repeatMode is 3.
			playStop(false, false, false);
			
			try
			{
				OboGlobals.resumePosition = 0;
				if ((!isStream) && (OboGlobals.repeatMode != 3))
				{
					try {Thread.sleep(100);} catch (Exception e) {}
					appNextTrack();
				}
			}
			catch (Exception e) {}
		}
	});
	
	mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	mPlayer.setWakeMode(OboActivity.oboContext, PowerManager.PARTIAL_WAKE_LOCK);

	if (isStream)
	{
		trackLength = 0;
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				playStop(false, true, false);
				trackLength = 0;
				return true;
			}
		});
		
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mPlayer.start();
				playing = true;
				connecting = false;
				appButtonPlayColor(1);
				notifyString.setLength(0);		
				notifyString.append(streamName);
				showNotification(notifyString.toString());
			}
		});

		try
		{
			mPlayer.setDataSource(fileName);
			mPlayer.prepareAsync();
		}
		catch (IOException e) {mPlayer.release(); return false;}
	}
	else
	{
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
		{
			@Override
			public void onSeekComplete(MediaPlayer mp)
			{
				if (startSeek)
				{
					startSeek = false;
					try {mPlayer.start(); playing = true;}
					catch (Exception e) {mPlayer.release(); trackLength = 0;}
				}
			}
		});

    	try
    	{
    		if (isContent) mPlayer.setDataSource(OboActivity.oboContext, Uri.parse(fileName));
    		else mPlayer.setDataSource(fileName);
    		
    		mPlayer.prepare();

    		try {Thread.sleep(100);} catch (Exception e) {}
    		// When resuming, playback starts in onSeekComplete, so playing stays false until the
    		// seek finishes.
    		if (resumePosition > 0)
    		{
                startSeek = true;
                
                try
                {
					// An extra pause is taken before the seek on API level 17 and below.
					if (Build.VERSION.SDK_INT <= 17) Thread.sleep(200);
                }
    			catch (InterruptedException e) {}
                
    			mPlayer.seekTo(resumePosition);
    		}
    		else
    		{
    			mPlayer.start();
    			playing = true;
    		}
    	}
    	catch (Exception e)
    	{
    		// On any failure the player is released and the length text shows the error string.
    		mPlayer.release();
    		trackLength = 0;
    		trackLengthString.setLength(0);
    		trackLengthString.append(OboActivity.oboContext.getResources().getString(R.string.error)); 
    		return false;
    	}
		
		trackLength = mPlayer.getDuration();
		trackLengthString.setLength(0);
		trackLengthString.append(String.format("%d:%02d", trackLength/60000, (trackLength/1000)%60));
		appButtonPlayColor(1);
	}
	
	return true;
}


static class StreamUrlInitTask extends AsyncTask<String, Void, String>
{
    @Override
    protected String doInBackground(String... params)
    {
    	String url = "";
    	String line = "";
    	int pos = 0;
    	
    	url = params[0];
    	BufferedReader in = null;
    	
		try
		{
			// With no dot, substring(-1) throws and the catch returns the original URL.
			pos = url.lastIndexOf(".");
			if ((url.substring(pos).equalsIgnoreCase(".m3u")) || (url.substring(pos).equalsIgnoreCase(".pls")))
			{
			    URL urlLink = new URL(url);
			    URLConnection conn = urlLink.openConnection();
			    conn.setReadTimeout(5000);
			    conn.setConnectTimeout(8000);
			    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while (true)
				{
					line = in.readLine();
					if (line == null) break;
					pos = line.trim().indexOf("http");
					if (pos >= 0) {url = line.trim().substring(pos); break;}
				}
			}
		}
		catch (Exception e) {}
		// The reader is closed whether or not reading succeeded.
		try {if (in != null) in.close();} catch (Exception e) {}
    	
		return url;
    }

    @Override
    protected void onPostExecute(String url)
    {
    	// Runs on the UI thread; streams always start at position 0.
    	playInitCallPlayer(url, 0);
    }
}


/**
 * srcType is 0 for files, 1 for streams and 2 for content URIs. For streams and content any
 * existing native player is stopped first so a fresh one is built, while for files an existing
 * player is reused and start is called on it again. Building a player acquires the wake lock that
 * playStop releases.
 */
public static boolean playInitOPlayer(String fileName, int resumePosition)
{
	int srcType;
	
	if (!libLoaded)
	{
		trackLengthString.setLength(0);
		trackLengthString.append("Lib load failed!");
		return false;
	}
	
	srcType = 0;
	if (isStream) srcType = 1;
	if (isContent) srcType = 2;
	// connecting belongs to the new stream, so it is kept out of that stop.
	if ((srcType > 0) && (oPlayer != null)) {connecting = false; playStop(false, true, false); connecting = isStream;}

	if (oPlayer == null)
	{
		oPlayer = new OboPlayer();
		
		if (OboActivity.isServiceBound()) OboActivity.boundService.wakeLock.acquire();
		
		oPlayer.setCompletionListener(new OboPlayer.completionListener()
		{
			@Override
			public void completed(int code)
			{
    			// Code 1 stops and advances; 10 clears playing and advances, except that
    			// repeatMode 3 sets overlapRunOut and keeps playing; 11 calls start with an empty
    			// name; 20 marks a stream as playing; 30 forces a stop.
    			if (code == 1)
    			{
        			playStop(false, false, false);
        			
    				if ((!isStream) && (OboGlobals.repeatMode != 3)) appNextTrack();
    			}
    			else if (code == 10)
    			{
    				playing = false;
    				
    				if (!isStream)
    				{
    					if (OboGlobals.repeatMode == 3) {oPlayer.overlapRunOut = true; playing = true;}
    					else appNextTrack();
    				}
    			}
    			else if (code == 11)
    			{
    				oPlayer.start("", 0, 0);
    			}
    			else if (code == 20)
    			{
    				if (isStream)
    				{
        				playing = true;
        				connecting = false;
        				appButtonPlayColor(1);
        				notifyString.setLength(0);		
        				notifyString.append(streamName);
        				notifyString.append(oPlayer.decDataString);
        				showNotification(notifyString.toString());
    				}
    			}
    			else if (code == 30)
    			{
    				playStop(false, true, false);
    				trackLength = 0;
    			}
			}
		});
		
		//if the settings call fails, the player is discarded again
		if (!oPlayerSettings(true))
		{
			oPlayer = null;
			if ((OboActivity.isServiceBound()) && (OboActivity.boundService.wakeLock.isHeld())) OboActivity.boundService.wakeLock.release();
			return false;
		}
	}
	
	// A negative result means failure for files; for streams the result is kept without that
	// check.
	trackLength = oPlayer.start(fileName, resumePosition, srcType);
	if (!isStream)
	{
		if (trackLength < 0)
		{
    		trackLengthString.setLength(0);
    		trackLengthString.append(OboActivity.oboContext.getResources().getString(R.string.error)); 
			trackLength = 0;
    		playStop(false, true, false);
    		return false;
		}

		// While an overlap runs the length text is left alone; getPosMS(true) updates it from the
		// overlap length.
		if (!oPlayer.overlapRunning)
		{
			trackLengthString.setLength(0);
			trackLengthString.append(String.format("%d:%02d", trackLength/60000, (trackLength/1000)%60));
		}
		playing = true;
		appButtonPlayColor(1);
	}
	
	// Cleared so that the next playStop may fade again.
	fadeOutTotalMS = 0;
	
	return true;
}

/**
 * Returns false and does nothing when not playing, not connecting and not forced. With fadeOnStop
 * and a native player, the first call only starts a fade and returns true, leaving the player
 * alive; a later call stops it for real.
 */
public static boolean playStop(boolean savePosition, boolean forceStop, boolean allowFade)
{
	if ((!playing) && (!forceStop) && (!connecting)) return false;
	
	if ((allowFade) && (OboGlobals.autoSave))
	{
		try {OboGlobals.resumePosition = getPosMS(false); OboGlobals.settingsSave(false);}
    	catch (Exception e) {}
	}
	
	if (oPlayer != null)
	{
		if ((savePosition) && (fadeOutTotalMS == 0))
		{
			try {OboGlobals.resumePosition = oPlayer.getPosMS(); OboNavigation.historyAdd(OboGlobals.resumePosition);}
	    	catch (Exception e) {}
		}

		if ((allowFade) && (OboGlobals.fadeOnStop) && (fadeOutTotalMS == 0))
		{
			appButtonPlayColor(2);

			fadeOutTotalMS = oPlayer.stopFade(1000);
			return true;
		}

		oPlayer.stop();
		// Nulled so the next playInitOPlayer builds a new player and reacquires the wake lock.
		oPlayer = null;
		
		if ((OboActivity.isServiceBound()) && (OboActivity.boundService.wakeLock.isHeld())) OboActivity.boundService.wakeLock.release();
	}
	else if (mPlayer != null)
	{
    	try
    	{
			// The MediaPlayer position is saved only while it is actually playing.
			if (mPlayer.isPlaying())
			{
				if (savePosition)
				{
					try {OboGlobals.resumePosition = mPlayer.getCurrentPosition(); OboNavigation.historyAdd(OboGlobals.resumePosition);}
					catch (Exception e) {}
				}
				
				mPlayer.stop();
			}
			
			mPlayer.reset();
    	}
    	catch (Exception e) {}
		
		mPlayer.release();
		mPlayer = null;
	}
	
	// A stop during connection means the stream never started, so an error is shown and the
	// display is reset on the UI thread.
	if (connecting)
	{
		notifyString.append(" " + OboActivity.oboContext.getResources().getString(R.string.error)); 
		showNotification(notifyString.toString());
	
		try
		{
			OboActivity.oboActivity.runOnUiThread(new Runnable()
			{
				public void run() {OboActivity.setDisplay(0, false);}
			});
		} catch (Exception e) {}
	}
	connecting = false;

	playing = false;
	appButtonPlayColor(0);
	OboActivity.requestReleaseAudioFocus(true);
	stopping = false;
	
	return true;
}

public static void seekPosMS(int pos)
{
	if (isStream) return;
	
	if ((trackLength > 0) && (pos < trackLength))
	{
		if (oPlayer != null) oPlayer.seekPosMS(pos);
		else if (mPlayer != null) mPlayer.seekTo(pos);
	}
}

/**
 * Action 2 cancels, action 1 starts the timer if none runs, and any action resets the counters
 * first. sleeptimerTask decrements the count once per second, and the fade span is a tenth of it,
 * e.g. 600 gives 60.
 */
public static void sleepTimer(int action, int min)
{
	sleeptimerCountdownSec = min;
	sleeptimerFadeSec = sleeptimerCountdownSec / 10;
	if (action == 2)
	{
		if (sleeptimer != null) sleeptimer.cancel();
		sleeptimer = null;
    	sleeptimerCountdownSec = 0;
    	// A countdown of 0 is passed to the native player when the timer is cancelled.
    	if (oPlayer != null) oPlayer.sleeptimerData(sleeptimerFadeSec, sleeptimerCountdownSec);
	}
	else if (action == 1)
	{
		if (sleeptimer == null)
		{
			sleeptimer = new Timer();
			sleeptimer.scheduleAtFixedRate(new sleeptimerTask(), 0, 1000);
		}
	}
}

public static void saveTimerAction(boolean start)
{
	// Even when the timer is already running, the countdown resets to 18, restarting the
	// 180-second cycle.
	saveTimerCountdown = 18;
	if (!start)
	{
		if (saveTimer != null) saveTimer.cancel();
		saveTimer = null;
    	saveTimerCountdown = 0;
	}
	else if (saveTimer == null)
	{
		saveTimer = new Timer();
		saveTimer.scheduleAtFixedRate(new saveTimerTask(), 0, 10000);
	}
}

private static class sleeptimerTask extends TimerTask
{
    public void run()
    {
    	// Runs on the Timer thread and counts only while playing, so paused time does not shorten
    	// the sleep timer; reaching 1 ends the app.
    	if ((playing) && (sleeptimerCountdownSec > 1))
    	{
    		sleeptimerCountdownSec--;

    		if (oPlayer != null) oPlayer.sleeptimerData(sleeptimerFadeSec, sleeptimerCountdownSec);
    		if (sleeptimerCountdownSec <= 1)
    		{
    			OboActivity.terminateApp(false);
    			OboActivity.oboActivity.finish();
    		}
    	}
    }
}

private static class saveTimerTask extends TimerTask
{
    public void run()
    {
    	if (playing)
    	{
    		saveTimerCountdown--;
    		if (saveTimerCountdown < 1)
    		{
            	try
            	{
            		OboGlobals.resumePosition = getPosMS(false);
            		OboGlobals.settingsSave(false);
            	}
            	catch (Exception e) {}
            	saveTimerCountdown = 18;
    		}
    	}
    }
}

/**
 * State 1 is used after playback starts, 2 while connecting or fading and 0 on stop, each with its
 * own tint or none. The work is posted to the UI thread because callers run on timer, background
 * or player threads.
 */
private static void appButtonPlayColor(final int state)
{
	try
	{
		switch (state)
		{
			case 1:
				OboActivity.oboActivity.runOnUiThread(new Runnable()
				{
					public void run() {OboActivity.buttonResume.setColorFilter(0x80007fff);}
				});
				break;
			case 2:
				OboActivity.oboActivity.runOnUiThread(new Runnable()
				{
					public void run() {OboActivity.buttonResume.setColorFilter(0x80ff8000);}
				});
				break;
			default:
				OboActivity.oboActivity.runOnUiThread(new Runnable()
				{
					public void run() {OboActivity.buttonResume.clearColorFilter();}
				});
				break;
		}
	}
	catch (Exception error) {}
}

/**
 * If nextTrack reports no track and a native player exists, overlapRunOut, playing and stopping
 * are all set on the UI thread.
 */
private static void appNextTrack()
{
	try
	{
		OboActivity.oboActivity.runOnUiThread(new Runnable()
		{
			public void run() {if ((!OboNavigation.nextTrack(true, false)) && (oPlayer != null)) {oPlayer.overlapRunOut = true; playing = true; stopping = true;}}
		});
	}
	catch (Exception e) {}
}

/**
 * The text is dropped when the service is not bound.
 */
private static void showNotification(String text)
{
	if (OboActivity.isServiceBound()) OboActivity.boundService.showNotification(text);
}

}
