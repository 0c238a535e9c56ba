/*
 * Tests the sort, repeat, home, playlist, options, track and folder menus, bookmarks and
 * multi-select. Each test opens a menu with a click, long click or long press, picks an entry by
 * its title and checks the rows, toasts, started intents, written files and OboGlobals fields.
 * launchWithTracks builds the common folder of one sub folder and three tracks with fixed dates
 * whose order differs by date and by month, so each sort gives its own order. Many checks rely on
 * the state left by earlier steps in the same test, such as the playing track or the current list
 * type.
 */
package com.obtedex.onebyone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;

/** The sort, repeat, home, playlist, options, track and folder menus, bookmarks and multi-select. */
public class OboMenuTest extends OboTestBase
{
    /**
     * Set by launchWithTracks and used for path and existence checks.
     */
    private File a, b, c;

    private void launchWithTracks(Object... morePrefs) throws Exception
    {
        new File(music, "sub").mkdir();
        a = track("a.mp3", 60, 100);
        b = track("b.mp3", 60, 200);
        c = track("c.mp3", 60, 300);
        // a is March 2021, b January 2020 and c December 2019: by date this is a, b, c, newest
        // first, and by month alone it is b, a, c.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        a.setLastModified(f.parse("2021-03-01").getTime());
        b.setLastModified(f.parse("2020-01-01").getTime());
        c.setLastModified(f.parse("2019-12-01").getTime());
        // Set before the caller's pairs, so a later pair overrides it, as the sort test does.
        prefs("sys_codec", false);
        if (morePrefs.length > 0) prefs(morePrefs);
        launchInMusic();
    }

    private void sortBy(String entry)
    {
        click(R.id.btn_sort);
        chooseMenu(entry);
    }

    @Test
    public void sortMenuSortsAndTogglesThePlayOptions() throws Exception
    {
        launchWithTracks("sys_codec", true);
        click(R.id.btn_sort);
        // The current sort entry carries the ▲ mark.
        assertTrue(menuItems().containsAll(Arrays.asList("\u21E3   Name  \u25B2", "\u21E3   Date", "\u21E3   Month",
            "\u21E3   Shuffle", "\u21BB Repeat off", "Fast play (1.3 x)", "Partial mono", "Enhancer", "Play next folder")));
        // Choosing the current sort again reverses the tracks; the folder stays first in every
        // order.
        chooseMenu("Name");
        assertEquals(Arrays.asList("sub", "c.mp3", "b.mp3", "a.mp3"), rows());
        sortBy("Date");
        assertEquals("newest first", Arrays.asList("sub", "a.mp3", "b.mp3", "c.mp3"), rows());
        sortBy("Date");
        assertEquals(Arrays.asList("sub", "c.mp3", "b.mp3", "a.mp3"), rows());
        sortBy("Month");
        // The first Month choice is descending: December c, March a, January b.
        assertEquals("month before year", Arrays.asList("sub", "c.mp3", "a.mp3", "b.mp3"), rows());
        sortBy("Month");
        assertEquals(Arrays.asList("sub", "b.mp3", "a.mp3", "c.mp3"), rows());
        sortBy("Shuffle");
        // A shuffled order cannot be predicted, so only the sort method and the folder's place are
        // checked.
        assertEquals(6, OboGlobals.sortMethod);
        assertEquals("sub", rows().get(0));

        sortBy("Repeat off");
        // The Repeat off entry moves to mode 1.
        assertEquals(1, OboGlobals.repeatMode);
        sortBy("Fast play");
        sortBy("Partial mono");
        sortBy("Enhancer");
        sortBy("Play next folder");
        // Each play option turns on its flag.
        assertTrue(OboGlobals.fastPlaying && OboGlobals.mono50 && OboGlobals.dspEnable && OboGlobals.searchDirs);
    }

    @Test
    public void repeatMenuSetsTheMode() throws Exception
    {
        // Layout 3 is the one that shows the repeat button.
        launchWithTracks("control_layout", "3");
        click(R.id.btn_repeat);
        assertEquals(Arrays.asList("Repeat off", "Repeat list", "Repeat track", "Stop after track"), menuItems());
        chooseMenu("Repeat track");
        assertEquals(2, OboGlobals.repeatMode);
        click(R.id.btn_repeat);
        chooseMenu("Stop after");
        // The entries match modes 0 to 3 in menu order.
        assertEquals(3, OboGlobals.repeatMode);
    }

    @Test
    public void homeReturnsToThePlayFolderAndRecentFoldersOpenOne() throws Exception
    {
        launchWithTracks("multi_resume", true);
        File other = new File(music, "sub");
        track(other, "s.mp3", tone(RATE, 1), 1);
        tap("sub");
        tap("s.mp3");
        // Stops s.mp3 before going back, so b.mp3 becomes the play and the track of the music
        // folder; tapping sub only browses.
        click(R.id.btn_resume);
        OboNavigation.navBack();
        tap("b.mp3");
        tap("sub");
        assertEquals("b.mp3", playingName());
        click(R.id.btn_home);
        assertEquals(music.getAbsolutePath() + "/", OboGlobals.cd.toString());
        // Home returns to the play folder with the playing track's row as the track position.
        assertEquals(row("b.mp3"), OboGlobals.listTrackPosition);

        click(R.id.btn_resume);
        longClick(R.id.btn_home);
        // The recent folders are named by their last path part.
        assertEquals(Arrays.asList("music", "sub"), menuItems());
        chooseMenu("sub");
        assertEquals(other.getAbsolutePath() + "/", OboGlobals.cd.toString());
        // The row comes from the history entry of the last play in that folder.
        assertEquals("the track of the folder's last play", row("s.mp3"), OboGlobals.listTrackPositionHistory);
    }

    @Test
    public void playlistButtonSwitchesListsLongPressShowsBookmarks() throws Exception
    {
        launchWithTracks();
        longPress("b.mp3");
        chooseMenu("Add to playlist");
        assertEquals("1 added to playlist", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_playlist);
        assertTrue(OboGlobals.inPlaylist);
        // The playlist view is list type 3; a long click on the same button opens list type 2.
        assertEquals(3, OboGlobals.listType);
        assertEquals(Arrays.asList("b.mp3"), rows());
        tap("b.mp3");
        assertEquals(b.getAbsolutePath(), OboGlobals.fileName.toString());
        click(R.id.btn_playlist);
        assertFalse(OboGlobals.inPlaylist);
        assertEquals(Arrays.asList("sub", "a.mp3", "b.mp3", "c.mp3"), rows());
        longClick(R.id.btn_playlist);
        assertEquals(2, OboGlobals.listType);
    }

    @Test
    public void playingFromThePlaylistKeepsItShownOverAFolderWithThePlayFolderRow() throws Exception
    {
        launchWithTracks();
        track(new File(music, "sub"), "s2.mp3", tone(RATE, 1), 1);
        // addToPlaylist takes a row index in the current list.
        OboLists.addToPlaylist(activity, row("b.mp3"));
        OboLists.addToPlaylist(activity, row("c.mp3"));
        tap("sub");
        OboLists.addToPlaylist(activity, row("s2.mp3"));
        OboNavigation.navBack();
        click(R.id.btn_playlist);
        tap("s2.mp3");
        click(R.id.btn_playlist);
        OboNavigation.navBack();
        // Leaving the playlist and going one step back shows the music row marked as the play
        // folder.
        assertEquals("[ > ]", OboGlobals.arrListShow.get(row("music")).get("sub2"));
        click(R.id.btn_playlist);
        tap("b.mp3");
        assertEquals("b.mp3", playingName());
        // Playing from the playlist keeps it on screen, in the order the tracks were added.
        assertEquals(Arrays.asList("b.mp3", "c.mp3", "s2.mp3"), rows());
        longPress("c.mp3");
        chooseMenu("Play");
        assertEquals("c.mp3", playingName());
        click(R.id.btn_playlist);
        click(R.id.btn_playlist);
        // Switching the playlist off and on again shows the same list.
        assertEquals(Arrays.asList("b.mp3", "c.mp3", "s2.mp3"), rows());
    }

    @Test
    public void optionsMenuFromThePictureAndTheActionBar() throws Exception
    {
        launchWithTracks();
        activity.findViewById(R.id.ab_image).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup has six entries; index 0 starts the settings for a result, 1 opens list type
        // 2, 2 the timer and 3 the about dialog.
        assertEquals(6, popup.getMenu().size());
        MenuItem about = popup.getMenu().getItem(3);
        assertEquals("About", about.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(about);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("1by1 Directory Player"));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals(OboSettings.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals(2, OboGlobals.listType);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals("Timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Action bar items 6 and 7 open the help dialog and quit.
        assertTrue(shadowOf(activity).clickMenuItem(6));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Folders"));
        assertTrue(shadowOf(activity).clickMenuItem(7));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackMenuEntriesAndTheirActions() throws Exception
    {
        launchWithTracks();
        longPress("c.mp3");
        // The track menu lists these ten entries in this order.
        assertEquals(Arrays.asList("Play", "Top", "Skip / move", "Add to playlist", "Bookmark track", "Select", "Open", "Send", "Info",
            "Delete file"), menuItems());
        chooseMenu("Top");
        // Top moves c to the first track row.
        assertEquals(Arrays.asList("sub", "c.mp3", "a.mp3", "b.mp3"), rows());

        longPress("a.mp3");
        chooseMenu("Play");
        assertEquals("a.mp3", playingName());
        longPress("b.mp3");
        chooseMenu("Skip / move");
        // Skip removes b from the list only; the file is still there and is deleted later in the
        // test.
        assertEquals(Arrays.asList("sub", "c.mp3", "a.mp3"), rows());
        longPress("c.mp3");
        chooseMenu("Insert skipped");
        // Insert skipped puts b back before the pressed row.
        assertEquals(Arrays.asList("sub", "b.mp3", "c.mp3", "a.mp3"), rows());
        longPress("c.mp3");
        chooseMenu("Next");
        assertEquals("after the playing track", Arrays.asList("sub", "b.mp3", "a.mp3", "c.mp3"), rows());

        longPress("b.mp3");
        chooseMenu("Send");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser and is read back from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        longPress("b.mp3");
        chooseMenu("Open");
        assertEquals(b.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getData().getPath());

        longPress("b.mp3");
        chooseMenu("Delete file");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertEquals(Arrays.asList("sub", "a.mp3", "c.mp3"), rows());
        // After b is deleted, the track position follows a to its new row.
        assertEquals(row("a.mp3"), OboGlobals.listTrackPosition);
        longPress("a.mp3");
        chooseMenu("Delete file");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse("deleting the playing track stops it", OboPlay.playing);
        // Deleting the playing track also clears the file name.
        assertEquals("", OboGlobals.fileName.toString());
    }

    @Test
    public void playlistMenuExportsAndClearsTheList() throws Exception
    {
        // One stored playlist entry, a stream URL, is there before the two tracks are added, and
        // the export writes it first.
        launchWithTracks("playlist_size", "1", "playlist0", "http://radio.example/radio.pls");
        OboLists.addToPlaylist(activity, row("a.mp3"));
        OboLists.addToPlaylist(activity, row("c.mp3"));
        click(R.id.btn_playlist);
        longPress("c.mp3");
        assertTrue(menuItems().containsAll(Arrays.asList("Export list", "Clear list")));
        // Inside the playlist, the track menu offers export and clear instead of adding.
        assertFalse(menuItems().contains("Add to playlist"));
        chooseMenu("Export list");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("mine");
        // The neutral button writes name.m3u in the folder, one path per line.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("http://radio.example/radio.pls", a.getPath(), c.getPath()), Files.readAllLines(new File(music, "mine.m3u").toPath()));
        longPress("c.mp3");
        chooseMenu("Clear list");
        assertTrue(rows().isEmpty());
    }

    @Test
    public void folderMenuEntriesAndTheirActions() throws Exception
    {
        launchWithTracks();
        File sub = new File(music, "sub");
        track(sub, "Help.mp3", tone(RATE, 1), 1);
        track(sub, "other.mp3", tone(RATE, 1), 1);
        longPress("sub");
        assertEquals(Arrays.asList("Search files", "Explore", "Export list", "Export / import settings", "Add to playlist",
            "Bookmark folder"), menuItems());
        chooseMenu("Explore");
        Intent explore = shadowOf(activity).getNextStartedActivity();
        assertEquals("file://" + sub.getAbsolutePath(), explore.getDataString());

        longPress("sub");
        chooseMenu("Add to playlist");
        // Adding a folder adds its two tracks and leaves cd where it was.
        assertEquals("2 added to playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(music.getAbsolutePath() + "/", OboGlobals.cd.toString());
        longPress("sub");
        chooseMenu("Export list");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("all");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        byte[] m3u8 = Files.readAllBytes(new File(sub, "all.m3u8").toPath());
        // The folder export's positive button writes a UTF-8 .m3u8 with a BOM and a newline after
        // each path.
        assertEquals("\ufeff" + sub.getPath() + "/Help.mp3\n" + sub.getPath() + "/other.mp3\n", new String(m3u8, "UTF-8"));

        longPress("sub");
        chooseMenu("Bookmark folder");
        // The bookmark is stored in slot 0 in this exact form, with the path given without a
        // trailing slash.
        assertEquals("0;-1;" + music.getAbsolutePath() + "/sub", OboGlobals.bookmark[0].toString());

        longPress("sub");
        chooseMenu("Search files");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("hElP");
        // The neutral button runs the search, and the results are shown as a playlist.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(OboGlobals.inPlaylist);
        assertEquals("typed text matches regardless of case", Arrays.asList("Help.mp3"), rows());
    }

    @Test
    public void bookmarksOpenAFolderPlayATrackAtItsPositionAndAreDeleted() throws Exception
    {
        launchWithTracks();
        tap("b.mp3");
        // Seven idle seconds of playback set the position that the bookmark stores.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        longPress("b.mp3");
        chooseMenu("Bookmark with position");
        longPress("c.mp3");
        chooseMenu("Bookmark track");
        longPress("sub");
        chooseMenu("Bookmark folder");
        click(R.id.btn_resume);

        longClick(R.id.btn_playlist);
        // The bookmark list shows folders first, then tracks.
        assertEquals("folders first", Arrays.asList("sub", "b.mp3", "c.mp3"), rows());
        tap("b.mp3");
        assertTrue(OboPlay.playing);
        // Opening the bookmark resumes within 300 ms of the stored 7000 ms.
        assertEquals(7000, OboPlay.mPlayer.getCurrentPosition(), 300);
        assertEquals(music.getAbsolutePath() + "/", OboGlobals.cd.toString());

        longClick(R.id.btn_playlist);
        tap("sub");
        assertEquals(music.getAbsolutePath() + "/sub/", OboGlobals.cd.toString());

        click(R.id.btn_resume);
        longClick(R.id.btn_playlist);
        longPress("c.mp3");
        chooseMenu("Delete bookmark");
        assertEquals(Arrays.asList("sub", "b.mp3"), rows());
        // The title count follows the deletions.
        assertEquals("2 items", ((TextView) activity.findViewById(R.id.ab_title)).getText().toString());
        longPress("sub");
        chooseMenu("Delete all");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());
        assertEquals("0 items", ((TextView) activity.findViewById(R.id.ab_title)).getText().toString());
        // Delete all empties every bookmark slot.
        for (StringBuffer bm : OboGlobals.bookmark) assertEquals(0, bm.length());
    }

    @Test
    public void multiSelectSkipsMovesAndAddsTheSelection() throws Exception
    {
        launchWithTracks();
        track("d.mp3", 60, 400);
        // Reloads the list so d.mp3 appears.
        OboLists.fillList(OboGlobals.cd.toString());
        tap("a.mp3");
        longPress("c.mp3");
        chooseMenu("Select");
        // In selection mode a tap toggles a track instead of playing it; the folder is neither
        // selected nor opened.
        assertEquals(str(R.string.sel_msg), ShadowToast.getTextOfLatestToast());
        tap("d.mp3");
        tap("sub");
        // Over the rows sub, a, b, c and d, only c, selected by the menu, and d, selected by the
        // tap, are set.
        assertEquals(Arrays.asList(false, false, false, true, true), OboGlobals.arrListSelection);
        longPress("d.mp3");
        assertEquals(Arrays.asList("Next", "Skip", "Add to playlist", "Select all", "Cancel selection"), menuItems());
        chooseMenu("Next");
        // Next moves the selection after the playing a, keeps its order and ends selection mode.
        assertEquals(Arrays.asList("sub", "a.mp3", "c.mp3", "d.mp3", "b.mp3"), rows());
        assertTrue(OboGlobals.arrListSelection.isEmpty());

        longPress("b.mp3");
        chooseMenu("Select");
        longPress("b.mp3");
        chooseMenu("Select all");
        longPress("b.mp3");
        chooseMenu("Add to playlist");
        // Select all covers the four tracks but not the folder.
        assertEquals("4 added to playlist", ShadowToast.getTextOfLatestToast());

        longPress("b.mp3");
        chooseMenu("Select");
        tap("d.mp3");
        longPress("b.mp3");
        chooseMenu("Skip");
        // b, selected by the menu, and the tapped d are both skipped.
        assertEquals(Arrays.asList("sub", "a.mp3", "c.mp3"), rows());

        longPress("c.mp3");
        chooseMenu("Select");
        longPress("c.mp3");
        chooseMenu("Cancel selection");
        assertTrue(OboGlobals.arrListSelection.isEmpty());
    }
}
