package com.obtedex.onebyone;

import java.util.HashMap;

/**
 * Navigation helper functions.  Relies heavily on OboGlobals.
 */
public class OboNavigation {

    /**
     * Positions the cursor on the item that is either currently being played or
     * was previously played.  Returns true if the item was found.
     * parms: none
     * rets: boolean - found flag
     * LOGIC:
     *   listTrackPosition may be -1; in that case fall back to listTrackPositionHistory.
     *   If neither is set, scroll to the top of the list.
     */
    static public boolean ensureVisible() {
        boolean found = false;
        // The live track position wins; the history position is only a fallback.
        int pos = OboGlobals.listTrackPosition;
        if (pos < 0)
            pos = OboGlobals.listTrackPositionHistory;
        if (pos < 0)
            OboGlobals.listView.setSelection(0);
        else {
            // For example, a 900-pixel list places the item 300 pixels below the top.
            int offset = OboGlobals.listView.getHeight() / 3; // show it 1/3 of the way down the screen
            OboGlobals.listView.setSelectionFromTop(pos, offset);
            found = true;
        }
        return found;
    }    // ensureVisible()

    /**
     * Adds the current fileName + the input position to the top of the history list.
     * parms: int resumePos - position to resume from
     * LOGIC:
     *   Search the history for an entry with the same directory as fileName.
     *   If found, that entry is dropped and the entries above it shift down one slot.
     *   If not found, all items shift down (the last one falls off).
     *   Put the new item at the top.
     */
    static public void historyAdd (int resumePos) {
        if (OboGlobals.multiResume == false)
            return;
        if (OboGlobals.fileName.toString().contains("://"))  // don't park if the "file" is a url
            return;
        int lastSlash = OboGlobals.fileName.lastIndexOf("/");
        // Skips names with no slash, or with a slash only at index 0, since there is no directory
        // to key on.
        if (lastSlash < 1)
            return;

        // Search for a history item with a matching path.  Stop at the end of valid data,
        // at an invalid item, or at a matching item.
        int i;
        for (i=0; i < OboGlobals.MAX_HISTORY; i++) {
            if (OboGlobals.history[i].length() == 0)    // end of valid data
                break;
            int semi = OboGlobals.history[i].indexOf(";");
            if (semi < 0)
                break;  // invalid data
            int lastSl = OboGlobals.history[i].lastIndexOf("/");  // detect the last "/"
            if (lastSl < 0)
                break;
            // History entries look like "4500;/music/a/b.mp3". Both sides drop the trailing slash
            // here, so this compares "/music/a" with the directory of fileName. One entry is kept
            // per directory.
            if (OboGlobals.history[i].substring(semi+1, lastSl).equals (OboGlobals.fileName.substring(0, lastSlash)))
                break;
        }

        // Shift everything above the stop slot down by one; the new element goes in at [0].
        if (i >= OboGlobals.MAX_HISTORY)
            i = OboGlobals.MAX_HISTORY - 1;
        // Copy from the bottom up so each slot is read before it is overwritten. The matching slot
        // i is overwritten by the entry above it, which drops the old entry for this directory.
        // With no match, i is 9 and the oldest entry falls off.
        for (int k = i; k > 0; k--) {
            OboGlobals.history[k].setLength(0);
            OboGlobals.history[k].append(OboGlobals.history[k-1]);
        }
        OboGlobals.history[0].setLength(0);
        OboGlobals.history[0].append(String.format("%d;", resumePos) + OboGlobals.fileName);
        return;
    }    // historyAdd()

    /**
     * Looks in the history array to find the best match to the current cd.
     * Returns the corresponding track position in the list array, or -1 if nothing was found
     * parms: none
     * rets: int - track position found in the list (-1=not found)
     * LOGIC:
     *   Only search for matches on list type 0, and only when there is no current track position.
     *   Search the history for a matching path.  Get everything past the end of the path and search
     *   for that string in the arrListShow.
     */
    static public int historyTrackPosition() {
        if (OboGlobals.multiResume == false)
            return -1;
        if (OboGlobals.listType != OboGlobals.LIST_TYPE_FILE)               // only match on list type 0
            return -1;
        if (OboGlobals.listTrackPosition >= 0)      // if we already have a current pos, we don't need a history pos
            return -1;
        int i;
        for (i=0; i < OboGlobals.MAX_HISTORY; i++) {
            // An empty slot ends the search, since historyAdd keeps entries packed from slot 0.
            if (OboGlobals.history[i].length() == 0)
                return -1;
            int semi = OboGlobals.history[i].indexOf(";");
            if (semi < 0)
                return -1;
            int lastSl = OboGlobals.history[i].lastIndexOf("/");  // detect the last "/"
            if (lastSl < 0)
                return -1;
            // Unlike historyAdd, this keeps the trailing slash: "4500;/music/a/b.mp3" matches cd
            // "/music/a/". cd must end in '/' to match.
            if (OboGlobals.history[i].substring(semi + 1, lastSl + 1).equals(OboGlobals.cd.toString()))
                break;      // found a match
        }

        if (i == OboGlobals.MAX_HISTORY)
            return -1;

        // found an index into the list matching this cd.  Save the resume pos stored in the history.
        int semi = OboGlobals.history[i].indexOf(";");
        // resumePosHistory is set here even if the file is not found in the list below. A
        // non-numeric prefix makes parseInt throw NumberFormatException.
        OboGlobals.resumePosHistory = Integer.parseInt(OboGlobals.history[i].substring(0, semi));

        // search the local list for the matching string of the rest of the file name
        int count = OboGlobals.arrListShow.size();
        if (count <= 0)
            return -1;
        int lastSl = OboGlobals.history[i].lastIndexOf("/");  // detect the last "/"
        if (lastSl < 0)
            return -1;
        String fname = OboGlobals.history[i].substring(lastSl+1);
        // Folders occupy indices 0 to listNumFolders-1, so only files are compared.
        for (int k = OboGlobals.listNumFolders; k < count; k++) {
            if (OboGlobals.arrListShow.get(k).get("item").equals(fname))
                return k;
        }
        return -1;
    }    // historyTrackPosition()

    /**
     * Cancels any item selection mode or backs out the directory one level, depending on mode.
     * parms: none
     * rets: boolean - false if cd cannot be backed out any further
     * LOGIC:
     *   If any items are selected, clear the selection and stop.
     *   If we are playing, set the title countdown.
     *   If we are in a playlist, switch back to the real list.
     *   If we are in a list of type 2, restore the saved file list.
     *   Otherwise, strip the last level from the cd and reload the list.
     */
    static public boolean navBack() {
        boolean rc = true;

        // A pending selection takes priority; clearing it is the whole back action.
        if (OboGlobals.arrListSelection.size() > 0) {   // if any file is selected, clear them
            OboGlobals.arrListSelection.clear();
            OboGlobals.adapterList.notifyDataSetChanged();
        }
        else {
            if (OboPlay.playing)
                OboGlobals.titleCountdown = 3;

            if (OboGlobals.inPlaylist) {         // if in a playlist, switch back to normal list
                OboLists.switchPlaylist(false);
                OboGlobals.adapterList.notifyDataSetChanged();

                // listTrackPosition must be set first: historyTrackPosition returns -1 whenever
                // listTrackPosition >= 0.
                OboGlobals.listTrackPosition = searchFileNameIndex();
                OboGlobals.listTrackPositionHistory = historyTrackPosition();
                OboNavigation.ensureVisible();
            }
            else
            if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS) {     // if in list type 2, go back to the saved file list
                OboGlobals.listNumFolders = OboGlobals.saveListNumFolders;
                OboGlobals.listType = OboGlobals.saveListType;
                OboGlobals.arrListShow.clear();
                OboGlobals.arrListShow.addAll(OboGlobals.arrListFile);
                OboGlobals.adapterList.notifyDataSetChanged();
                OboActivity.setDisplay(0, true);
                // Same order as above: the live position first, then the history fallback only if
                // there is none.
                OboGlobals.listTrackPosition = searchFileNameIndex();
                OboGlobals.listTrackPositionHistory = historyTrackPosition();
                OboNavigation.ensureVisible();
            }

            else {
                // reduce the length of cd by a token and reload the list
                int len = OboGlobals.cd.length();
                // Too short to strip another level, so false is returned and the caller sees the
                // top.
                if (len < 3) {  // need at least 3 characters
                    rc = false;
                }
                else
                {
                    // if cd ends in '/' and is a disk-based path, trim it
                    if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) {
                        // Without this trim, lastIndexOf would find the trailing slash. For
                        // example, "/music/a/" becomes "/music/a", lastSlash is 6,
                        // prevFolderOnBack is "a", and cd becomes "/music/".
                        if (OboGlobals.cd.charAt(len-1) == '/')
                            OboGlobals.cd.delete(len-1, len);
                    }
                    int lastSlash = OboGlobals.cd.lastIndexOf ("/");
                    if (lastSlash < 0)
                        rc = false;
                    else {
                        // save the dir that is about to get removed
                        OboGlobals.prevFolderOnBack = OboGlobals.cd.substring(lastSlash + 1);
                        // prevFolderOnBack is read before this cut, which keeps the trailing slash
                        // on the new cd.
                        OboGlobals.cd.setLength(lastSlash + 1);   // cut cd after the last slash

                        OboLists.fillList(OboGlobals.cd.toString());    // re-populate the file array
                        // If neither a live nor a history position is found, fall back to a
                        // special folder entry.
                        if (!ensureVisible()) {
                                // Show a special folder entry if nothing found already.
                            int spec = searchSpecFolderIndex();
                            if (spec >= 0)
                                OboGlobals.listView.setSelectionFromTop(spec, OboGlobals.listView.getHeight() / 3);
                        }

                        OboActivity.setDisplay(0, true);
                    }
                }
            }
        }
        return rc;
    }    // navBack()

    /**
     * Moves to the next or previous track position, and plays that track.
     * parms: boolean auto - true=automatic advance (honours the repeat mode)
     *        boolean prev - true=back up to the previous track (used when auto is false)
     * retn: boolean - result of starting playback, false if nothing was played
     * LOGIC:
     *   Do nothing for list type 2 or if there is no list view yet.
     *   If there is no current track and we are not backing up, start at the first visible file.
     *   On an automatic advance, repeat the current song (repeat mode 2), wrap around (repeat mode 1)
     *     or move on to the next track directory when past the end.
     *   Otherwise stop playback and step one track back or forward; past the end, move on to the
     *     next track directory.
     *   Play the item at the new position.
     */
    static public boolean nextTrack (boolean auto, boolean prev) {
        boolean rc = false;
        if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS)
            return rc;   // no track stepping in list type 2
        if (OboGlobals.listView == null)
           return rc;   // function can be called before first list read

        boolean selectFromTop = false;  // set when a new track directory was loaded; scroll to its first file

        if ((OboGlobals.listTrackPosition < 0) && (prev == false)) {
            // No current track on the list.  Get the current index on the list view.
            OboGlobals.listTrackPosition = OboGlobals.listView.getFirstVisiblePosition();
            // Folders come first in the list; start at the first file instead.
            if (OboGlobals.listTrackPosition < OboGlobals.listNumFolders)   // move to the first file if we are in a directory area
                OboGlobals.listTrackPosition = OboGlobals.listNumFolders;
            // This covers a list with no files at or after this position.
            if (OboGlobals.listTrackPosition >= OboGlobals.listView.getCount()) {
                // the list isn't long enough.  go back to no current track.
                OboGlobals.listTrackPosition = -1;
                if ((!auto) && (OboGlobals.searchDirs)) {
                    if (searchTrackDir())
                        OboGlobals.adapterList.notifyDataSetChanged();
                }
                return rc;
            }
            // Records the file still held in fileName with resume position 0, before playback
            // stops and a new file is chosen.
            OboNavigation.historyAdd(0);
            OboPlay.playStop (false, false, false);
        }
        else
        if (auto) {
            // Replays the same file and leaves listTrackPosition unchanged.
            if (OboGlobals.repeatMode == 2)
                return (OboPlay.playInit(OboGlobals.fileName.toString(), 0, ""));    // simple repeat of current song

            if (OboGlobals.listTrackPosition + 1 >= OboGlobals.listView.getCount()) {
                if (OboGlobals.repeatMode == 1)
                    OboGlobals.listTrackPosition = OboGlobals.listNumFolders;   // wrap around
                else {
                    // searchTrackDir runs only when searchDirs is set. On success it has already
                    // set listTrackPosition to the first file of the new directory.
                    if (!OboGlobals.searchDirs || !searchTrackDir())
                        return rc;      // off the end of the selected folder; just stop
                    selectFromTop = true;
                }
            }
            else
                OboGlobals.listTrackPosition++;
        }
        else {
            // manual track change.  Stop what we are doing and move 1.
            OboPlay.playStop (false, false, false);
            if (prev) {
                // Indices below listNumFolders are folders, so backing up stops at the first file.
                if (OboGlobals.listTrackPosition <= OboGlobals.listNumFolders)
                    return rc;  // already at top; can't fall off the end
                else
                    OboGlobals.listTrackPosition--;
            }
            else
            if ((OboGlobals.listTrackPosition >= 0)
                    && (OboGlobals.listTrackPosition + 1 < OboGlobals.listView.getCount()))
                OboGlobals.listTrackPosition++;
            else {
                if (!OboGlobals.searchDirs || !searchTrackDir())
                    return rc;      // off the end of the selected folder; just stop
                selectFromTop = true;
            }
        }

        // Get the item from the array and play it
        HashMap<String, Object> rec;
        // listTrackPosition can be out of range for arrListShow; any failure here means nothing is
        // played and false is returned.
        try {rec = OboGlobals.arrListShow.get(OboGlobals.listTrackPosition);}  // should be current entry but list could be out of sync
        catch(Exception e) {
            return rc;
        }
        String fileFrag = (String) rec.get("item");
        String fileRoot = (String) rec.get("sub1");
        rc = OboLists.playFileNameFromList (fileFrag, fileRoot, OboGlobals.listTrackPosition, 0);
        // Scrolls the newly loaded directory so its first file sits 20 pixels from the top.
        if (selectFromTop)
            OboGlobals.listView.setSelectionFromTop(OboGlobals.listNumFolders, 20);
        return rc;
    }  // nextTrack()

    /**
     * Search the array for the current fileName.  Return the index found.
     * parms: none
     * retn: int - index into list, or -1 if item name is not on the list
     * LOGIC:
     *   For list type 0, compare fileName to cd + the list item.  Otherwise compare fileName
     *   to the item's sub1 (plus the item name, unless sub1 is a url).
     */
    static public int searchFileNameIndex() {
        boolean cdMatch = false;
        int count = OboGlobals.arrListShow.size();
        if (count <= 0)
            return -1;    // empty list
        if (OboGlobals.fileName.length() == 0)
            return -1;
        // For list type 0, the full path is cd (ending in '/') plus the item, e.g. "/music/a/" +
        // "b.mp3".
        if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) {    // can do fast comparison if we are in
            cdMatch = true;                // current directory
        }
        for (int i=OboGlobals.listNumFolders; i < count; i++) {
            HashMap<String, Object> rec = OboGlobals.arrListShow.get(i);
            String fr = null;
            if (cdMatch)
                fr = OboGlobals.cd.toString() + rec.get("item");
            else {
                fr = (String) rec.get("sub1");
                // A url in sub1 is already complete, so the item name is not appended.
                if (!fr.contains("://"))
                    fr = fr + rec.get("item");
            }
            if (fr.equals(OboGlobals.fileName.toString()))
                return i;
        }
        return -1;
    }   // searchFileNameIndex()

    /**
     * Search for the next directory after the current cd.  If found,
     * sets the cd to the new value and updates the list.  Returns true if found.
     * parms: none
     * retn: boolean - true=found a dir, false=did not find a dir
     * LOGIC:
     *   Only works on list type 0.
     *   1. If the current list has a folder (not a .m3 playlist), go down into the first one.
     *   2. Otherwise go up one level, find the folder we came from and go into the next folder
     *      after it (skipping .m3 playlists).
     *   3. Repeat step 2 (up to 20 times) while cd still has more than 2 slashes.
     *   4. If nothing, return false.
     */
    static public boolean searchNextDir() {
        boolean rc = false;
        if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) { // handles only on the real list

            // See if going to the next sublevel is correct.
            for (int i=0; i < OboGlobals.listNumFolders; i++) {
                HashMap<String, Object> rec = OboGlobals.arrListShow.get(i);
                String nextDir = (String) rec.get("item");
                // Entries whose name contains ".m3" are skipped when choosing a folder to enter.
                if (nextDir.contains(".m3"))
                    continue;
                // cd keeps its trailing slash after appending the folder.
                OboGlobals.cd.append(nextDir + "/");
                OboLists.fillList(OboGlobals.cd.toString());
                return true;
            }  // sublevel dir search

            // Sublevel is incorrect, so try up one level, and so on.
            StringBuffer curDir = new StringBuffer();
            curDir.ensureCapacity(200);
            for (int i = 0; i < 20; i++) {
                // Drop the trailing slash and one more character so lastIndexOf finds the parent
                // separator. For example, cd "/music/a/b/" gives temp "/music/a/", lastSlash 8,
                // curDir "b", and cd becomes "/music/a/". cd must hold at least 2 characters.
                String temp = OboGlobals.cd.substring(0, OboGlobals.cd.length() - 2);
                int lastSlash = temp.lastIndexOf("/");
                if (lastSlash < 0) {
                    // cd and the list may already have been moved up one or more levels by earlier
                    // passes; they are not restored.
                    return rc;
                }
                curDir.delete(0, curDir.length());
                //noinspection StringBufferReplaceableByString
                curDir.append(OboGlobals.cd.substring(lastSlash + 1, OboGlobals.cd.length() - 1));     // save the current dir
                OboGlobals.cd.delete(lastSlash + 1, OboGlobals.cd.length());    // leaves cd at 1 level higher up
                OboLists.fillList(OboGlobals.cd.toString());

                // sequential search for the dir we came from
                int x;
                for (x = 0; x < OboGlobals.listNumFolders; x++) {
                    HashMap<String, Object> rec = OboGlobals.arrListShow.get(x);
                    String name = (String) rec.get("item");
                    if (name.equals(curDir.toString())) {
                        break;
                    }   // found current dir; look for the next one
                }

                // True only when the folder we came from was found and is not the last folder. If
                // it was not found, x equals listNumFolders and this fails.
                if (x < OboGlobals.listNumFolders - 1) {
                    // found the current dir but there is another dir after it in the array.
                    x = x + 1;
                    for (;x < OboGlobals.listNumFolders; x++) {
                        HashMap<String, Object> rec = OboGlobals.arrListShow.get(x);
                        String nextDir = (String) rec.get("item");
                        if (nextDir.contains(".m3"))
                            continue;
                        OboGlobals.cd.append(nextDir + "/");
                        OboLists.fillList(OboGlobals.cd.toString());
                        return true;
                    }
                }

                // Stop going higher once cd has 2 or fewer slashes.
                int slashCount;
                // Count slashes in cd. "/music/a/" has 3, so keep climbing; "/music/" has 2, so
                // stop.
                for(x=0, slashCount=0; x < OboGlobals.cd.length(); x++) {
                    if (OboGlobals.cd.charAt(x)=='/')
                        slashCount++;
                }
                if(slashCount > 2)
                    continue;

                break;
            } // for i (up to 20 times) loop
        } // if listtype 0 (disk dir)
        return rc;
    }  // searchNextDir()

    /**
     * Locates the index in the list of a special folder entry ("[ .. ]" first, then "[ > ]").
     * Returns that index, or -1 if none.
     * parms: none
     * rets: int - index to list item that qualifies, or -1 if no item qualifies
     */
    static public int searchSpecFolderIndex() {
        int size = OboGlobals.arrListShow.size();
        if (size <= 0)
            return -1;

        // Check for the "[ .. ]" entry.
        for (int i=0; i < size; i++) {
            HashMap<String, Object> rec = OboGlobals.arrListShow.get(i);
            // Every record must carry a non-null "sub2"; otherwise this throws. "[ .. ]" wins over
            // "[ > ]" wherever each appears.
            if (rec.get("sub2").equals(OboGlobals.dirMarkLast))
                return i;
        }

        // Check for the "[ > ]" entry.
        for (int i=0; i < size; i++) {
            HashMap<String, Object> rec = OboGlobals.arrListShow.get(i);
            if (rec.get("sub2").equals(OboGlobals.dirMarkPlay))
                return i;
        }
        return -1;
    }    // searchSpecFolderIndex()

    /**
     * Searches for the next track directory and returns true if it was found.
     * In that case, the listTrackPosition is set to the first file of that directory list.
     * parms: none
     * retn: boolean - true iff a next dir is found
     * LOGIC:
     *   Only works on list type 0.
     *   Loop up to 100 times, because we don't know how many directories we may have to search.
     *   Repeat searching for a new next directory until we find one that contains files.
     *   If no further directory is found, clear the track position and scroll to the top.
     */
    static public boolean searchTrackDir() {
        if (OboGlobals.listType != OboGlobals.LIST_TYPE_FILE)
            return false;
        // Each searchNextDir call moves cd onward, so the loop skips directories that hold only
        // folders. The cap of 100 bounds the walk.
        for (int i = 0; i < 100; i++) {
            if (!searchNextDir()) {
                OboGlobals.listTrackPosition = -1;
                OboGlobals.adapterList.notifyDataSetChanged();
                OboGlobals.listView.setSelection(0);    // set to the top folder area
                OboActivity.setDisplay(0, true);
                return false;
            }
            else {
                // if the new list contains at least one file, set current track position to the first file
                if (OboGlobals.arrListShow.size() > OboGlobals.listNumFolders) {
                    OboGlobals.listTrackPosition = OboGlobals.listNumFolders;   // first file after folders
                    OboActivity.setDisplay(0, true);
                    return true;
                }
            }
        }
        return false;
    }    // searchTrackDir()

}
