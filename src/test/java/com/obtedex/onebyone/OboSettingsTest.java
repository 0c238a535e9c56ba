/*
 * Exercises OboSettings and the saved state kept in OboGlobals. Values are seeded with prefs or
 * edited on the settings screen or through menus, then read back after the activity is quit
 * through its menu and launched anew. quitAndRestart is the shared step: the quit menu item must
 * save the state before the lifecycle is torn down. Export and import go through a folder row's
 * long-press menu and a dialog: the positive button writes the settings file into that folder and
 * the neutral one reads it back. An import file that holds other classes is refused with nothing
 * applied.
 */
package com.obtedex.onebyone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The settings screen, saving and restoring the state, and settings export and import. */
public class OboSettingsTest extends OboTestBase
{
    private SharedPreferences saved()
    {
        // The default shared preferences, where the saved settings are read from.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void quitAndRestart()
    {
        // Menu item 7 must be handled so that the state is saved; the lifecycle is then run down
        // before a fresh launch reads that state back.
        assertTrue(shadowOf(activity).clickMenuItem(7));
        controller.pause().stop().destroy();
        launch(null);
    }

    @Test
    public void settingsScreenEditsWhatSettingsLoadReadsAndReturningAppliesIt() throws Exception
    {
        track("a.mp3", 60, 100);
        prefs("control_layout", "1");
        launchInMusic();
        // Picking Repeat track from the repeat button's menu must show up as repeat_mode 2 on the
        // settings screen.
        click(R.id.btn_repeat);
        chooseMenu("Repeat track");
        longClick(R.id.btn_sort);
        // A long click on sort opens OboSettings for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OboSettings.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<OboSettings> sc = Robolectric.buildActivity(OboSettings.class, started.intent).setup();
        PreferenceScreen screen = sc.get().getPreferenceScreen();
        HashSet<String> keys = new HashSet<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) keys.add(screen.getPreference(i).getKey());
        // The screen's top-level keys, 25 in all; adding or removing a preference changes this
        // set.
        assertEquals(new HashSet<>(Arrays.asList("volume_keys", "lock_keys", "search_dirs", "bookmark_sort", "volume_skip", "sys_codec",
            "dsp_enable", "gap_kill", "fade_out", "auto_save", "disable_trans", "multi_resume", "audio_focus", "repeat_mode",
            "select_action", "longpress_action", "prevkey_action", "track_coloring", "color_theme", "font_size", "control_layout",
            "stop_connect", "fast_level", "gapless_preset", "skip_time")), keys);
        // By default the system decoder is on and the colour theme is 6.
        assertTrue(((CheckBoxPreference) sc.get().findPreference("sys_codec")).isChecked());
        assertEquals("the menu's choice", "2", ((ListPreference) sc.get().findPreference("repeat_mode")).getValue());
        assertEquals("6", ((ListPreference) sc.get().findPreference("color_theme")).getValue());
        ((ListPreference) sc.get().findPreference("color_theme")).setValue("1");
        ((CheckBoxPreference) sc.get().findPreference("sys_codec")).setChecked(false);
        ((EditTextPreference) sc.get().findPreference("skip_time")).setText("5");
        ((ListPreference) sc.get().findPreference("control_layout")).setValue("3");
        // The screen is torn down first so its edits are stored, then a cancelled result is
        // delivered; the activity still applies the new settings.
        sc.pause().stop().destroy();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(2, OboGlobals.repeatMode);
        // Layout 3 drops the title views and shows the action bar with the item count instead.
        assertNull("layout 3 has no title views", activity.findViewById(R.id.ab_title));
        assertTrue(activity.getActionBar().isShowing());
        assertEquals("1 items", activity.getActionBar().getTitle());

        // Theme 1 colours both the list and its rows.
        assertEquals(0xFFC0C0C0, ((ColorDrawable) list().getBackground()).getColor());
        assertEquals(0xFFC0C0C0, ((ColorDrawable) rowView(0).getBackground()).getColor());
        tap("a.mp3");
        assertNotNull("the next track plays through MediaPlayer", OboPlay.mPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        click(R.id.btn_ffwd);
        // With skip_time 5, one press at 20 s gives 25 s.
        assertEquals(25000, OboPlay.mPlayer.getCurrentPosition(), 1500);

        // The edited values survive a restart; intDecoding is false because sys_codec was
        // unchecked.
        quitAndRestart();
        assertEquals(1, OboGlobals.colorTheme);
        assertEquals(5, OboGlobals.skipTime);
        assertFalse(OboGlobals.intDecoding);
        assertEquals(2, OboGlobals.repeatMode);
        assertEquals(3, OboGlobals.controlLayout);
    }

    @Test
    public void quitAndStartRestoreFileFolderPositionPlaylistBookmarksAndHistory() throws Exception
    {
        File b = track("b.mp3", 60, 200);
        File c = track("c.mp3", 60, 300);
        // Playing b for 6 s, adding c to the playlist and bookmarking c build up the state to be
        // saved, with multi_resume on.
        prefs("sys_codec", false, "multi_resume", true);
        launchInMusic();
        tap("b.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        OboLists.addToPlaylist(activity, row("c.mp3"));
        longPress("c.mp3");
        chooseMenu("Bookmark track");
        // Stopping stores the 6000 ms position.
        click(R.id.btn_resume);

        // Browsing is moved to / before quitting, yet the restart opens the music folder.
        OboGlobals.cd.setLength(0);
        OboGlobals.cd.append("/");
        quitAndRestart();
        assertEquals(b.getAbsolutePath(), OboGlobals.fileName.toString());
        assertEquals(music.getAbsolutePath() + "/", OboGlobals.cd.toString());
        assertEquals(6000, OboGlobals.resumePosition, 100);
        assertEquals("c.mp3", OboGlobals.arrListPL.get(0).get("item"));
        assertEquals("0;0;" + c.getAbsolutePath(), OboGlobals.bookmark[0].toString());
        // The history entry's leading number can differ slightly from 6000, so it is normalised
        // first; what is checked is the separator and the path.
        assertEquals("6000;" + b.getAbsolutePath(), OboGlobals.history[0].toString().replaceAll("^\\d+", "6000"));
        assertEquals(row("b.mp3"), OboGlobals.listTrackPosition);
        click(R.id.btn_resume);
        // The first resume after the restart starts at the restored position.
        assertEquals(6000, OboPlay.mPlayer.getCurrentPosition(), 200);
    }

    @Test
    public void everySettingIsSavedUnderTheKeyItIsLoadedFrom()
    {
        // Keys and values alternate, and each value has the type the app stores: Booleans, Strings
        // and, for resumepos and dirsort, ints.
        Object[] values = {"volume_keys", true, "lock_keys", true, "search_dirs", true, "bookmark_sort", true, "volume_skip", true,
            "sys_codec", false, "dsp_enable", true, "gap_kill", true, "fade_out", true, "disable_trans", true,
            "multi_resume", true, "audio_focus", false, "repeat_mode", "3", "select_action", "6", "longpress_action", "7",
            "prevkey_action", "2", "track_coloring", "1", "color_theme", "9", "font_size", "1", "control_layout", "4",
            "skip_time", "30", "sleep_timer", "45", "stop_connect", "3", "fast_level", "2", "gapless_preset", "5",
            "dsp_preset", "3", "enh1_own", "st001 hp002 ma003 up004 do005 th006", "enh2_import", "x", "resumepos", 1234,
            "dirsort", 2, "filename", "/m/a.mp3", "cdplay", "/m/", "playlist_size", "1", "playlist0", "/m/p.mp3",
            "bookmark0", "0;0;/m/b.mp3", "history0", "10;/m/a.mp3"};
        prefs(values);
        launch(null);
        assertTrue(shadowOf(activity).clickMenuItem(7));
        Map<String, ?> all = saved().getAll();
        // Every key must come back with an equal value of the same type, so a key saved under
        // another name or type fails here.
        for (int i = 0; i < values.length; i += 2) assertEquals((String) values[i], values[i + 1], all.get(values[i]));
    }

    @Test
    public void autoSaveWritesThePositionWhenStopped() throws Exception
    {
        track("a.mp3", 60, 100);
        prefs("sys_codec", false, "auto_save", true);
        launchInMusic();
        tap("a.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        click(R.id.btn_resume);
        assertEquals(9000, saved().getInt("resumepos", 0), 100);
        assertEquals(OboGlobals.fileName.toString(), saved().getString("filename", ""));
    }

    private void exportImport(int button)
    {
        // The dialog is opened from the sub folder's long-press menu, and the settings file lives
        // inside that folder.
        longPress("sub");
        chooseMenu("Export / import settings");
        clickDialog(button);
    }

    @Test
    public void importReplacesBookmarksAndFileWithTheExportedOnes() throws Exception
    {
        new File(music, "sub").mkdir();
        File a = track("a.mp3", 60, 100);
        File b = track("b.mp3", 60, 200);
        prefs("sys_codec", false, "filename", a.getAbsolutePath(), "bookmark0", "0;0;" + a.getAbsolutePath());
        launchInMusic();
        longPress("b.mp3");
        chooseMenu("Bookmark track");
        // The export holds a as the file and bookmarks for a and b.
        exportImport(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Written", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(music, "sub/1by1-settings.bin").exists());

        // Changed after the export: b becomes the file and gets a bookmark with position, and
        // settingsSave stores that state before the import.
        tap("b.mp3");
        longPress("b.mp3");
        chooseMenu("Bookmark with position");
        OboGlobals.settingsSave(false);
        exportImport(AlertDialog.BUTTON_NEUTRAL);
        // The import brings back the exported file and the two bookmarks and clears the third
        // slot.
        assertEquals("Settings loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(a.getAbsolutePath(), OboGlobals.fileName.toString());
        assertEquals("0;0;" + a.getAbsolutePath(), OboGlobals.bookmark[0].toString());
        assertEquals("0;0;" + b.getAbsolutePath(), OboGlobals.bookmark[1].toString());
        assertEquals("", OboGlobals.bookmark[2].toString());
        // The list opened by a long click on the playlist button shows the two imported entries.
        longClick(R.id.btn_playlist);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows());

        // The imported values were saved too, since they return after a restart.
        quitAndRestart();
        assertEquals(a.getAbsolutePath(), OboGlobals.fileName.toString());
        assertEquals("0;0;" + a.getAbsolutePath(), OboGlobals.bookmark[0].toString());
        assertEquals("0;0;" + b.getAbsolutePath(), OboGlobals.bookmark[1].toString());
        assertEquals("", OboGlobals.bookmark[2].toString());
    }

    @Test
    public void importRefusesAFileWithOtherClasses() throws Exception
    {
        File sub = new File(music, "sub");
        sub.mkdir();
        // A map holding a String and a Date, written with Java serialisation.
        HashMap<String, Object> evil = new HashMap<>();
        evil.put("filename", "/evil.mp3");
        evil.put("when", new java.util.Date());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(sub, "1by1-settings.bin"))))
        {
            out.writeObject(evil);
        }
        prefs("filename", "/m/a.mp3");
        launchInMusic();
        exportImport(AlertDialog.BUTTON_NEUTRAL);
        // The whole file is refused: neither the saved preference nor the in-memory file name
        // changes.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("/m/a.mp3", saved().getString("filename", ""));
        assertEquals("/m/a.mp3", OboGlobals.fileName.toString());
    }
}
