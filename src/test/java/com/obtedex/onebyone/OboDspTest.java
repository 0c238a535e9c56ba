/*
 * Tests what the system-decoder player does to the sound: partial mono, fast play, the enhancer
 * presets and parameters, the sleep-timer fade, gap removal, fade on stop and the gapless overlap,
 * plus the track info dialog. Each test writes a track with known PCM, plays it with a tap, waits
 * until OboPlay.oPlayer is cleared and the decoders have finished, then checks the samples that
 * reached the AudioTrack against exact counts, values or measures. stereo and music build the
 * input signals, and rms and peak measure the output. The enhancer settings are strings in
 * OboGlobals that the player reads when a track starts, so each is set before the play it is meant
 * for.
 */
package com.obtedex.onebyone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The system-decoder player's DSP through obodsp, and the track info. */
public class OboDspTest extends OboTestBase
{
    /** Plays the track as a tap does and waits for its end; returns what reached the AudioTrack. */
    private short[] play(String name)
    {
        // Clears the captured output so the samples hold this play alone.
        written.reset();
        tap(name);
        assertTrue(OboPlay.playing);
        // The player field going null marks the end of playback; the wait times out after 8 s.
        assertTrue(waitFor(() -> OboPlay.oPlayer == null, 8000));
        // Waiting for the decoders keeps samples from arriving after this method returns.
        waitForDecoders();
        return samples();
    }

    private static short[] stereo(int frames, int left, int right)
    {
        // Interleaved left and right, so 2 samples per frame.
        short[] s = new short[frames * 2];
        for (int i = 0; i < frames; i++) {s[2 * i] = (short) left; s[2 * i + 1] = (short) right;}
        return s;
    }

    /** A stereo test signal with bass, treble and a side part. */
    private static short[] music(int frames)
    {
        short[] s = new short[frames * 2];
        for (int i = 0; i < frames; i++)
        {
            // The 100 Hz bass is the same in both channels, while the 2500 Hz treble and the 2000
            // offset have opposite signs, making a side part; the peak of 6000 + 3000 + 2000 =
            // 11000 stays within a short.
            double bass = 6000 * Math.sin(2 * Math.PI * 100 * i / RATE), treble = 3000 * Math.sin(2 * Math.PI * 2500 * i / RATE);
            s[2 * i] = (short) (bass + treble + 2000);
            s[2 * i + 1] = (short) (bass - treble - 2000);
        }
        return s;
    }

    private static double rms(short[] s, int from, int step)
    {
        double sum = 0;
        int n = 0;
        // A step of 2 from index 0 or 1 measures one channel; with no samples in range n is 0 and
        // the result is NaN.
        for (int i = from; i < s.length; i += step) {sum += (double) s[i] * s[i]; n++;}
        return Math.sqrt(sum / n);
    }

    private static int peak(short[] s)
    {
        int p = 0;
        // The short is widened to int before abs, so -32768 gives 32768.
        for (short v : s) p = Math.max(p, Math.abs(v));
        return p;
    }

    @Test
    public void partialMonoMixesTheChannels() throws Exception
    {
        // Left at 1000 and right at 0 gives 750 and 250 in the checks below, that is, 3/4 of a
        // channel's own signal plus 1/4 of the other's.
        track(music, "s.mp3", stereo(RATE, 1000, 0), 2);
        launchInMusic();
        click(R.id.btn_sort);
        chooseMenu("Partial mono");
        short[] out = play("s.mp3");
        // One second of stereo comes out: none is added or lost.
        assertEquals(2 * RATE, out.length);
        assertEquals(750, out[0]);
        assertEquals(250, out[1]);
    }

    @Test
    public void fastPlayShortensByItsLevel() throws Exception
    {
        track("f.mp3", 4, 500);
        prefs("fast_level", "0");
        launchInMusic();
        click(R.id.btn_sort);
        chooseMenu("Fast play (1.3 x)");
        double[] speed = {1.3, 1.6, 2.0};
        for (int level = 0; level < 3; level++)
        {
            OboGlobals.fastPlayLevel = level;
            short[] out = play("f.mp3");
            // The length is 4 seconds divided by the speed, e.g. 4 * RATE / 1.6 = 2.5 * RATE at
            // level 1, within 3 %; a constant level of 500 must come through on every sample.
            assertEquals("level " + level, 4 * RATE / speed[level], out.length, 4 * RATE * 0.03);
            for (short s : out) assertEquals("pitch and level kept", 500, s);
        }
    }

    @Test
    public void everyEnhancerPresetChangesTheSignal() throws Exception
    {
        short[] in = music(RATE);
        track(music, "e.mp3", in, 2);
        prefs("dsp_enable", true);
        launchInMusic();
        Set<String> seen = new HashSet<>();
        // Presets 0 to 9 must each change the signal and must each differ from the others, so 10
        // distinct outputs are expected.
        for (int preset = 0; preset <= 9; preset++)
        {
            OboGlobals.dspPreset = preset;
            short[] out = play("e.mp3");
            assertEquals(in.length, out.length);
            assertFalse("preset " + preset, java.util.Arrays.equals(in, out));
            seen.add(java.util.Arrays.toString(out));
        }
        assertEquals("each preset sounds different", 10, seen.size());
    }

    @Test
    public void enhancerParametersWorkInTheDirectionOfTheirNames() throws Exception
    {
        short[] in = music(RATE);
        track(music, "e.mp3", in, 2);
        prefs("dsp_enable", true, "dsp_preset", "10");
        launchInMusic();
        // The field codes are used as written; this set of values must pass the signal through
        // unchanged.
        String neutral = "st000 hp000 ma050 up000 do000 th100";
        OboGlobals.enh1Own.append(neutral);
        short[] flat = play("e.mp3");
        assertArrayEquals("a neutral preset leaves the sound", in, flat);

        // Raising either field from 000 to 030 must raise the RMS by more than 20 %.
        String[][] louder = {{"hp000", "hp030"}, {"st000", "st030"}};
        for (String[] p : louder)
        {
            OboGlobals.enh1Own.setLength(0);
            OboGlobals.enh1Own.append(neutral.replace(p[0], p[1]));
            assertTrue(p[1] + " is louder", rms(play("e.mp3"), 0, 1) > rms(flat, 0, 1) * 1.2);
        }
        OboGlobals.enh1Own.setLength(0);
        OboGlobals.enh1Own.append(neutral.replace("ma050", "ma000"));
        short[] narrow = play("e.mp3");
        // With width 0, left and right are equal, checked on frame 50.
        assertEquals("width 0 is mono", narrow[100], narrow[101]);
        OboGlobals.enh1Own.setLength(0);
        OboGlobals.enh1Own.append(neutral.replace("hp000", "hp100"));
        short[] loud = play("e.mp3");
        OboGlobals.enh1Own.setLength(0);
        OboGlobals.enh1Own.append(neutral.replace("th100", "th000").replace("hp000", "hp100"));
        // With hp100, a threshold of 000 must cut the peak by more than 15 %.
        assertTrue("a low threshold holds the peaks", peak(play("e.mp3")) < peak(loud) * 0.85);

        // the long form: neutral bands; more level, upward gain, a lower band threshold and a lower
        // ceiling each change it as named
        String band = "m050u000d100t100";
        // Three sections separated by ##, with four identical band blocks; replaceFirst below
        // changes only the first band.
        String long4 = "enh2_1=m---f00300f03000f00000------------l020s020##enh2_2=----" + band + band + band + band
            + "--##enh2_lim=l-s---th300re040ce300kn055ra201at025ho000";
        // Preset 11 selects the imported long form.
        OboGlobals.dspPreset = 11;
        OboGlobals.enh2Import.append(long4);
        assertArrayEquals(in, play("e.mp3"));
        OboGlobals.enh2Import.setLength(0);
        OboGlobals.enh2Import.append(long4.replaceFirst("m050", "m100"));
        assertTrue("more bass band", rms(play("e.mp3"), 0, 1) > rms(flat, 0, 1) * 1.2);
        OboGlobals.enh2Import.setLength(0);
        OboGlobals.enh2Import.append(long4.replaceFirst("m050u000d100t100", "m050u100d100t100"));
        assertTrue("quiet parts come up", rms(play("e.mp3"), 0, 1) > rms(flat, 0, 1) * 1.2);
        OboGlobals.enh2Import.setLength(0);
        OboGlobals.enh2Import.append(long4.replaceFirst("m050u000d100t100", "m050u000d000t005"));
        assertTrue("a band above its threshold goes down", rms(play("e.mp3"), 0, 1) < rms(flat, 0, 1) * 0.8);
        OboGlobals.enh2Import.setLength(0);
        OboGlobals.enh2Import.append(long4.replace("ce300", "ce030"));
        // Lowering the ceiling must hold the peak to exactly this value.
        assertEquals(3277, peak(play("e.mp3")));
    }

    @Test
    public void sleepTimerFadeScalesTheSignal() throws Exception
    {
        track("t.mp3", 8, 1200);
        launchInMusic();
        tap("t.mp3");
        // The app menu button opens the timer dialog, whose entry is set to 1 and confirmed.
        click(R.id.app_menu);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Cutting the countdown to 4 s starts the fade soon; half the level, 600 of 1200, proves
        // it scales the signal.
        OboPlay.sleeptimerCountdownSec = 4;
        assertTrue(waitFor(() -> {for (short s : samples()) if (s == 600) return true; return false;}, 3000));
    }

    @Test
    public void gapRemovalDropsTheLeadingSilence() throws Exception
    {
        short[] pcm = tone(2 * RATE, 700);
        // The first second is zeroed, so the track begins with silence.
        java.util.Arrays.fill(pcm, 0, RATE, (short) 0);
        track(music, "g.mp3", pcm, 1);
        prefs("gap_kill", true);
        launchInMusic();
        short[] out = play("g.mp3");
        // the decoder's buffers of 2048 samples that are silent are dropped
        assertEquals(2 * RATE - 3 * 2048, out.length);
        // Input sample RATE, where the tone begins, lands at this output index after the drop.
        assertEquals(700, out[RATE - 3 * 2048]);
    }

    @Test
    public void stopFadesOutWhenFadeOnStopIsOn() throws Exception
    {
        track("o.mp3", 10, 1000);
        prefs("fade_out", true);
        launchInMusic();
        tap("o.mp3");
        // Waiting for over a second of output makes sure the stop lands in the middle of the
        // track.
        assertTrue(waitFor(() -> samples().length > RATE, 3000));
        click(R.id.btn_resume);
        assertTrue("the first press fades", OboPlay.playing);
        assertTrue(waitFor(() -> {short[] s = samples(); return s[s.length - 1] == 0;}, 4000));
        short[] s = samples();
        boolean between = false;
        // Any sample strictly between 0 and 1000 shows a ramp down rather than a cut.
        for (short v : s) between |= v > 0 && v < 1000;
        assertTrue("fades down, not cut", between);
        click(R.id.btn_resume);
        assertFalse("the second press stops", OboPlay.playing);
    }

    @Test
    public void gaplessPresetMixesTheEndIntoTheNextTrackAndRunsOutAtTheEnd() throws Exception
    {
        track("1.mp3", 6, 1000);
        track("2.mp3", 1, 3000);
        prefs("gapless_preset", "1");
        launchInMusic();
        tap("1.mp3");
        // The overlap is already set up as soon as the first track starts.
        assertTrue(OboPlay.oPlayer.overlapRunning);
        assertTrue(waitFor(() -> OboPlay.oPlayer == null, 8000));
        waitForDecoders();
        assertFalse(OboPlay.playing);
        short[] out = samples();
        // 0.24 s of the first track's end lie under the second's start
        assertEquals(7 * RATE - RATE * 24 / 100, out.length, 100);
        int mixed = 0;
        // Values between the two levels can only come from mixing; there must be more than a tenth
        // of a second of them.
        for (short v : out) if (v > 1000 && v < 3000) mixed++;
        assertTrue(mixed > RATE / 10);
        assertEquals(1000, out[0]);
        assertEquals(3000, out[out.length - 1]);
        assertEquals("2.mp3", playingName());
    }

    private static String text(android.view.View v)
    {
        // Collects the text of every TextView below v, depth first.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void trackInfoShowsTheFormat() throws Exception
    {
        track(music, "i.mp3", stereo(3 * RATE, 1, 1), 2);
        launchInMusic();
        longPress("i.mp3");
        chooseMenu("Info");
        String info = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Stereo, three seconds, audio/mpeg at 8000 Hz; the bitrate is an estimate.
        assertTrue(info, info.contains("Mime: audio/mpeg\nLength: 0'03\nSamplerate: 8000 Hz\nChannels: 2"));
        assertTrue(info, info.contains("Bitrate: 256 kbps (est.)"));

        // 16 zero bytes cannot be decoded; fillList reloads the folder so the new row appears.
        java.nio.file.Files.write(new File(music, "bad.mp3").toPath(), new byte[16]);
        OboLists.fillList(OboGlobals.cd.toString());
        longPress("bad.mp3");
        chooseMenu("Info");
        info = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info, info.endsWith("bad.mp3\n\nNo information"));
    }
}
