package com.obtedex.onebyone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches OboActivity the way Android does (OboService created, its binder handed to the
 * activity's bindService) over a temporary music folder, with Robolectric's media shadows as the
 * device: tracks are PCM that a pass-through decoder hands to the AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OboTestBase
{
    /**
     * The folder search climbs up to the second level ("/tmp/") and goes on in the next folder
     * there, so the test folders sit in one that sorts last.
     */
    @Rule public TemporaryFolder tmp = TemporaryFolder.builder().parentFolder(base()).build();

    private static File base()
    {
        File b = new File(System.getProperty("java.io.tmpdir"), "~obo");
        b.mkdirs();
        return b;
    }

    protected static final String MIME = "audio/mpeg";
    protected static final int RATE = 8000;

    protected File music;
    protected Application app;
    protected OboService service;
    protected ActivityController<OboActivity> controller;
    protected OboActivity activity;
    /** everything written to the AudioTrack */
    protected final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** how many times faster than real time the device plays what is written to its AudioTrack */
    protected volatile int speedup = 2;

    private ShadowAudioTrack.OnAudioDataWrittenListener device;

    @Before
    public void setUpDevice() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        music = tmp.newFolder("music");
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener(device = (track, bytes, format) -> {
            synchronized (written) {written.write(bytes, 0, bytes.length);}
            // an AudioTrack blocks while it plays
            long ms = bytes.length * 1000L / (2L * format.getSampleRate() * format.getChannelCount()) / speedup;
            try {Thread.sleep(ms);} catch (InterruptedException e) {}
        });
    }

    @After
    public void tearDown()
    {
        OboPlay.sleepTimer(2, 0);
        OboPlay.saveTimerAction(false);
        if (OboPlay.oPlayer != null || OboPlay.mPlayer != null) OboPlay.playStop(false, true, false);
        waitForDecoders();
        ShadowAudioTrack.removeAudioDataListener(device);
        OboPlay.playing = false;
        OboPlay.stopping = false;
        // these live on in the process, a clean launch is a new one
        OboGlobals.mono50 = false;
        try
        {
            java.lang.reflect.Field f = OboActivity.class.getDeclaredField("afRequested");
            f.setAccessible(true);
            f.set(null, false);
        }
        catch (ReflectiveOperationException e) {throw new AssertionError(e);}
        try {controller.pause().stop().destroy();} catch (Exception e) {}
    }

    /** Waits for OboPlayer's threads: one that reached the end stops the player itself, after a second. */
    protected static void waitForDecoders()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(OboPlayer.class.getName()))
                {
                    try {t.join(5000);} catch (InterruptedException x) {}
                    break;
                }
    }

    /** Writes a file and registers it with the decoder stand-ins: mono PCM of the given samples. */
    protected File track(File dir, String name, short[] pcm, int channels) throws IOException
    {
        dir.mkdirs();
        File f = new File(dir, name);
        ByteBuffer bb = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) bb.putShort(s);
        try (FileOutputStream out = new FileOutputStream(f)) {out.write(bb.array());}
        MediaFormat format = MediaFormat.createAudioFormat(MIME, RATE, channels);
        long ms = pcm.length * 1000L / RATE / channels;
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), format, bb.array());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        return f;
    }

    protected File track(String name, int seconds, int value) throws IOException
    {
        return track(music, name, tone(seconds * RATE, value), 1);
    }

    protected static short[] tone(int samples, int value)
    {
        short[] s = new short[samples];
        java.util.Arrays.fill(s, (short) value);
        return s;
    }

    protected void prefs(Object... keyValues)
    {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keyValues.length; i += 2)
        {
            Object v = keyValues[i + 1];
            if (v instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) v);
            else if (v instanceof Integer) e.putInt((String) keyValues[i], (Integer) v);
            else e.putString((String) keyValues[i], (String) v);
        }
        e.commit();
    }

    /** Android's part of a start: the service exists and binds, then the activity is launched. */
    protected OboActivity launch(Intent intent)
    {
        service = Robolectric.setupService(OboService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OboService.class),
            service.onBind(new Intent(app, OboService.class)));
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(OboActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches with the play folder set to the music folder. */
    protected OboActivity launchInMusic()
    {
        prefs("cdplay", music.getAbsolutePath() + "/");
        return launch(null);
    }

    protected void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, at most ms. */
    protected boolean waitFor(java.util.function.BooleanSupplier cond, int ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            idle();
            if (cond.getAsBoolean()) return true;
            try {Thread.sleep(10);} catch (InterruptedException e) {}
        }
        idle();
        return cond.getAsBoolean();
    }

    protected ListView list()
    {
        return (ListView) activity.findViewById(R.id.listview1);
    }

    /** The item names of the list rows, in order. */
    protected List<String> rows()
    {
        List<String> r = new ArrayList<>();
        for (java.util.HashMap<String, Object> m : OboGlobals.arrListShow) r.add((String) m.get("item"));
        return r;
    }

    protected int row(String item)
    {
        return rows().indexOf(item);
    }

    /** The row's view, laid out as the list shows it. */
    protected View rowView(int position)
    {
        ListView lv = list();
        lv.setSelection(position);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    protected void tap(String item)
    {
        int pos = row(item);
        list().performItemClick(rowView(pos), pos, pos);
        idle();
    }

    /** Long press on a row: the app's long-press action, a context menu by default. */
    protected void longPress(String item)
    {
        rowView(row(item)).performLongClick();
        idle();
    }

    protected void click(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void longClick(int id)
    {
        activity.findViewById(id).performLongClick();
        idle();
    }

    /** The entries of the context menu or dialog list shown last. */
    protected List<String> menuItems()
    {
        android.widget.Adapter a = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) items.add(a.getItem(i).toString());
        return items;
    }

    /** Picks an entry by its title in the context menu or dialog list shown last. */
    protected void chooseMenu(String title)
    {
        List<String> items = menuItems();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).contains(title))
            {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no menu entry " + title + " in " + items);
    }

    /** The file name of the current track. */
    protected String playingName()
    {
        return new File(OboGlobals.fileName.toString()).getName();
    }

    protected void clickDialog(int which)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    protected short[] samples()
    {
        byte[] b;
        synchronized (written) {b = written.toByteArray();}
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    protected String str(int id)
    {
        return app.getString(id);
    }
}
