/*
 * Robolectric tests that drive OboActivity through the OboTestBase helpers and then check both the
 * views and the static state in OboGlobals, OboPlay and OboNavigation. Each test creates files
 * under music and sets preferences before launch, because the activity reads both at start.
 * Together the tests cover the first screen, browsing and back navigation, the look settings, view
 * intents, the per-folder history and the search for the next folder that has tracks.
 */
package com.obtedex.onebyone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

/** Launch, folder browsing, the look, and opening files by intent. */
public class OboBrowseTest extends OboTestBase
{
    /**
     * Throws if the id is missing or is not a TextView, which fails the test.
     */
    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsStartFoldersAtRootWithTheButtons()
    {
        // With no intent and no saved play folder, the list opens at the root.
        launch(null);
        assertEquals("/", OboGlobals.cd.toString());
        assertTrue(rows().containsAll(Arrays.asList("mnt", "storage", "system")));
        // The root listing shows the start folders and hides proc.
        assertFalse(rows().contains("proc"));
        for (int id : new int[] {R.id.btn_resume, R.id.btn_next, R.id.btn_sort, R.id.btn_home, R.id.btn_playlist, R.id.app_menu})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // The default control layout has no rewind button; layout 3 adds one, as the next test
        // checks.
        assertNull(activity.findViewById(R.id.btn_rew));
        // The title counts the rows, as "N items".
        assertEquals(rows().size() + " items", text(R.id.ab_title));
        assertTrue(OboActivity.isServiceBound());
    }

    @Test
    public void launchShowsTheSavedLayoutAndPlayFolder() throws Exception
    {
        track("a.mp3", 1, 100);
        // Preferences are given as key-value pairs; cdplay ends in a slash, as cd always does in
        // these tests.
        prefs("control_layout", "3", "cdplay", music.getAbsolutePath() + "/");
        launch(null);
        assertNotNull(activity.findViewById(R.id.btn_rew));
        // With layout 3 the custom title view is absent and the count goes to the action bar
        // title.
        assertNull(activity.findViewById(R.id.ab_title));
        assertEquals(Arrays.asList("a.mp3"), rows());
        assertEquals("1 items", activity.getActionBar().getTitle());
    }

    @Test
    public void browseFoldersPlaylistsAndFilesThenBackUpAndOut() throws Exception
    {
        new File(music, "rock").mkdir();
        new File(music, "jazz").mkdir();
        new File(music, "notes.txt").createNewFile();
        new File(music, "mix.m3u").createNewFile();
        track("b.mp3", 1, 100);
        track(new File(music, "rock"), "r.mp3", tone(10 * RATE, 1), 1);
        launchInMusic();
        // Folders and the playlist come first, then tracks, and the text file is not listed; the
        // playlist counts as one of the 3 folders.
        assertEquals(Arrays.asList("jazz", "mix.m3u", "rock", "b.mp3"), rows());
        assertEquals(3, OboGlobals.listNumFolders);
        assertTrue(((TextView) rowView(0).findViewById(R.id.text1)).getTypeface().isBold());
        Typeface track = ((TextView) rowView(3).findViewById(R.id.text1)).getTypeface();
        // Track rows are not bold; a null typeface is accepted because the default one can be
        // null.
        assertTrue(track == null || !track.isBold());
        assertTrue(((String) OboGlobals.arrListShow.get(3).get("sub1")).endsWith(" MB"));
        // sub1 holds the size in MB and sub2 the date as yyyy-MM-dd HH:mm.
        assertTrue(((String) OboGlobals.arrListShow.get(3).get("sub2")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        tap("rock");
        assertEquals(music.getAbsolutePath() + "/rock/", OboGlobals.cd.toString());
        assertEquals(Arrays.asList("r.mp3"), rows());
        tap("r.mp3");
        assertTrue(OboPlay.playing);

        // The back key goes up one folder.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(music.getAbsolutePath() + "/", OboGlobals.cd.toString());
        // the folder we came from is both the play folder and the previous folder
        assertEquals("[ > ]", OboGlobals.arrListShow.get(row("rock")).get("sub2"));
        tap("jazz");
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // jazz is only the previous folder, so it gets "[ .. ]"; rock above got "[ > ]" because
        // the play-folder mark wins.
        assertEquals("[ .. ]", OboGlobals.arrListShow.get(row("jazz")).get("sub2"));

        // navBack returns true while it can go up; cd is "/" at the root, so the loop stops there.
        while (OboGlobals.cd.length() > 1)
            assertTrue(OboNavigation.navBack());
        assertFalse(activity.isFinishing());
        // At the root the back key finishes the activity instead of navigating.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colourThemeFontSizeTrackColouringAndTags() throws Exception
    {
        File f = track("Abc.mp3", 1, 100);
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        // disable_trans with the German qualifier checks that the locale is forced back to
        // English.
        prefs("color_theme", "0", "font_size", "2", "track_coloring", "2", "control_layout", "2", "disable_trans", true);
        org.robolectric.RuntimeEnvironment.setQualifiers("de");
        launchInMusic();
        assertEquals("en", activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());
        View row = rowView(0);
        // Track colouring 2 takes the first three letters of the name, each times 100 mod 76: 'A'
        // is 65, 6500 % 76 = 40; 'b' gives 72 and 'c' gives 20, so rgb(40, 72, 20).
        assertEquals(android.graphics.Color.rgb(('A' * 100) % 76, ('b' * 100) % 76, ('c' * 100) % 76),
            ((ColorDrawable) row.getBackground()).getColor());
        // Font size 2 gives 24 px text, and theme 0 gives the 0xFF303030 background.
        assertEquals(24f, ((TextView) row.findViewById(R.id.text1)).getTextSize(), 0.1f);
        assertEquals(0xFF303030, ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor());

        tap("Abc.mp3");
        // Artist and title tags make up the notification text in the form "Artist - Title".
        assertEquals("Artist - Title", OboPlay.notifyString.toString());
        assertEquals("Artist - Title", activity.getActionBar().getSubtitle().toString());
    }

    @Test
    public void viewIntentOffersPlayNowOrEnqueue() throws Exception
    {
        File f = track("v.mp3", 1, 100);
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        // A view intent for one audio file asks first, with the file name as the message.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("v.mp3", shadowOf(d).getMessage().toString());
        // The negative button only enqueues the file on the playlist; idle runs the posted work
        // before the check.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("v.mp3", OboGlobals.arrListPL.get(0).get("item"));

        // onNewIntent takes the same path; the positive button plays at once and moves cd to the
        // file's folder.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(OboPlay.playing);
        assertEquals(f.getAbsolutePath(), OboGlobals.fileName.toString());
        assertEquals(music.getAbsolutePath() + "/", OboGlobals.cd.toString());
    }

    @Test
    public void readIntentBranches() throws Exception
    {
        File list = new File(music, "l.m3u");
        java.nio.file.Files.write(list.toPath(), "a.mp3\n".getBytes());
        track("a.mp3", 1, 100);
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(list)));
        // A playlist file opens as the list itself: cd becomes its path with no trailing slash,
        // and listType is 1.
        assertEquals(list.getAbsolutePath(), OboGlobals.cd.toString());
        assertEquals(Arrays.asList("a.mp3"), rows());
        assertEquals(1, OboGlobals.listType);

        // no extension: refused before any dialog
        ShadowAlertDialog.reset();
        assertFalse(OboActivity.readIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///music/noext"))));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // too short to be a path
        assertFalse(OboActivity.readIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("a:b"))));

        // a content URI plays at once
        Uri content = Uri.parse("content://media/external/audio/1");
        // Registers a 1000 ms duration so the shadow MediaPlayer can prepare the content URI.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
            org.robolectric.shadows.util.DataSource.toDataSource(app, content), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        OboGlobals.intDecoding = false;
        // Starting a.mp3 with intDecoding off means the content URI has to replace a track that is
        // already playing.
        tap("a.mp3");
        assertTrue(OboActivity.readIntent(new Intent(Intent.ACTION_VIEW, content)));
        assertEquals(content.toString(), OboGlobals.fileName.toString());
        assertEquals("the running track gives way", content.toString(), OboPlay.notifyString.toString());
        // The content URI has no row in the list, so the track position is -1.
        assertEquals(-1, OboGlobals.listTrackPosition);
        assertTrue(OboPlay.playing);
    }

    @Test
    public void historyKeepsOneEntryPerFolderTenAtMostAndFindsTheFoldersTrack() throws Exception
    {
        File sub = new File(music, "sub");
        track(sub, "u.mp3", tone(RATE, 1), 1);
        prefs("multi_resume", true);
        launch(null);
        // Twelve folders for ten slots: afterwards the history holds 11 down to 2, and 0 and 1
        // have dropped out.
        for (int i = 0; i < 12; i++)
        {
            OboGlobals.fileName.setLength(0);
            OboGlobals.fileName.append("/m/" + i + "/t.mp3");
            OboNavigation.historyAdd(i);
        }
        OboGlobals.fileName.setLength(0);
        OboGlobals.fileName.append("/m/5/u.mp3");
        // A second entry for folder 5 replaces the old one and moves to the top, giving 42/5, 11,
        // 10, 9, 8, 7, 6, 4, 3, 2.
        OboNavigation.historyAdd(42);
        OboGlobals.fileName.setLength(0);
        OboGlobals.fileName.append("http://radio.example/live.mp3");
        // The stream URL does not appear in the expected list below.
        OboNavigation.historyAdd(7);
        OboGlobals.fileName.setLength(0);
        OboGlobals.fileName.append(sub.getAbsolutePath() + "/u.mp3");
        // A new folder goes on top and pushes out the oldest entry, 2, which leaves the expected
        // ten.
        OboNavigation.historyAdd(4200);
        String[] expected = {"4200;" + sub.getAbsolutePath() + "/u.mp3", "42;/m/5/u.mp3", "11;/m/11/t.mp3", "10;/m/10/t.mp3",
            "9;/m/9/t.mp3", "8;/m/8/t.mp3", "7;/m/7/t.mp3", "6;/m/6/t.mp3", "4;/m/4/t.mp3", "3;/m/3/t.mp3"};
        for (int i = 0; i < 10; i++) assertEquals(expected[i], OboGlobals.history[i].toString());

        OboGlobals.fileName.setLength(0);
        OboGlobals.cd.setLength(0);
        OboGlobals.cd.append(sub.getAbsolutePath() + "/");
        // Filling the list of a folder that has a history entry restores that entry's row and
        // position.
        OboLists.fillList(OboGlobals.cd.toString());
        assertEquals(0, OboGlobals.listTrackPositionHistory);
        assertEquals(4200, OboGlobals.resumePosHistory);
    }

    @Test
    public void folderSearchGoesDownIntoFoldersThenToTheNextAndEnds() throws Exception
    {
        File one = new File(music, "a/1"), deep = new File(music, "a/2/deep"), b = new File(music, "b");
        // a/1 holds x, a/2 holds only a playlist, a/2/deep holds y and b holds z; the search
        // starts at a/1, the saved play folder.
        deep.mkdirs();
        new File(music, "a/2/list.m3u").createNewFile();
        track(one, "x.mp3", tone(RATE, 1), 1);
        track(deep, "y.mp3", tone(RATE, 1), 1);
        track(b, "z.mp3", tone(RATE, 1), 1);
        prefs("cdplay", one.getAbsolutePath() + "/");
        launch(null);
        assertTrue(OboNavigation.searchTrackDir());
        // a/2 is passed over because it holds only a playlist, and the search goes down into deep.
        assertEquals(deep.getAbsolutePath() + "/", OboGlobals.cd.toString());
        assertEquals(0, OboGlobals.listTrackPosition);
        assertTrue(OboNavigation.searchTrackDir());
        assertEquals(b.getAbsolutePath() + "/", OboGlobals.cd.toString());
        // Once no folder with tracks is left, the search returns false and clears the track
        // position to -1.
        assertFalse(OboNavigation.searchTrackDir());
        assertEquals(-1, OboGlobals.listTrackPosition);
    }
}
