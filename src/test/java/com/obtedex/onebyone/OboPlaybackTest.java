/*
 * Drives the player end to end under Robolectric. Each test launches the app on generated tracks,
 * starts playback by tapping a row, then advances the main looper's clock with playFor, so
 * positions, track ends and timers move without real waiting. Most tests turn the system decoder
 * off through launchWithMediaPlayer, so positions can be read from OboPlay.mPlayer. The first test
 * instead covers the decoder path and checks the PCM samples it writes. Later tests reach the
 * player from outside the screen: notification actions, media-button and volume broadcasts,
 * headset and Bluetooth events, audio focus and the phone's call state, all checked through the
 * static state in OboPlay and OboGlobals.
 */
package com.obtedex.onebyone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Playing, stopping, skipping and seeking, and what reaches the player from outside the screen. */
public class OboPlaybackTest extends OboTestBase
{
    /** Three long tracks in the music folder, played by MediaPlayer (sys_codec off). */
    private void launchWithMediaPlayer(Object... morePrefs) throws Exception
    {
        // Each track lasts 60 s, so a playFor of 61000 carries playback past its end; the third
        // argument differs per track.
        track("a.mp3", 60, 100);
        track("b.mp3", 60, 200);
        track("c.mp3", 60, 300);
        // With sys_codec off, playback goes through MediaPlayer, which is why the tests below read
        // mPlayer's position; extra preferences are applied afterwards and so could override it.
        prefs("sys_codec", false);
        if (morePrefs.length > 0) prefs(morePrefs);
        launchInMusic();
    }

    private void playFor(int ms)
    {
        // Advances the main looper's fake clock by ms and runs every task falling due, so player
        // positions, completions and delayed handlers move by that much simulated time in one
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int position()
    {
        // Position in ms as MediaPlayer reports it; only meaningful on the MediaPlayer path, where
        // mPlayer is set.
        return OboPlay.mPlayer.getCurrentPosition();
    }

    @Test
    public void tapPlaysTheTrackThroughTheSystemDecoderPlayer() throws Exception
    {
        // One second of samples of value 1234 with sys_codec left at its default, so the tap goes
        // through oPlayer and its output can be checked sample by sample.
        track("a.mp3", 1, 1234);
        launchInMusic();
        tap("a.mp3");
        assertTrue(OboPlay.playing);
        assertNotNull(OboPlay.oPlayer);
        // A 1 s track prints as 0:01, and the title ends with the same length after a slash.
        assertEquals("0:01", OboPlay.trackLengthString.toString());
        // Output arrives asynchronously, so the test polls for up to 3 s until at least one second
        // (RATE samples) is written, then checks that each sample kept the value given to track.
        assertTrue(waitFor(() -> samples().length >= RATE, 3000));
        for (short s : samples()) assertEquals(1234, s);
        assertTrue(((TextView) activity.findViewById(R.id.ab_title)).getText().toString().endsWith("/ 0:01"));
        // The tapped row is the first in the list and becomes the list's play position.
        assertEquals(0, row("a.mp3"));
        assertEquals(0, OboGlobals.listTrackPosition);

        // a decoder whose outputs alternate between short and long (above 64 KB): the short one
        // waiting for the AudioTrack is written before the long one, and nothing is lost
        OboPlay.playStop(false, true, false);
        // The first playback is stopped and waitForDecoders returns before a new codec is
        // registered, so the custom decoder below serves only b.mp3.
        waitForDecoders();
        track("b.mp3", 5, 2345);
        java.io.ByteArrayOutputStream held = new java.io.ByteArrayOutputStream();
        int[] calls = {0};
        // Input buffers hold 9 × 4096 = 36864 bytes and output buffers 18 × 4096 = 73728, more
        // than 64 KB (65536). Input is gathered in held. On even non-final calls at most 1024
        // bytes go out; on odd calls and at end of input, everything held goes out. With full
        // inputs, call 0 emits 1024 and keeps 35840. Call 1 adds 36864 more and emits all 72704,
        // which still fits the 73728-byte buffer.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(9 * 4096, 18 * 4096, (in, out) -> {
            // An empty input marks the end of stream; this must be read before draining, since the
            // loop below empties every buffer.
            boolean end = !in.hasRemaining();
            while (in.hasRemaining()) held.write(in.get());
            byte[] h = held.toByteArray();
            int n = (!end && calls[0]++ % 2 == 0) ? Math.min(1024, h.length) : h.length;
            out.put(h, 0, n);
            // Unsent bytes go back into held, so they lead the next output and the byte order
            // stays intact.
            held.reset();
            held.write(h, n, h.length - n);
        }));
        // Cleared under the same lock the playback side uses, so only b.mp3's samples are counted.
        synchronized (written) {written.reset();}
        speedup = 20;
        // b.mp3 was created after the folder was listed, so the list is refilled to give it a row.
        OboLists.fillList(OboGlobals.cd.toString());
        tap("b.mp3");
        // oPlayer is cleared once the track has finished, which marks the end of all output.
        assertTrue(waitFor(() -> OboPlay.oPlayer == null, 5000));
        short[] b = samples();
        // Exactly five seconds of samples, each 2345: a dropped or repeated chunk from the
        // short/long alternation would change the count or a value.
        assertEquals(5 * RATE, b.length);
        for (short s : b) assertEquals(2345, s);
    }

    @Test
    public void tapPlaysThroughMediaPlayerWhenSysCodecIsOff() throws Exception
    {
        launchWithMediaPlayer();
        tap("b.mp3");
        // No decoder player is made on this path, and the length comes out as 1:00.
        assertNull(OboPlay.oPlayer);
        assertTrue(OboPlay.mPlayer.isPlaying());
        assertEquals("1:00", OboPlay.trackLengthString.toString());
        playFor(2000);
        // Two seconds of looper time move the position by 2000 ms, give or take 100.
        assertEquals(2000, position(), 100);
    }

    @Test
    public void stopKeepsThePositionAndResumeStartsThereLongPressRestarts() throws Exception
    {
        launchWithMediaPlayer();
        tap("a.mp3");
        playFor(5000);
        // A click while playing stops and stores the position, the next click resumes from it, and
        // a long click restarts the same track from 0.
        click(R.id.btn_resume);
        assertFalse(OboPlay.playing);
        assertEquals(5000, OboGlobals.resumePosition, 100);
        click(R.id.btn_resume);
        assertTrue(OboPlay.playing);
        assertEquals(5000, position(), 200);
        playFor(3000);
        longClick(R.id.btn_resume);
        assertTrue(OboPlay.playing);
        assertEquals(0, position(), 200);
    }

    @Test
    public void nextPreviousAndAutoAdvance() throws Exception
    {
        launchWithMediaPlayer();
        tap("a.mp3");
        // Next moves to the second row, index 1; a long click on next goes back one track instead.
        click(R.id.btn_next);
        assertEquals("b.mp3", playingName());
        assertEquals(1, OboGlobals.listTrackPosition);
        longClick(R.id.btn_next);
        assertEquals("a.mp3", playingName());
        longClick(R.id.btn_next);
        assertFalse("previous at the first track only stops", OboPlay.playing);
        tap("a.mp3");
        // After 61 s the 60 s track a.mp3 has ended and the list has advanced to b.mp3 on its own.
        playFor(61000);
        assertEquals("b.mp3", playingName());
        assertTrue(OboPlay.playing);
    }

    @Test
    public void repeatModesAtTheEndOfTrackAndList() throws Exception
    {
        launchWithMediaPlayer();
        // c.mp3 is the last row, so its end exercises the list boundary under each repeat mode.
        tap("c.mp3");
        OboGlobals.repeatMode = 0;
        playFor(61000);
        assertFalse("off: the list ends", OboPlay.playing);

        OboGlobals.repeatMode = 1;
        tap("c.mp3");
        playFor(61000);
        assertEquals("list: wraps to the first track", "a.mp3", playingName());

        // Mode 2 is switched in while a.mp3 plays, so its end replays a.mp3 instead of moving on.
        OboGlobals.repeatMode = 2;
        playFor(61000);
        assertEquals("track: the same again", "a.mp3", playingName());
        assertTrue(OboPlay.playing);

        // Mode 3 ends playback after the current track but keeps that track as the file.
        OboGlobals.repeatMode = 3;
        playFor(61000);
        assertFalse("stop after the track", OboPlay.playing);
        assertEquals("a.mp3", playingName());
    }

    @Test
    public void endOfFolderSearchesTheNextFolderWhenOn() throws Exception
    {
        // mkdirs on 2/sub also creates folder 2, which then gets y.mp3; sub stays empty.
        File one = new File(music, "1"), two = new File(music, "2"), empty = new File(music, "2/sub");
        empty.mkdirs();
        one.mkdir();
        track(one, "x.mp3", tone(RATE * 60, 1), 1);
        track(two, "y.mp3", tone(RATE * 60, 1), 1);
        // search_dirs lets the end of a folder move on to another folder. cdplay sets the play
        // folder to 1 with a trailing slash, the form in which OboGlobals.cd is compared.
        prefs("sys_codec", false, "search_dirs", true, "cdplay", one.getAbsolutePath() + "/");
        launch(null);
        tap("x.mp3");
        playFor(61000);
        // When x.mp3 ends, the current folder becomes 2 and its track plays.
        assertEquals(two.getAbsolutePath() + "/", OboGlobals.cd.toString());
        assertEquals("y.mp3", playingName());
        // the next folder holds only an empty folder: the search climbs back and ends
        playFor(61000);
        assertFalse(OboPlay.playing);
        // When the search ends with nothing left to play, the list position is reset to -1.
        assertEquals(-1, OboGlobals.listTrackPosition);
    }

    @Test
    public void rewindFastForwardAndSeekBar() throws Exception
    {
        // skip_time 10 makes each press move 10 s: 20 s goes to 30 s and back to 20 s, within 1.5
        // s.
        launchWithMediaPlayer("control_layout", "1", "skip_time", "10");
        tap("a.mp3");
        playFor(20000);
        click(R.id.btn_ffwd);
        assertEquals(30000, position(), 1500);
        click(R.id.btn_rew);
        assertEquals(20000, position(), 1500);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar1);
        // setProgress alone does not seek; the seek runs in the touch-end callback, which is
        // called by hand here. Progress 750 is expected to land at 45000 ms, three quarters of the
        // 60 s track.
        bar.setProgress(750);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(45000, position(), 200);
    }

    @Test
    public void sleepTimerCountsDownAndEndsTheAppInvalidEntriesRefused() throws Exception
    {
        launchWithMediaPlayer();
        tap("a.mp3");
        // Empty, non-numeric and four-digit entries are each refused with a toast and leave the
        // countdown at 0.
        for (String bad : new String[] {"", "ab", "1234"})
        {
            click(R.id.app_menu);
            // The dialog's view is the EditText that takes the minutes.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(bad);
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            assertEquals(str(R.string.invalid_val), ShadowToast.getTextOfLatestToast());
            assertEquals(0, OboPlay.sleeptimerCountdownSec);
        }
        click(R.id.app_menu);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // An entry of 2 is read as minutes: the countdown starts at 120 s and must drop below it
        // within the wait.
        assertTrue(waitFor(() -> OboPlay.sleeptimerCountdownSec < 120, 2500));
        // The title is rebuilt on demand so that it shows the remaining time, now one minute and
        // some seconds.
        OboActivity.setDisplay(0, false);
        assertTrue(((TextView) activity.findViewById(R.id.ab_title)).getText().toString().contains("(Timer: 1"));

        // Shortening the countdown to 2 s lets the timer's end, which finishes the activity and
        // stops playback, be reached within the wait.
        OboPlay.sleeptimerCountdownSec = 2;
        assertTrue(waitFor(() -> activity.isFinishing(), 2500));
        assertFalse(OboPlay.playing);
    }

    @Test
    public void notificationFollowsTheTrackAndItsButtonsReachTheReceiver() throws Exception
    {
        launchWithMediaPlayer();
        tap("a.mp3");
        // The foreground notification's text is the playing file name, and its three actions come
        // in this order.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("a.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Stop/Resume", "Next", "Quit"),
            Arrays.asList(n.actions[0].title.toString(), n.actions[1].title.toString(), n.actions[2].title.toString()));

        // Android hands an explicit broadcast to the manifest's receiver alone; Robolectric also to
        // the activity's OboReceiver instance, so that one leaves here.
        activity.unregisterReceiver(OboActivity.receiver);
        // The Next action reaches the receiver, which moves to b.mp3 and posts an updated
        // notification; that notification is read again below.
        n.actions[1].actionIntent.send();
        idle();
        assertEquals("b.mp3", playingName());
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals("b.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        playFor(4000);
        // Action 0 toggles: first a stop, then a resume at the 4000 ms reached.
        n.actions[0].actionIntent.send();
        idle();
        assertFalse(OboPlay.playing);
        n.actions[0].actionIntent.send();
        idle();
        assertTrue(OboPlay.playing);
        assertEquals(4000, position(), 200);

        // Quit finishes the activity, unbinds and stops OboService, and saves the current file
        // name to the default preferences.
        n.actions[2].actionIntent.send();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(OboActivity.isServiceBound());
        assertEquals(OboService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(OboGlobals.fileName.toString(),
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("filename", ""));
    }

    private void mediaKey(int keyCode)
    {
        // An explicit broadcast to OboReceiver. Each send copies the base intent, so the down and
        // up events travel in separate intents carrying their own KeyEvent.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, OboReceiver.class));
        app.sendBroadcast(new Intent(i).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        app.sendBroadcast(new Intent(i).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        idle();
    }

    @Test
    public void mediaButtonsToggleSkipAndRunThePreviousKeyAction() throws Exception
    {
        launchWithMediaPlayer();
        tap("b.mp3");
        playFor(3000);
        // The headset hook and play/pause both toggle, and resume returns to the 3000 ms reached.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(OboPlay.playing);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(OboPlay.playing);
        assertEquals(3000, position(), 200);
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("c.mp3", playingName());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("b.mp3", playingName());
    }

    @Test
    public void previousKeyActions() throws Exception
    {
        launchWithMediaPlayer();
        tap("b.mp3");
        playFor(20000);
        // No skip_time is set here, so the expected 5000 after 20000 implies a default step of 15
        // s.
        OboGlobals.prevkeyAction = 1;
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("seek back by the skip time", 5000, position(), 1500);
        // Running actions 3, 4 and 5 in turn leaves DSP, mono50 and fast playing all switched on.
        for (int action = 3; action <= 5; action++)
        {
            OboGlobals.prevkeyAction = action;
            mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
        assertTrue(OboGlobals.dspEnable && OboGlobals.mono50 && OboGlobals.fastPlaying);
        // Action 6 ends the app.
        OboGlobals.prevkeyAction = 6;
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(activity.isFinishing());
    }

    private void volume(int prev, int now)
    {
        // Mimics the system's volume-change broadcast, carrying the music stream's old and new
        // values under their literal extra names.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", prev).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", now));
        idle();
    }

    @Test
    public void volumeDownUpSkipsAndVolumeKeysChangeTheMusicVolume() throws Exception
    {
        launchWithMediaPlayer("volume_skip", true, "volume_keys", true);
        tap("a.mp3");
        // A drop then a rise in quick succession skips to the next track, and a rise then a drop
        // runs the previous-key action, which here returns to a.mp3. With 1.5 s between them, the
        // pair no longer counts.
        volume(5, 4);
        volume(4, 5);
        assertEquals("b.mp3", playingName());
        volume(5, 6);
        volume(6, 5);
        assertEquals("up then down: the previous-key action", "a.mp3", playingName());
        volume(5, 4);
        playFor(1500);
        volume(4, 5);
        assertEquals("too slow: no skip", "a.mp3", playingName());

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A maximum of 15 leaves room above 5, so one volume-up step must give 6, and onKeyDown
        // returns true because volume_keys takes the key over.
        shadowOf(am).setStreamMaxVolume(15);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(before + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The matching key-up is consumed as well.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void headsetAndBluetoothStopAndResumeAsStopConnectSays() throws Exception
    {
        // Mode 4 stops on a headset unplug or a Bluetooth disconnect and resumes at the same
        // position on reconnecting. CONNECTING leaves playback stopped, and only CONNECTED
        // resumes.
        launchWithMediaPlayer("stop_connect", "4");
        tap("a.mp3");
        playFor(3000);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(OboPlay.playing);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(OboPlay.playing);
        assertEquals(3000, position(), 200);
        for (int state : new int[] {BluetoothAdapter.STATE_DISCONNECTED, BluetoothAdapter.STATE_CONNECTING, BluetoothAdapter.STATE_CONNECTED})
        {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
            idle();
            assertEquals("Bluetooth state " + state, state == BluetoothAdapter.STATE_CONNECTED, OboPlay.playing);
        }

        // Under mode 1 the same unplug leaves playback running.
        OboGlobals.stopConnect = 1;
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertTrue("mode 1 ignores unplug", OboPlay.playing);
    }

    @Test
    public void audioFocusLossPausesATransientLossResumesAndRingingStops() throws Exception
    {
        launchWithMediaPlayer();
        tap("a.mp3");
        playFor(3000);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its last focus request, called directly to simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // A transient loss stops playback, and the gain that follows resumes it at 3000 ms.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(OboPlay.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(OboPlay.playing);
        assertEquals(3000, position(), 200);

        // A lasting loss stops for good: the gain that follows does not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertFalse("no resume after a lasting loss", OboPlay.playing);

        click(R.id.btn_resume);
        assertTrue(OboPlay.playing);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing phone, reported through the telephony shadow, stops playback.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(OboPlay.playing);
    }
}
