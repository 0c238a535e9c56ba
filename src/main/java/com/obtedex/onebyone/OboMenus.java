/*
 * Turns taps and long presses on the main list into actions, builds every context menu of the list
 * screen and carries out the chosen entry. A tap goes to listItemSelectAction, which plays a
 * track, changes folder, runs a track action or opens the context menu. showContextMenu fills that
 * menu by reading OboGlobals.contextMenuType and resetting it to the list type. The picked entry
 * then goes to contextItemSelected, menuSortItemSelected or menuRecentItemSelected by its ID. All
 * list, selection, path, bookmark and history state is shared through static OboGlobals fields, so
 * each change to the shown list is followed by a notifyDataSetChanged call on the adapter.
 */
package com.obtedex.onebyone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

/**
 * Holds only static members; the menu ID constants connect the entries added in showContextMenu
 * and showSortMenu with the switch cases that handle them.
 */
public class OboMenus {

	/**
	 * Context saved by contextItemSelected so that the dialog listeners it creates, which run
	 * later, can still build dialogs, read strings and start activities.
	 */
	private static Context mainContext;	

	// Menu IDs
	private static final int ID_SKIP           = 1;
	/**
	 * List context menu IDs; each one added in showContextMenu has a case in contextItemSelected,
	 * and any ID missing there makes that method return false.
	 */
	private static final int ID_NEXT           = 2;
	private static final int ID_INSERT         = 3;
	private static final int ID_BOOKMARK       = 4;
	private static final int ID_INFO           = 5;
	private static final int ID_DELETE         = 6;
	private static final int ID_PLAY           = 7;
	private static final int ID_PLAYLIST       = 8;
	private static final int ID_MULTISEL       = 9;
	private static final int ID_ALLSEL         = 10;
	private static final int ID_ALLUNSEL       = 11;
	private static final int ID_CLEARLIST      = 12;
	private static final int ID_EXPORTLIST     = 13;
	private static final int ID_SHARE          = 14;
	private static final int ID_BOOKMARKL      = 15;
	private static final int ID_EXPORTLISTHERE = 16;
	private static final int ID_SEARCH         = 17;
	private static final int ID_EXPLORE        = 18;
	private static final int ID_VIEW           = 19;
	private static final int ID_EXPORTSETTINGS = 20;
	private static final int ID_BMDELETE       = 23;
	private static final int ID_BMDELALL       = 24;
	// sort menu
	private static final int ID_SORTNAM        = 31;
	/**
	 * Sort IDs handled by menuSortItemSelected; each toggles between a pair of sortMethod values
	 * (name 0/1, date 2/3, month 4/5), and shuffle sets method 6.
	 */
	private static final int ID_SORTDAT        = 32;
	private static final int ID_SORTMON        = 33;
	private static final int ID_SHUFFLE        = 37;
	// context menu for repeat modes
	private static final int ID_RPTOFF         = 41;
	/**
	 * The repeat IDs are consecutive on purpose: menuSortItemSelected turns them into repeatMode 0
	 * to 3 by subtracting ID_RPTOFF.
	 */
	private static final int ID_RPTLIST        = 42;
	private static final int ID_RPTTRCK        = 43;
	private static final int ID_RPTSTOP        = 44;
	// option toggles of the sort menu
	private static final int ID_DSP            = 51;
	/**
	 * Checkable toggles shown by showSortMenu; each flips one OboGlobals flag in
	 * menuSortItemSelected.
	 */
	private static final int ID_DIRSEARCH      = 52;
	private static final int ID_RPTCYCLE       = 53;
	private static final int ID_MONO           = 54;
	private static final int ID_FASTPLAY       = 55;
	// Start for recent folders menu
	public  static final int ID_HISTORY_START  = 100;

	/**
	 * Track action codes read from OboGlobals.selectAction and longpressAction; a value of zero or
	 * below plays the track, TRACK_ACTION_MENU opens the context menu, and other positive values
	 * go to trackSelectAction.
	 */
	private static final int TRACK_ACTION_NEXT     = 1;
	private static final int TRACK_ACTION_SKIP     = 2;
	private static final int TRACK_ACTION_INFO     = 3;
	private static final int TRACK_ACTION_MENU     = 5;
	private static final int TRACK_ACTION_ADDPL    = 6;
	private static final int TRACK_ACTION_MULTISEL = 7;

	/**
	 * Value for OboGlobals.contextMenuType telling showContextMenu which menu to build; it is
	 * reset to MENU_TYPE_LIST after each non-list menu is built.
	 */
	public  static final int MENU_TYPE_LIST        = 0; // normal list context menu
	public  static final int MENU_TYPE_SORT        = 1; // options menu
	public  static final int MENU_TYPE_REPEAT      = 2; // repeat context menu
	public  static final int MENU_TYPE_HISTORY     = 3; // recent folders menu

	/**
	 * ListView processing for tap or longpress.
	 * If actions are enabled short and/or longpress actions can be defined in prefs.
	 * @param position  on screen
	 * @param v         current view
	 * @param longpress true when longPress else normal select
	 */
	public static void listItemSelectAction(int position, View v, boolean longpress) {

		// A non-empty selection list means multi-select mode is on; TRACK_ACTION_MULTISEL fills it
		// with one flag per row, and it is cleared to leave the mode.
		if (OboGlobals.arrListSelection.size() > 0) { // selections were made

			// Rows below listNumFolders are folders, so in selection mode they neither toggle nor
			// open a menu.
			if (position >= OboGlobals.listNumFolders) { // only allow tracks
				if (longpress == true) {
					// Flag tells other code that the coming context menu was opened by this long
					// click; showContextMenu clears it again.
					OboGlobals.openingContextMenu = true;  // recognize long click action
					v.showContextMenu(); // has AdapterView.AdapterContextMenuInfo
				} else {
					// first touched row also can be deselected
					if (OboGlobals.arrListSelection.get(position) == false) {
						OboGlobals.arrListSelection.set(position, true);
					} else {
						OboGlobals.arrListSelection.set(position, false);
					}
					// The adapter must be told, otherwise the changed selection marks stay
					// invisible.
					OboGlobals.adapterList.notifyDataSetChanged();
				}
			}

		} else { // still no selections made
			String item;
			String sub1;
			String sub2;
			boolean playPath = false;
			boolean changePath = false;
			// Stays 0 except for a bookmarked track, where it carries the stored position into
			// playFileNameFromList.
			int resumePos = 0; // passed on to playFileNameFromList()
			HashMap<String, Object> map = OboGlobals.arrListShow.get(position);
			item = (String) map.get("item");
			sub1 = (String) map.get("sub1");
			sub2 = (String) map.get("sub2");
			OboGlobals.openingContextMenu = false;
			// A tap uses the selectAction setting and a long press uses longpressAction, so both
			// can map to different track actions.
			int action = OboGlobals.selectAction;

			if (longpress) {
				action = OboGlobals.longpressAction;
			}

			// Bookmark rows are handled before the folder test: a long press always opens the
			// bookmark menu, a tap opens the bookmarked folder or track.
			if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS) { // bookmarks
				if (longpress) {
					OboGlobals.openingContextMenu = true;
					v.showContextMenu(); // has AdapterView.AdapterContextMenuInfo
					return;
				}

				// Only the first character is read, so the stored sort method must be a single
				// digit; the bookmark format built in contextItemSelected starts with it.
				if (OboGlobals.bookmarkSort){
					// the first character holds the sort method
					OboGlobals.sortMethod = Integer.parseInt(sub2.substring(0, 1));
				}

				// cd is rebuilt from scratch because the bookmark path replaces the current folder
				// rather than extending it.
				OboGlobals.cd.setLength(0);

				// Index 2 follows the one-digit sort method and its ';'; for a folder bookmark the
				// stored position is -1, so that character is '-'.
				if (sub2.charAt(2) == '-') { // negative position: bookmarked folder
					OboGlobals.cd.append(sub1);
					OboGlobals.cd.append(item);
				} else {
					// bookmarked track
					int startPosIndex;
					int endPosIndex;
					// The number between the last two ';' of sub2 is the bookmarked position
					// handed to playFileNameFromList().
					endPosIndex   = sub2.lastIndexOf(';');
					// Example: for sub2 "0;5000;3" the last ';' is at 6 and the previous one at 1,
					// so the substring "5000" becomes resumePos 5000.
					startPosIndex = sub2.lastIndexOf(';', endPosIndex - 1);
					resumePos     = Integer.parseInt(sub2.substring(startPosIndex + 1, endPosIndex));
					OboGlobals.cd.append(sub1);
					playPath = true;
				}

				changePath = true;

			} else if (position < OboGlobals.listNumFolders) {
				// folder
				if (longpress == true) {

					OboGlobals.openingContextMenu = true;
					v.showContextMenu(); // has AdapterView.AdapterContextMenuInfo

				} else {
					// A tapped folder name is appended to the current path; the trailing '/' is
					// added further down before the list is refilled.
					OboGlobals.cd.append(item);
					changePath = true;
				}

			} else if (action == TRACK_ACTION_MENU) {

				OboGlobals.openingContextMenu = true;
				v.showContextMenu(); // has AdapterView.AdapterContextMenuInfo

			} else if (action > 0) { // no menu calling

				// Any other positive action code runs directly without showing a menu.
				trackSelectAction(action, position, map);

			} else { // not selected
				playPath = true;
			}

			if (playPath) {

				// The running track is stopped first so the new file does not start while the old
				// one still plays.
				if (OboPlay.playing == true) {
					OboPlay.playStop(true, false, false);
				}

				OboLists.playFileNameFromList(item, sub1, position, resumePos);

				// still playable path folder? The playlist stays shown.
				if (OboGlobals.playPathFolderPresent && !OboGlobals.inPlaylist) {
					changePath = true; // goto this path after might be played
				}
			}

			if (changePath) {
				// True when cd does not end with '/'; for "/music/rock" the length 11 minus slash
				// index 6 gives 5, so '/' is appended, while "/music/" gives 1 and stays as it is.
				if (OboGlobals.cd.length() - OboGlobals.cd.lastIndexOf("/") > 1) {
					// A path ending in an m3u playlist name is a file, so no '/' may follow it.
					if ((OboGlobals.cd.lastIndexOf(".m3u") < 0) && (OboGlobals.cd.lastIndexOf(".M3U") < 0)) {
						OboGlobals.cd.append("/");
					}
				}
				OboLists.fillList(OboGlobals.cd.toString());
			}
		}
	}

	/**
	 * Action also called from context menu.
	 * @param action   one of the TRACK_ACTION values
	 * @param position list position of the track
	 * @param map      list entry of the track
	 */
	public static void trackSelectAction(int action, int position, HashMap<String, Object> map) {

		// Saved before the list changes so the view can be scrolled back to the same top row
		// afterwards.
		int firstPosition = OboGlobals.listView.getFirstVisiblePosition();
		String item;
		String sub1;

		switch (action) {
		case TRACK_ACTION_NEXT:

			// With a selection active every selected track is moved; otherwise only the touched
			// track at position is moved.
			if (OboGlobals.arrListSelection.size() > 0) {
				// Walks from the end because each remove shifts the later indexes down by one.
				for (int i = OboGlobals.arrListSelection.size() - 1; i >= 0; i--) {
					// move only higher (except actual playing track)
					if ((OboGlobals.listTrackPosition != i) && (OboGlobals.arrListSelection.get(i) == true)) {
						// (track playing is selected -> no NEXT)
						HashMap<String, Object> temp = OboGlobals.arrListShow.get(i);
						OboGlobals.arrListShow.remove(i);
						OboGlobals.arrListSelection.remove(i);
						// The playing track index can change after the removal, so it is searched
						// again before it is used as the insert point.
						OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex(); // search after remove
						if (OboGlobals.listTrackPosition >= 0) {
							// insert behind playing track
							OboGlobals.arrListShow.add(OboGlobals.listTrackPosition + 1, temp);
							OboGlobals.arrListSelection.add(OboGlobals.listTrackPosition + 1, false);
						} else { // at top of list
							// No track is playing, so the moved track goes to the first track
							// slot, just after the folders.
							OboGlobals.arrListShow.add(OboGlobals.listNumFolders, temp);
							OboGlobals.arrListSelection.add(OboGlobals.listNumFolders, false);
						}
						// objects below actual selected might shift
						if (i > OboGlobals.listTrackPosition) {
							// correct position increment
							i++;
						}
					}
				}
				// Clearing the selection list also ends multi-select mode.
				OboGlobals.arrListSelection.clear();

			} else {
				// move in one call only
				if (position != OboGlobals.listTrackPosition) { // not playing
					// delete this item from list
					OboGlobals.arrListShow.remove(position);
					OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
					if (OboGlobals.listTrackPosition >= 0) {
						// insert behind playing track
						OboGlobals.arrListShow.add(OboGlobals.listTrackPosition + 1, map);
					} else { // at top of list
						OboGlobals.arrListShow.add(OboGlobals.listNumFolders, map);
					}
				}
			}

			OboGlobals.adapterList.notifyDataSetChanged();
			// align to current top
			OboGlobals.listView.setSelection(firstPosition);
			break;

		case TRACK_ACTION_SKIP:

			if (OboGlobals.arrListSelection.size() > 0) {
				// do it from greater positions first because remove() renumbers
				for (int i = OboGlobals.arrListSelection.size() - 1; i >= 0; i--) {
					if (OboGlobals.arrListSelection.get(i) == true) {
						// Only the rows are removed; the skipped items of a multi-selection are
						// not kept for later insertion.
						OboGlobals.arrListShow.remove(i);
					}
				}
				OboGlobals.arrListSelection.clear();

			} else { // only for single track
				OboGlobals.arrListShow.remove(position);
				// The single skipped track is kept in the move buffers so ID_INSERT can put it
				// back at another row; the buffers keep only the last one.
				OboGlobals.strBufMoveItem.setLength(0);
				OboGlobals.strBufMoveItem.append(map.get("item"));
				OboGlobals.strBufMoveSub1.setLength(0);
				OboGlobals.strBufMoveSub1.append(map.get("sub1"));
				OboGlobals.strBufMoveSub2.setLength(0);
				OboGlobals.strBufMoveSub2.append(map.get("sub2"));
			}
			// Removing rows shifts indexes, so the playing track position and its history position
			// are found again.
			OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
			OboGlobals.listTrackPositionHistory = OboNavigation.historyTrackPosition();
			OboGlobals.adapterList.notifyDataSetChanged();
			// align to current top
			OboGlobals.listView.setSelection(firstPosition);
			// The display is refreshed only when nothing plays, since a playing track updates it
			// by itself.
			if (OboPlay.playing == false) {
				OboActivity.setDisplay(0, true);
			}
			break;

		case TRACK_ACTION_INFO: {
			// show track information in a dialog
			String info;

			item = (String) map.get("item");
			sub1  = (String) map.get("sub1");
			boolean isUrl = false;
			// A sub1 longer than 10 characters containing "://" is treated as a stream address.
			if ((sub1 .length() > 10) && (sub1.contains("://"))) {
				isUrl = true;
			}
			String filePath = sub1;

			// File lists keep only the name in item, so the full path is the current folder plus
			// that name.
			if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) { // folders
				filePath = OboGlobals.cd + item;

			} else { // check relative or absolute path
				// A relative path, one not starting with '/', is resolved against the folder of
				// cd, which for a playlist is the folder holding the playlist file.
				if ((!isUrl) && (sub1.length() > 3) && (sub1.charAt(0) != '/')) {
					int posSlash = OboGlobals.cd.lastIndexOf("/");
					if (posSlash >= 0) {
						filePath = OboGlobals.cd.substring(0, posSlash + 1) + sub1;
					}
				}

				else {
					filePath = sub1; // may be the stream URL
				}
			}

			// Filled by formatInfo with what it could read; its content is compared with filePath
			// below.
			StringBuffer value = new StringBuffer();
			value.ensureCapacity(1000);

			// A plain TextView with padding serves as the whole content of the info dialog.
			TextView textView = new TextView(OboActivity.oboActivity);
			textView.setTextSize(16);
			textView.setPadding(20, 20, 20, 20);

			if (isUrl) {
				// Streams are not read; the dialog shows the title and address only.
				info = item + "\n\n";
				info += "Stream:" + "\n\n" + filePath;
			} else {
				OboPlayer oPlayer = new OboPlayer();
				info = oPlayer.formatInfo(filePath, value, OboActivity.stringLength);
			}

			// formatInfo gives only the path of a file it cannot read
			if (value.toString().equals(filePath)) { // unsupported or not playable
				info += "\n\n" + OboActivity.oboContext.getString(R.string.no_info);
			}
			textView.setText(info);

			Dialog dialog = new Dialog(OboActivity.oboActivity);
			dialog.setTitle(R.string.info);
			dialog.setContentView(textView);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		}

		case TRACK_ACTION_ADDPL:

			// Adding is offered only outside the playlist, since the playlist cannot be added to
			// itself.
			if (OboGlobals.inPlaylist == false) { // not playlist
				OboLists.addToPlaylist(OboActivity.oboContext, position);

			}
			break;

		case TRACK_ACTION_MULTISEL:

			// One false flag per row makes the selection list the same size as the shown list, and
			// the touched row is marked at once.
			for (int i = 0; i < OboGlobals.arrListShow.size(); i++) {
				OboGlobals.arrListSelection.add(false); // all objects
			}
			OboGlobals.arrListSelection.set(position, true);
			OboGlobals.adapterList.notifyDataSetChanged();

			OboActivity.toastId(R.string.sel_msg);
			break;

		default:
		}
	}

	/**
	 * Context menu for various purposes
	 * @param context
	 * @param menu
	 * @param menuInfo list position info for the list context menu
	 */
	public static void showContextMenu(Context context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {

		// The flag set by listItemSelectAction has done its job once the menu is being built.
		OboGlobals.openingContextMenu = false;

		if (OboGlobals.contextMenuType == MENU_TYPE_SORT) {
			// Reset first so that the next context menu is the list menu unless the caller sets
			// another type again.
			OboGlobals.contextMenuType = MENU_TYPE_LIST;
			showSortMenu(context, menu);

		} else if (OboGlobals.contextMenuType == MENU_TYPE_REPEAT) {
			OboGlobals.contextMenuType = MENU_TYPE_LIST;
			if (OboGlobals.listType != OboGlobals.LIST_TYPE_BOOKMARKS) { // no repeats for bookmarks
				// Each repeat entry is checked when repeatMode matches its number from 0 to 3.
				menu.add(0, ID_RPTOFF, Menu.NONE, R.string.rpt_off).setCheckable(true).setChecked(OboGlobals.repeatMode == 0);
				menu.add(0, ID_RPTLIST, Menu.NONE, R.string.rpt_list).setCheckable(true).setChecked(OboGlobals.repeatMode == 1);
				menu.add(0, ID_RPTTRCK, Menu.NONE, R.string.rpt_track).setCheckable(true).setChecked(OboGlobals.repeatMode == 2);
				menu.add(0, ID_RPTSTOP, Menu.NONE, R.string.rpt_stop).setCheckable(true).setChecked(OboGlobals.repeatMode == 3);
			}

		} else if (OboGlobals.contextMenuType == MENU_TYPE_HISTORY) {
			OboGlobals.contextMenuType = MENU_TYPE_LIST;
			menu.setHeaderTitle(R.string.recent_folders);
			int lastSlash;
			int prevSlash;

			// Empty history slots are skipped; each used slot gets the ID ID_HISTORY_START plus
			// its index, which menuRecentItemSelected maps back.
			for (int i = 0; i < OboGlobals.MAX_HISTORY; i++) {
				if (OboGlobals.history[i].length() > 0) {
					lastSlash = OboGlobals.history[i].lastIndexOf("/");
					if (lastSlash > 0) {
						// Shows only the name between the last two slashes; for
						// "/sdcard/Music/Rock/" the entry reads "Rock".
						prevSlash = OboGlobals.history[i].substring(0, lastSlash).lastIndexOf("/");
						if (prevSlash > 0) { // down to next '/'
							menu.add(0, ID_HISTORY_START + i, Menu.NONE,
									OboGlobals.history[i].substring(prevSlash + 1, lastSlash));
						}
					}
				}
			}

		} else { // context menu for list:

			AdapterView.AdapterContextMenuInfo info = null;

			// Without position info no list entries are added and the menu stays empty.
			if (menuInfo != null) {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				HashMap<String, Object> map = OboGlobals.arrListShow.get(info.position);
				String item = (String) map.get("item");
				String sub1 = (String) map.get("sub1");

				// The title is the part of item after its last '/'.
				menu.setHeaderTitle(item.substring(item.lastIndexOf("/", item.length() - 1) + 1));

				if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS) { // bookmarks
					menu.add(0, ID_BMDELETE, Menu.NONE, R.string.bm_del);
					menu.add(0, ID_BMDELALL, Menu.NONE, R.string.bm_del_all);

				} else if (OboGlobals.arrListSelection.size() > 0) { // selections were made

					// With a playing track the move places tracks after it, otherwise at the top,
					// and the label says which.
					menu.add(0, ID_NEXT,  Menu.NONE, (OboGlobals.listTrackPosition >= 0) ? R.string.next : R.string.top);
					menu.add(0, ID_SKIP,  Menu.NONE, R.string.skip);
					if (OboGlobals.inPlaylist == false) {
						menu.add(0, ID_PLAYLIST, Menu.NONE, R.string.pl_add_to);
					}
					menu.add(0, ID_ALLSEL,   Menu.NONE, R.string.sel_all);
					menu.add(0, ID_ALLUNSEL, Menu.NONE, R.string.sel_cancel);
					// This replaces the file name title set above, because the actions apply to
					// all selected rows.
					menu.setHeaderTitle(R.string.sel_title);

				} else { // still no selections made

					// tracks of the list
					if (info.position >= OboGlobals.listNumFolders) {

						menu.add(0, ID_PLAY,  Menu.NONE, R.string.play);
						menu.add(0, ID_NEXT,  Menu.NONE, (OboGlobals.listTrackPosition >= 0) ? R.string.next : R.string.top);
						menu.add(0, ID_SKIP,  Menu.NONE, R.string.skip_move);
						// Insert is offered only while a skipped track waits in the move buffer.
						if (OboGlobals.strBufMoveItem.length() > 0) {
							menu.add(0, ID_INSERT, Menu.NONE, R.string.ins_skipped);
						}

						if (OboGlobals.inPlaylist == false) {
							menu.add(0, ID_PLAYLIST, Menu.NONE, R.string.pl_add_to);
						}

						// Bookmarks are offered only for files, not for stream addresses
						// containing "://".
						if (sub1.indexOf("://") < 0) { // add for file paths only
							// On the playing track the bookmark stores the play position, so it
							// gets a different label.
							if (info.position == OboGlobals.listTrackPosition) {
								menu.add(0, ID_BOOKMARK, Menu.NONE, R.string.bm_pos);
							} else {
								menu.add(0, ID_BOOKMARK, Menu.NONE, R.string.bm_track);
							}
						}

						menu.add(0, ID_MULTISEL, Menu.NONE, R.string.sel_multi);

						// Open and send are offered only in folder lists and only when sub1 begins
						// with a digit.
						if ((OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) // only for files in folders
								&& (sub1.length() > 0)
								&& (Character.isDigit(sub1.charAt(0)))) {
							menu.add(0, ID_VIEW, Menu.NONE, (R.string.open));
							menu.add(0, ID_SHARE, Menu.NONE, R.string.send);
						}

						// The info entry is added only on API level 16 or higher.
						if (Build.VERSION.SDK_INT >= 16) {
							menu.add(0, ID_INFO,  Menu.NONE, R.string.info);
						}

						if (OboGlobals.listType == OboGlobals.LIST_TYPE_INTPLAYLIST) {
							menu.add(0, ID_EXPORTLIST, Menu.NONE, R.string.pl_exp);
							menu.add(0, ID_CLEARLIST,  Menu.NONE, R.string.pl_clear);
						}

						if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) { // only for files
							menu.add(0, ID_DELETE, Menu.NONE, R.string.file_del);
						}

					} else { // only for directories

						boolean is_m3u = false;
						// A folder row whose name ends in .m3u or .m3u8 (any case) is a playlist
						// file, not a real folder.
						int last_point_index = item.lastIndexOf(".");

						if (last_point_index > 0) {
							if (item.substring(last_point_index).equalsIgnoreCase(".m3u") ||
								item.substring(last_point_index).equalsIgnoreCase(".m3u8")) {

								is_m3u = true;
							}
						}

						// Search, explore, export and settings apply to real folders only, so
						// playlist files get just the playlist and bookmark entries.
						if (is_m3u == false) { // no playlist
							menu.add(0, ID_SEARCH, Menu.NONE, R.string.search);
							menu.add(0, ID_EXPLORE, Menu.NONE, R.string.explore);
							menu.add(0, ID_EXPORTLISTHERE, Menu.NONE, R.string.pl_exp);
							menu.add(0, ID_EXPORTSETTINGS, Menu.NONE, R.string.prefs_expimp);
						}
						menu.add(0, ID_PLAYLIST,  Menu.NONE, R.string.pl_add_to);
						menu.add(0, ID_BOOKMARKL, Menu.NONE, R.string.bm_list);
					}
				}
			}
		}
	}

	/**
	 * Row to remove after a confirmed delete; kept in a field because the dialog listener runs
	 * after this method has returned.
	 */
	private static int deletePosition;

	/**
	 * React on a context menu selection.
	 * @param item selected menu item
	 * @param info position of the touched list entry
	 * @param context
	 * @return status for called onContextItemSelected()
	 */
	@SuppressLint("DefaultLocale")
	public static boolean contextItemSelected(MenuItem item, AdapterView.AdapterContextMenuInfo info, Context context) {

		// Starts true; only the default case for an unknown ID returns false, so the caller can
		// pass the item on.
		boolean return_value = true; // action done
		mainContext = context;

		HashMap<String, Object> map;

		// An out-of-range position or missing info throws here, and the method then returns
		// without doing anything.
		try {
			map = OboGlobals.arrListShow.get(info.position);
		} catch (Exception e) { // no item touched
			return return_value;
		}

		// strBufMenu holds the touched row name for the cases below and their dialog listeners.
		OboGlobals.strBufMenu.setLength(0);
		OboGlobals.strBufMenu.append(map.get("item"));

		int firstPosition = OboGlobals.listView.getFirstVisiblePosition();
		String sub1  = (String) map.get("sub1");
		String sub2  = (String) map.get("sub2");

		switch (item.getItemId()) {
		case ID_SKIP:
			return_value = true;
			trackSelectAction(TRACK_ACTION_SKIP, info.position, map);
			break;

		case ID_NEXT:
			return_value = true;
			trackSelectAction(TRACK_ACTION_NEXT, info.position, map);
			break;

		// The skipped track is put back in front of the touched row, then the playing index and
		// display are updated as for a skip.
		case ID_INSERT: { // also used as nothing-to-do
			return_value = true;
			if (OboGlobals.strBufMoveItem.length() > 0) {
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("item", OboGlobals.strBufMoveItem.toString());
				temp.put("sub1", OboGlobals.strBufMoveSub1.toString());
				temp.put("sub2", OboGlobals.strBufMoveSub2.toString());
				OboGlobals.arrListShow.add(info.position, temp);
				OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
				OboGlobals.listTrackPositionHistory = OboNavigation.historyTrackPosition();
				OboGlobals.adapterList.notifyDataSetChanged();
				OboGlobals.listView.setSelection(firstPosition);
				if (OboPlay.playing == false) {
					OboActivity.setDisplay(0, true);
				}
			}

			break;
		}

		case ID_BOOKMARKL:
		case ID_BOOKMARK:

			int iBookmark;

			// Stored positions: -1 for a folder, the current play or resume position for the
			// playing track, and 0 for any other track.
			if (item.getItemId() == ID_BOOKMARKL) {
				// Track position is less than zero if a folder is bookmarked by ID_BOOKMARKL.
				iBookmark = -1;
			} else if (OboGlobals.listTrackPosition == info.position) {
				// current track: store the play or resume position
				if (OboPlay.playing) {
					iBookmark = OboPlay.getPosMS(false);
				} else {
					iBookmark = OboGlobals.resumePosition;
				}
			} else { // other track: no resume position
				iBookmark = 0;
			}

			int j;
			// An empty buffer marks a free bookmark slot. The break leaves j below MAX_BOOKMARKS, so
			// j reaches it only when every slot is in use.
			for (j = 0; j < OboGlobals.MAX_BOOKMARKS; j++) {

				if (OboGlobals.bookmark[j].length() == 0) { // got place

					// Example: sort method 0, position 5000, folder "/m/" and name "a.mp3" give
					// "0;5000;/m/a.mp3", which listItemSelectAction parses back.
					String bmMove = String.format("%d;%d;", OboGlobals.sortMethod, iBookmark);
					// the path is missing in folder lists
					if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) {
						bmMove += OboGlobals.cd;
					} else {  // others contain the path
						bmMove += sub1;
					}
					bmMove += OboGlobals.strBufMenu;
					OboGlobals.bookmark[j].ensureCapacity(bmMove.length());
					OboGlobals.bookmark[j].append(bmMove);
					OboActivity.toastId(R.string.bm_added);
					break;
				}
			}

			// The loop ran to the end without a break, so no slot was free and nothing was stored.
			if (j >= OboGlobals.MAX_BOOKMARKS) { // all bookmarks in use
				OboActivity.toastId(R.string.bm_add_fail);
			}

			return_value = true;
			break;

		case ID_INFO:
			return_value = true;
			trackSelectAction(TRACK_ACTION_INFO, info.position, map);
			break;

		case ID_DELETE:
			return_value = true;
			deletePosition = info.position;
			// play track may be deleted !!!
			OboGlobals.strBufDelete.setLength(0);
			OboGlobals.strBufDelete.append(OboGlobals.strBufMenu);
			AlertDialog.Builder alert_box = new AlertDialog.Builder(mainContext);
			alert_box.setIcon(android.R.drawable.ic_dialog_alert);
			alert_box.setTitle(R.string.really_delete);
			alert_box.setMessage(OboGlobals.cd.toString() + OboGlobals.strBufDelete);
			alert_box.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String resString = OboGlobals.cd.toString() + OboGlobals.strBufDelete;
					File deleteFile = new File(resString);
					// The row is removed only when the file was really deleted; a failure just
					// shows a message.
					if (deleteFile.delete() == true) {
						OboGlobals.arrListShow.remove(deletePosition); // file fell away
						// When the playing track was deleted, playback stops and the file name,
						// history index and resume position are reset; otherwise the indexes are
						// searched again.
						if (OboGlobals.fileName.toString().equals(resString)) { // deleted playing track
							OboPlay.playStop(false, true, false);
							OboGlobals.listTrackPositionHistory = -1;
							OboGlobals.resumePosition = 0;
							OboGlobals.fileName.setLength(0);
						} else {
							OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
							OboGlobals.listTrackPositionHistory = OboNavigation.historyTrackPosition();
						}
						OboGlobals.adapterList.notifyDataSetChanged();
						if (OboPlay.playing == false) {
							OboActivity.setDisplay(0, true);
						}
					} else {
						OboActivity.toastId(R.string.file_del_f);
					}
				}
			});
			alert_box.setNegativeButton(android.R.string.no, null);
			alert_box.show();
			break;

		case ID_PLAY:
			if (OboPlay.playing) {
				OboPlay.playStop(true, false, false);
			}
			// Always starts at position 0, unlike a tap on a bookmark, which passes its stored
			// position.
			OboLists.playFileNameFromList(OboGlobals.strBufMenu.toString(), sub1, info.position, 0);
			// still playable path folder? The playlist stays shown.
			if (OboGlobals.playPathFolderPresent && !OboGlobals.inPlaylist) {
				OboLists.fillList(OboGlobals.cd.toString()); // goto this path
			}
			return_value = true;
			break;

		case ID_PLAYLIST:
			return_value = true;
			trackSelectAction(TRACK_ACTION_ADDPL, info.position, map);
			break;

		case ID_MULTISEL:
			return_value = true;
			trackSelectAction(TRACK_ACTION_MULTISEL, info.position, map);
			break;

		case ID_ALLSEL:
			// Only works in selection mode, when the flag list matches the rows; folders before
			// listNumFolders stay unselected.
			if (OboGlobals.arrListSelection.size() > 0) {
				// select from first track after the folders
				for (int i = OboGlobals.listNumFolders; i < OboGlobals.arrListSelection.size(); i++) {
					OboGlobals.arrListSelection.set(i, true);
				}
				OboGlobals.adapterList.notifyDataSetChanged();
			}
			return_value = true;
			break;

		case ID_ALLUNSEL:
			OboGlobals.arrListSelection.clear();
			OboGlobals.adapterList.notifyDataSetChanged();
			return_value = true;
			break;

		case ID_CLEARLIST:

			// Empties the shown list only; nothing is written.
			OboGlobals.arrListShow.clear();
			OboGlobals.adapterList.notifyDataSetChanged();
			if (OboPlay.playing == false) {
				OboActivity.setDisplay(0, true);
			}
			return_value = true;
			break;

		case ID_EXPORTLISTHERE:
		case ID_EXPORTLIST:

			AlertDialog.Builder alert_builder = new AlertDialog.Builder(mainContext);
			alert_builder.setTitle(R.string.pl_exp);
			// strip the file name from the current path
			if (OboGlobals.cd.charAt(OboGlobals.cd.length() - 1) != '/') {
				OboGlobals.cd.delete(OboGlobals.cd.lastIndexOf("/")+1, OboGlobals.cd.length());
			}

			if (item.getItemId() == ID_EXPORTLIST) {
				alert_builder.setMessage(mainContext.getString(R.string.pl_exp_msg) + "\n\n" + OboGlobals.cd.toString());
				// For ID_EXPORTLIST only the folder is shown, while ID_EXPORTLISTHERE adds the
				// touched folder name below it.
				OboGlobals.strBufMenu.setLength(0); // add path only
			} else {
				alert_builder.setMessage(mainContext.getString(R.string.pl_exp_msg)
						+ "\n\n" + OboGlobals.cd.toString() + OboGlobals.strBufMenu.toString());
			}

			final EditText input = new EditText(mainContext);
			alert_builder.setView(input);

			// Both buttons pass the typed name to exportPlaylist; the boolean picks M3U8 (true) or
			// M3U (false).
			alert_builder.setPositiveButton("M3U8", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					OboLists.exportPlaylist(input.getEditableText().toString(), true);
					return;
				}
			});

			alert_builder.setNeutralButton("M3U", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					OboLists.exportPlaylist(input.getEditableText().toString(), false);
					return;
				}
			});

			alert_builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			final AlertDialog selectDialog = alert_builder.create();
			selectDialog.show();

			return_value = true;
			break;

		case ID_SHARE:
			return_value = true;
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("audio/*");
			// has to be set for the apps where the suffix counts
			if (OboGlobals.strBufMenu.substring(OboGlobals.strBufMenu.lastIndexOf(".")).toLowerCase().equals(".mp3")) {
				shareIntent.setType("audio/mpeg");
			}

			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(OboGlobals.cd.toString() + OboGlobals.strBufMenu.toString())));

			mainContext.startActivity(Intent.createChooser(shareIntent,mainContext.getString(R.string.send)));
			break;

		case ID_SEARCH: // search files via alert box

			alert_box=new AlertDialog.Builder(mainContext);
			alert_box.setTitle(R.string.search);
			alert_box.setMessage(OboGlobals.cd + OboGlobals.strBufMenu.toString() + "\n\n"
					+ mainContext.getString(R.string.search_msg));
			final EditText editText = new EditText(mainContext);
			// Prefills the field with the last search text so it can be edited and repeated.
			editText.setText(OboGlobals.strBufSearch + "");
			alert_box.setView(editText);

			// Both buttons save the text for next time and search below the touched folder; the
			// last argument is false to append to the list and true to clear it first.
			alert_box.setPositiveButton(R.string.search_append, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					String searchString = editText.getEditableText().toString();
					OboGlobals.strBufSearch.setLength(0);
					OboGlobals.strBufSearch.append(searchString);
					OboLists.searchFiles(OboGlobals.cd + OboGlobals.strBufMenu.toString(), searchString, false);
				}
			});

			// new search on a cleared list
			alert_box.setNeutralButton(R.string.search_cleared, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String searchString = editText.getEditableText().toString();
					OboGlobals.strBufSearch.setLength(0);
					OboGlobals.strBufSearch.append(searchString);
					OboLists.searchFiles(OboGlobals.cd + OboGlobals.strBufMenu.toString(), searchString, true);
				}
			});

			alert_box.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			final AlertDialog searchDialog = alert_box.create();
			searchDialog.show();

			return_value = true;
			break;

		case ID_EXPLORE:

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// Opens the touched folder through an outside app with a file URI and any type.
			intent.setDataAndType(Uri.parse("file://" + OboGlobals.cd + OboGlobals.strBufMenu.toString()), "*/*");
			mainContext.startActivity(intent);
			break;

		case ID_VIEW:

			intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(OboGlobals.cd + OboGlobals.strBufMenu.toString())), "audio/*");
			mainContext.startActivity(intent);
			break;

		case ID_EXPORTSETTINGS:

			AlertDialog.Builder alert_exp = new AlertDialog.Builder(mainContext);
			alert_exp.setTitle(R.string.prefs_expimp);
			alert_exp.setMessage(OboGlobals.cd.toString() + OboGlobals.strBufMenu);

			alert_exp.setPositiveButton(R.string.prefs_exp, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Saves the live settings first so the export writes the current values.
					OboGlobals.settingsSave(false); // the current settings, not those of the last save
					boolean exportOK = OboGlobals.settingsExport(OboGlobals.cd.toString() + OboGlobals.strBufMenu, mainContext);
					OboActivity.toastText(mainContext.getString(exportOK ? R.string.written : R.string.write_error));
				}
			});

			alert_exp.setNeutralButton(R.string.prefs_imp, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// The toast shows whether importing the settings file at this path succeeded.
					OboActivity.toastText(mainContext.getString(OboGlobals.settingsImport(OboGlobals.cd.toString()
							+ OboGlobals.strBufMenu, mainContext) ? R.string.prefs_loaded : R.string.error));
				}
			});

			alert_exp.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			final AlertDialog exp_dialog = alert_exp.create();
			exp_dialog.show();

			return_value = true;
			break;

		case ID_BMDELETE:
			return_value = true;
			// The slot index is the number after the last ';' of sub2; for "0;5000;3" slot 3 is
			// emptied.
			int bookmarkPos = Integer.parseInt(
					sub2.substring(sub2.lastIndexOf(";") + 1, sub2.length()));
			OboGlobals.bookmark[bookmarkPos].delete(0, OboGlobals.bookmark[bookmarkPos].length());
			// The bookmark list is rebuilt from the bookmark slots after the slot was cleared.
			OboGlobals.arrListShow.clear();
			OboLists.fillListBM();
			OboGlobals.adapterList.notifyDataSetChanged();
			if (OboPlay.playing == false) {
				OboActivity.setDisplay(0, true);
			}
			break;

		case ID_BMDELALL:
			return_value = true;
			AlertDialog.Builder deleteBMBuilder;
			deleteBMBuilder = new AlertDialog.Builder(mainContext);
			deleteBMBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			deleteBMBuilder.setTitle(R.string.really_delete);
			deleteBMBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Every slot is emptied, and only after the user confirms in the dialog.
					for (int i = 0; i < OboGlobals.MAX_BOOKMARKS; i++) {
						OboGlobals.bookmark[i].delete(0, OboGlobals.bookmark[i].length());
					}
					OboGlobals.arrListShow.clear();
					OboLists.fillListBM();
					OboGlobals.adapterList.notifyDataSetChanged();
					if (OboPlay.playing == false) {
						OboActivity.setDisplay(0, true);
					}
				}
			});
			deleteBMBuilder.setNegativeButton(android.R.string.no, null);
			deleteBMBuilder.show();
			break;

		default:
			return_value = false;
		}

		return return_value;
	}

	/**
	 * Open the recently used folder selected in the recent folders menu
	 * @param item ID
	 */
	public static void menuRecentItemSelected(int item) {
		int semicolonIndex;
		int lastSlashIndex;

		// Compares each history index with the ID offset that showContextMenu gave to that entry.
		for (int i = 0; i < OboGlobals.MAX_HISTORY; i++) {
			if (item == ID_HISTORY_START + i) { // identify menu entry
				// remove beginning ID/Time
				semicolonIndex = OboGlobals.history[i].indexOf(";");
				lastSlashIndex = OboGlobals.history[i].lastIndexOf("/");
				if ((semicolonIndex > 0) && (lastSlashIndex > 0)) {
					// Leaves the playlist first, so the folder list is shown instead.
					if (OboGlobals.inPlaylist == true) {
						OboLists.switchPlaylist(false);
					}
					OboGlobals.cd.setLength(0);
					OboGlobals.cd.append(OboGlobals.history[i].substring(semicolonIndex + 1, lastSlashIndex + 1));
					OboLists.fillList(OboGlobals.cd.toString());
				}
			}
		}
	}

	/**
	 * Selection of sort method
	 * @param item selected ID
	 * @return status for called onContextItemSelected()
	 */
	public static boolean menuSortItemSelected(int item) {
		boolean return_value = true;

		switch (item) {

		case ID_SORTNAM:
			// toggle between 0 and 1
			OboLists.reSort((OboGlobals.sortMethod == 0) ? 1 : 0);
			break;

		case ID_SHUFFLE: // shuffle
			OboLists.reSort(6);
			break;

		case ID_SORTDAT:
			// toggle between 2 and 3
			OboLists.reSort((OboGlobals.sortMethod == 3) ? 2 : 3);
			break;

		case ID_SORTMON:
			// toggle between 4 and 5
			OboLists.reSort((OboGlobals.sortMethod == 5) ? 4 : 5);
			break;

		case ID_DIRSEARCH:

			OboGlobals.searchDirs = (OboGlobals.searchDirs == false);
			break;

		case ID_RPTCYCLE:

			// cycle off -> list -> track -> off
			if (OboGlobals.repeatMode == 0) {
				OboGlobals.repeatMode = 1;
			} else if (OboGlobals.repeatMode == 1) {
				OboGlobals.repeatMode = 2;
			} else {
				OboGlobals.repeatMode = 0;
			}
			// Each playback option change is passed on to the player right away.
			OboPlay.oPlayerSettings(false);
			break;

		case ID_DSP:

			OboGlobals.dspEnable = (OboGlobals.dspEnable == false);
			OboPlay.oPlayerSettings(false);
			break;

		case ID_MONO:

			OboGlobals.mono50 = (OboGlobals.mono50 == false);
			OboPlay.oPlayerSettings(false);
			break;

		case ID_FASTPLAY:

			OboGlobals.fastPlaying = (OboGlobals.fastPlaying == false);
			OboPlay.oPlayerSettings(false);
			break;

		case ID_RPTOFF:
		case ID_RPTLIST:
		case ID_RPTTRCK:
		case ID_RPTSTOP:
			// repeat modes 0 to 3 in menu ID order
			OboGlobals.repeatMode = item - ID_RPTOFF;
			OboPlay.oPlayerSettings(false);
			break;

		default:
			return_value = false;
		}

		return return_value;
	}

	/**
	 * Show the options menu as context menu with sort methods, repeat mode and playing options.
	 * @param context
	 * @param menu
	 */
	public static void showSortMenu(Context context, ContextMenu menu) {

		StringBuffer sb = new StringBuffer();
		// Bookmarks cannot be sorted, so only a disabled note is shown, which has ID 0 and is
		// never handled.
		if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS) { // bookmarks
			menu.add(0, 0, Menu.NONE, "\u21E3   " + context.getString(R.string.bm_no_sort)).setEnabled(false);

		} else if (OboGlobals.inPlaylist == true) {
		// Inside the playlist the date entry shows as path sorting, without direction marks.
		menu.add(0, ID_SORTNAM, Menu.NONE, "\u21E3   " + context.getString(R.string.name));
		menu.add(0, ID_SORTDAT, Menu.NONE, "\u21E3   " + context.getString(R.string.path));
		menu.add(0, ID_SHUFFLE, Menu.NONE, "\u21E3   " + context.getString(R.string.shuffle));

		} else if (OboGlobals.listType == OboGlobals.LIST_TYPE_PLAYLIST) {
		menu.add(0, ID_SORTNAM, Menu.NONE, "\u21E3   " + context.getString(R.string.name));
		menu.add(0, ID_SORTDAT, Menu.NONE, "\u21E3   " + context.getString(R.string.path_url));
		menu.add(0, ID_SORTMON, Menu.NONE, "\u21E3   " + context.getString(R.string.orig_order));
		menu.add(0, ID_SHUFFLE, Menu.NONE, "\u21E3   " + context.getString(R.string.shuffle));

		} else { // others with sort direction marks
			sb.setLength(0);
			// The arrow after an entry shows the active method: up for the first value of its
			// pair, down for the second.
			sb.append("\u21E3   " + context.getString(R.string.name));
			if (OboGlobals.sortMethod == 0) {
				sb.append("  \u25B2");
			}
			if (OboGlobals.sortMethod == 1) {
				sb.append("  \u25BC");
			}
			menu.add(0, ID_SORTNAM, Menu.NONE, sb.toString());

			sb.setLength(0);
			sb.append("\u21E3   " + context.getString(R.string.date));
			if (OboGlobals.sortMethod == 2) {
				sb.append("  \u25B2");
			}
			if (OboGlobals.sortMethod == 3) {
				sb.append("  \u25BC");
			}
			menu.add(0, ID_SORTDAT, Menu.NONE, sb.toString());

			sb.setLength(0);
			sb.append("\u21E3   " + context.getString(R.string.month));
			if (OboGlobals.sortMethod == 4) {
				sb.append("  \u25B2");
			}
			if (OboGlobals.sortMethod == 5) {
				sb.append("  \u25BC");
			}
			menu.add(0, ID_SORTMON, Menu.NONE, sb.toString());
			// shuffle separately
			sb.setLength(0);
			sb.append("\u21E3   " + context.getString(R.string.shuffle));
			if (OboGlobals.sortMethod == 6) {
				sb.append("   \u2714");
			}
			menu.add(0, ID_SHUFFLE, Menu.NONE, sb.toString());
		}

		// repeat cycle entry only for even control layouts
		if (OboGlobals.controlLayout % 2 == 0) {
			sb.setLength(0);

			sb.append("\u21BB ");
			if (OboGlobals.repeatMode == 0) {
				sb.append(context.getString(R.string.rpt_off));
			} else if (OboGlobals.repeatMode == 1) {
				sb.append(context.getString(R.string.rpt_list));
			} else if (OboGlobals.repeatMode == 2) {
				sb.append(context.getString(R.string.rpt_track));
			} else if (OboGlobals.repeatMode == 3) {
				sb.append(context.getString(R.string.rpt_stop));
			}

			menu.add(0, ID_RPTCYCLE, Menu.NONE, sb.toString());

		}

		if (OboGlobals.intDecoding == true) {
			// fastPlayLevel must be 0, 1 or 2, since it indexes this three-entry label array.
			final String fastPlayMultiplier[] = new String[] {" (1.3 x)", " (1.6 x)", " (2.0 x)"};
			menu.add(0, ID_FASTPLAY, Menu.NONE, context.getString(R.string.fast_play)
					+ fastPlayMultiplier[OboGlobals.fastPlayLevel]).setCheckable(true).setChecked(OboGlobals.fastPlaying);
			menu.add(0, ID_MONO, Menu.NONE, R.string.partial_mono).setCheckable(true).setChecked(OboGlobals.mono50);
			menu.add(0, ID_DSP, Menu.NONE, R.string.enhancer).setCheckable(true).setChecked(OboGlobals.dspEnable);
		}

		// The directory search toggle is added in every list type.
		menu.add(0, ID_DIRSEARCH, Menu.NONE, R.string.dir_search).setCheckable(true).setChecked(OboGlobals.searchDirs);
	}
}
