/*
 * Builds and maintains the rows shown in the app's list view: folder listings, m3u playlist
 * contents, bookmarks, start folders and search results. All rows live in OboGlobals.arrListShow
 * as maps with "item", "sub1" and "sub2" keys. fillList picks the source from a path and hands it
 * to fillListDir, fillListPL or fillListBM, then sorts and refreshes the adapter and track
 * positions. Rows can be copied into the internal playlist arrListPL, exported as m3u/m3u8, or
 * played through playFileNameFromList. switchPlaylist swaps arrListShow with arrListFile and
 * arrListPL, so its calls must alternate, tracked by inPlaylist.
 */
package com.obtedex.onebyone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class OboLists {
	//============================================================================================
	private static void addListItemFolder(String item, int type) {
		// Folder and playlist rows keep an empty "sub1", which is what sortList uses to group them
		// ahead of media files; "sub2" carries only the marker.
		HashMap<String, Object> listItem = new HashMap<String, Object>();
		listItem.put("item", item);
		listItem.put("sub1", "");
		switch (type) {
		case 1: listItem.put("sub2", OboGlobals.dirMarkPlay);	// current play folder
			// Type 1 is the only place this flag is set true; fillList and searchFiles reset it
			// before rebuilding.
			OboGlobals.playPathFolderPresent = true;
			break;
		case 2:  listItem.put("sub2", OboGlobals.dirMarkLast); 	// previous folder on back key
			break;
		default: listItem.put("sub2", ""); 			// default
		}		
		OboGlobals.arrListShow.add(listItem);
		// Counts rows that open as folders, so callers treat indexes below listNumFolders as
		// folders and the rest as tracks.
		OboGlobals.listNumFolders++;
	}
	//========================================================================================
	public static boolean addSingleItemToPlaylist(int listType, int itemNo) {
		// The row's meaning depends on listType: in a folder listing "sub1" is a size text, in
		// playlists and bookmarks it is the track's folder path or a whole stream URL.
		HashMap<String, Object> listItem = OboGlobals.arrListShow.get(itemNo);
		String fileName = (String) listItem.get("item");
		String filePath = (String) listItem.get("sub1");
		if (listType > OboGlobals.LIST_TYPE_FILE) {
			// type 1=ListPL (play playlist) or 2=ListBM (play bookmarks)
			if (filePath.length() < 3) {
				// Rows with a path shorter than 3 characters are refused; the false return makes
				// addToPlaylist stop adding further items.
				return false;
			}			
			if (filePath.startsWith("http")) {
				// Streams have no file name, so a display name is cut from the URL, e.g. a URL
				// ending in "/live.mp3" gives "live.mp3".
				fileName = nameFromUrl(filePath);
			}																						
		} else {
			// type 0: ListDir (play folder)
			if (fileName.length() < 4) {
				// Names shorter than 4 characters cannot hold a name plus a suffix and are
				// refused.
				return false;
			}
			// In a folder listing the track's path is the current folder, normalised to end with
			// "/" so that path plus name forms the full file name.
			filePath = OboGlobals.cd.toString();
			if (!filePath.endsWith("/")) {
				filePath = filePath + "/";
			}
		}
		HashMap<String, Object> listItemPL = new HashMap<String, Object>();
		listItemPL.put("item", fileName);
		listItemPL.put("sub1", filePath);
		listItemPL.put("sub2", "");	
		OboGlobals.arrListPL.add(listItemPL);					
		return true;
	}
	//========================================================================================
	public static void addToPlaylist(Context context, int itemNo) {
		// Indexes at or above listNumFolders are track rows; lower indexes are folders or playlist
		// files, whose whole contents are added instead.
		if (itemNo >= OboGlobals.listNumFolders) {
			int itemA = itemNo;
			int countAdd = 0;
			boolean noSelection = true;
			int selCount = 1;		
			// arrListSelection holds one flag per row; when it is non-empty the loop walks every
			// row and adds the flagged ones, ignoring itemNo.
			if (OboGlobals.arrListSelection.size() > 0) {
				noSelection = false;
				selCount = OboGlobals.arrListSelection.size();
			}
			for(int i = 0; i < selCount; i++) {
				if (noSelection || OboGlobals.arrListSelection.get(i)) {
					if (!noSelection) {											
						itemA = i;
					}					
					if (addSingleItemToPlaylist(OboGlobals.listType, itemA)) {
						countAdd++;
					} else {
						// On the first refused row the method returns at once, so the selection is
						// kept and no count is shown.
						return;
					}
				}			
			}			
			if (!noSelection) {
				// The selection is dropped only after a full run so the list stops showing the
				// checked rows.
				OboGlobals.arrListSelection.clear();
				OboGlobals.adapterList.notifyDataSetChanged();
			}
			OboActivity.toastShort(Integer.toString(countAdd) + 
					" " + context.getString(R.string.pl_added));
		
		} else {
			//=== folder selected ==============================================================
			String fileName = (String) OboGlobals.arrListShow.get(itemNo).get("item");	
			//--------------------------------------------------------------------------------
			// remember cd length before - restore after
			int j = OboGlobals.cd.length();    
			OboGlobals.cd.append(fileName);
	    	// fillList also works when the name is a playlist file, in which case the rows come
	    	// from the playlist and listType is no longer the folder type.
	    	if (fillList(OboGlobals.cd.toString())) {
				if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) {
					// Only a real folder gets the separator; a playlist path stays as it is
					// because fillListPL resolves relative entries against the folder before its
					// last "/".
					OboGlobals.cd.append("/");
				}
				// add all files of folder to playlist
				int i;
				// Only track rows are added; the loop starts after the folder rows of the opened
				// folder and stops at the first refused row.
				for(i = OboGlobals.listNumFolders;			
						i < OboGlobals.arrListShow.size(); i ++) {
					if (!addSingleItemToPlaylist(OboGlobals.listType, i)){
						break;
					}
				}				
				// i minus listNumFolders is the number of rows added before the loop ended, e.g. 2
				// folders and a stop at index 7 gives 5.
				OboActivity.toastShort(Integer.toString(i - OboGlobals.listNumFolders) + " " + context.getString(R.string.pl_added));
	    	}
	    	OboGlobals.cd.delete(j, OboGlobals.cd.length());
	    	// Refilling with the restored path brings back the listing the user was looking at,
	    	// including its track position.
	    	fillList(OboGlobals.cd.toString());
		}
	}
	//========================================================================================
	public static void debugString(String s) {
		// Appends a marked row to the visible list and refreshes at once, without touching
		// listNumFolders or the sort.
		HashMap<String, Object> listItem = new HashMap<String, Object>();
		listItem.put("item", s);
		listItem.put("sub1", "");
		listItem.put("sub2", "Debug");
		OboGlobals.arrListShow.add(listItem);
		OboGlobals.adapterList.notifyDataSetChanged();		
	}
	//========================================================================================
	public static void exportPlaylist(String title, boolean encodingUtf8) {				
		int len;
		File fileOut;
		ArrayList<HashMap<String, Object>> listExport;
		// An empty strBufMenu exports the visible list into the current folder; otherwise the
		// internal playlist is written into the subfolder named by strBufMenu.
		if (OboGlobals.strBufMenu.length() == 0) {
			fileOut = new File(OboGlobals.cd.toString() + title + 
					(encodingUtf8 ? ".m3u8" : ".m3u"));
			listExport = OboGlobals.arrListShow;
		} else {
			fileOut = new File(OboGlobals.cd.toString() + OboGlobals.strBufMenu.toString() + 
					"/" + title + (encodingUtf8 ? ".m3u8" : ".m3u"));
			listExport = OboGlobals.arrListPL;
		}
		OutputStream streamOut = null;
		try {
			// createNewFile leaves an existing file in place and returns false, so the exists
			// check lets an existing playlist be overwritten.
			fileOut.createNewFile();
			if (fileOut.exists()) {
				streamOut = new FileOutputStream(fileOut);
				if (encodingUtf8) {
	  				// For m3u8 a UTF-8 byte order mark is written first; fillListPL checks for the
	  				// same three characters when reading.
	  				streamOut.write("\u00ef\u00bb\u00bf".getBytes("windows-1252"));
	  			}
				len = listExport.size();
				for (int i = 0; i < len; i++) {
					// Each row becomes one line: the whole URL for streams, otherwise the folder
					// path in "sub1" followed by the name.
					HashMap<String, Object> listItem = listExport.get(i);
					String sub1 = (String) listItem.get("sub1");
					// a stream row's sub1 is already the whole URL
					streamOut.write(((sub1.startsWith("http") ? sub1 : sub1 + listItem.get("item")) + "\n")
							.getBytes((encodingUtf8 ? "UTF-8" : "windows-1252")));		
				}
				streamOut.close();			
				// Success returns here, so only an exception or a missing file reaches the error
				// toast below.
				OboActivity.toastId(R.string.written);
				return;
			}
		} catch (IOException e) {
			// The stream is closed quietly on failure so the error toast is shown even if closing
			// also fails.
			try {if (streamOut != null) streamOut.close();} catch (IOException x) {}
		}
		OboActivity.toastId(R.string.write_error);
		return;	
	}
	//========================================================================================
	public static boolean fillList(String ccd) {
		// Every list rebuild drops the selection, any pending move and both track positions, since
		// indexes of the old list no longer apply.
		boolean result = false;
		//--------------------------------------------------
		if (OboGlobals.arrListSelection.size() > 0) {
			OboGlobals.arrListSelection.clear();
		}
		OboGlobals.strBufMoveItem.setLength(0);
		OboGlobals.listTrackPosition = -1;
		OboGlobals.listTrackPositionHistory = -1;		
		OboGlobals.playPathFolderPresent = false;	// will also be set to true by addListItemFolder

		if (ccd.equals("/")) {
			// display start folders
			OboGlobals.arrListShow.clear();
			// "/" is the virtual root whose rows are the start folders rather than the file system
			// root's contents.
			showStartFolders();
			result = true;
		} else if (ccd.equals("//BM//")) {
			// display bookmarks
			if (OboGlobals.listType != OboGlobals.LIST_TYPE_BOOKMARKS) {
				if (OboGlobals.inPlaylist) {
					// Leaving the internal playlist first saves its edits into arrListPL and
					// restores the file rows, so the file list, not the playlist, is stored in
					// arrListFile.
					OboLists.switchPlaylist(false);						
				}		   	
				// The current list and its type are saved so leaving the bookmarks can bring them
				// back.
				OboGlobals.saveListNumFolders = OboGlobals.listNumFolders;
				OboGlobals.saveListType = OboGlobals.listType;
				OboGlobals.arrListFile.clear();
				OboGlobals.arrListFile.addAll(OboGlobals.arrListShow);
				OboGlobals.arrListShow.clear();
				OboGlobals.listNumFolders = 0;				
		   		result = fillListBM();
		   	}
		} else {
			// list a regular media folder on the file system
			OboGlobals.listNumFolders = 0;
			OboGlobals.arrListShow.clear();			 
			File cdFolder = new File(ccd);
			if (cdFolder.exists()) {
				   // listFiles returns null for a path that is not a directory, which is taken to
				   // mean a playlist file; fillListPL then checks the suffix itself.
				   File[] files = cdFolder.listFiles();
				   if (files == null) {
					   // playlist file
					   result = OboLists.fillListPL(cdFolder, ccd);
				   } else {
					   // folder
					   result = OboLists.fillListDir(files);
				   }
			}
		}
		if (result) {
			// The positions are looked up only after the new rows exist, because both searches run
			// over arrListShow.
			OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
			OboGlobals.listTrackPositionHistory = OboNavigation.historyTrackPosition();
			if (OboPlay.playing) {
				// While playing, the title display is given a countdown of 3 to settle after the
				// list change.
				OboGlobals.titleCountdown = 3;
			}
			// A non-negative position means the playing track is in this list, so its folder
			// becomes the play folder.
			if (OboGlobals.listTrackPosition >= 0) {
				// current media directory = play media directory
				if (!OboGlobals.cd.equals(OboGlobals.cdPlay)) {
					OboGlobals.cdPlay.setLength(0);
					OboGlobals.cdPlay.append(OboGlobals.cd);
				}				
			}
		}
		OboGlobals.adapterList.notifyDataSetChanged();	
		// The view always jumps to the top; ensureVisible then scrolls to the track position when
		// one was found.
		OboGlobals.listView.setSelection(0);
		OboNavigation.ensureVisible();	
		OboActivity.setDisplay(0, true);
		return result;
	}
	//=========================================================================================
	public static boolean fillListBM() {
		OboGlobals.strBufMoveItem.setLength(0);
		// Two passes order the rows: first bookmarks whose third character is '-', then all
		// others, each pass in array order.
		for(int paths = 0; paths < 2; paths++) {
			for(int i = 0; i < OboGlobals.MAX_BOOKMARKS; i++) {
				if (OboGlobals.bookmark[i].length() > 0) {
					if ((paths == 0) && (OboGlobals.bookmark[i].charAt(2) != '-')) {
						continue;	// first pass: bookmarks with '-' at index 2
					}
					if ((paths == 1) && (OboGlobals.bookmark[i].charAt(2) == '-')) {
						continue;	// second pass: all other bookmarks
					}
					// set item name
					int k = OboGlobals.bookmark[i].lastIndexOf("/");
					if (k >= 0) {
						HashMap<String, Object> listItem = new HashMap<String, Object>();
						listItem.put("item", OboGlobals.bookmark[i].substring(k + 1));
						//--------------------------------------------------------------
						// set item path and add to array
						int j;
						j = OboGlobals.bookmark[i].lastIndexOf(";");
						// Entries without ";" are skipped; the array index appended to sub2 ties
						// each row back to its slot in bookmark.
						if (j >= 0) {
							listItem.put("sub1", OboGlobals.bookmark[i].substring(j + 1, k + 1));
							listItem.put("sub2", OboGlobals.bookmark[i].substring(0, j)
									+ ";" + String.valueOf(i));
							OboGlobals.arrListShow.add(listItem);
						}
					}
				}
			}
		}	
		// Setting the type here also makes sortList leave the two-pass order untouched.
		OboGlobals.listType = OboGlobals.LIST_TYPE_BOOKMARKS;
		return true;
	}	
	//========================================================================================
	// fill the list with folders/m3u playlists and files found in the current folder
	@SuppressLint("SimpleDateFormat")
	public static boolean fillListDir(File[] files) {
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
		OboGlobals.listType = OboGlobals.LIST_TYPE_FILE;
		// A play path shorter than 3 characters counts as no play folder, so no folder gets the
		// play mark.
		boolean isCdPlay = (OboGlobals.cdPlay.toString().length() < 3) ? false : true;
		//--------------------------------------------------------------------------------
		// add folders
		for(int i=0; i < files.length; i++) {
			File file = files[i];
	   		if (file.isDirectory() && !file.isHidden() && file.canRead()) {
	   			// A folder that contains the play path gets the play mark; isCdPlay is then
	   			// cleared so at most one folder is marked.
	   			if (isCdPlay && OboGlobals.cdPlay.toString().contains(file.getAbsolutePath() + "/")) {
	   				addListItemFolder(file.getName(), 1);	// current play folder
	   				isCdPlay = false;
	   			} else if (OboGlobals.prevFolderOnBack.length() > 0 && file.getName().equals(OboGlobals.prevFolderOnBack)) {	   				
	   				addListItemFolder(file.getName(), 2); 	// previous folder on back key
	   				// The folder left with the back key is marked once and the name is cleared so
	   				// later listings do not mark it again.
	   				OboGlobals.prevFolderOnBack = "";
	   			} else {
	   				addListItemFolder(file.getName(), 0);	// any other folder
	   			}
	   		}	   		
		}
		//--------------------------------------------------------------
		// add m3u playlists
		for(int i=0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() && file.canRead()) {
	    	    int k = file.getName().lastIndexOf(".");
	    	    if (k >= 0) {
	    	    	if (OboGlobals.typeListed(OboGlobals.playlistTypes, file.getName().substring(k))) {	    	    	
		   				// Playlists compare the whole path with cdPlay because cdPlay holds the
		   				// playlist's own path when playing from it.
		   				if (OboGlobals.cdPlay.toString().equals(file.getAbsolutePath())) {
		   					addListItemFolder(file.getName(), 1);	// current play playlist -> flag
		   				} else {
		   					addListItemFolder(file.getName(), 0);	// any other playlist
		   				}
	    	    	}
	    	    }
			}
		}
		//----------------------------------------------------------------------
		// add files
		String suffixes = OboGlobals.intDecoding ?
				OboGlobals.supportedTypesSysDec :
				OboGlobals.supportedTypesMPlay;
		// The extra "sub3" shading marker is added only with track colouring mode 3 and a
		// non-default colour theme.
		boolean shade = ((OboGlobals.trackColoring == 3) && (OboGlobals.colorTheme != 0));
		for(int i=0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() && file.canRead()) {
	    	    int k = file.getName().lastIndexOf(".");
	    	    if (k >= 0) {
	    	    	if (OboGlobals.typeListed(suffixes, file.getName().substring(k))) {
	    	        	HashMap<String, Object> listItem = new HashMap<String, Object>();
	    	        	listItem.put("item", file.getName());
	    	        	// Size is bytes divided by 0x100000 (1,048,576), e.g. 3,145,728 bytes
	    	        	// gives "3.00 MB"; the format uses the default locale, so the decimal
	    	        	// separator may vary.
	    	        	listItem.put("sub1", String.format("%.2f", (float) file.length() / 0x100000) + " MB");
	    	        	// The "yyyy-MM-dd HH:mm" text is what sortList reads for the date sorts,
	    	        	// so its layout must not change without changing those substrings.
	    	        	listItem.put("sub2", simpleDate.format(file.lastModified()));
	    	        	if (shade) {
	    	        		listItem.put("sub3", " █");
	    	        	}
	    	        	OboGlobals.arrListShow.add(listItem);
	    	    	}
	    	    }
			}
		}
		//---- sort the list --------------------------
		sortList();
		return true;
	}
	//=====================================================================================
	public static boolean fillListPL(File f, String ccd) {
		// reSort passes null, so the file is rebuilt from the path.
		if (f==null) {
			f = new File(ccd);
		}
		StringBuffer sb = new StringBuffer();
		int start = f.getName().lastIndexOf('.');
		if (start < 0) {
			return false;
		}
		sb.setLength(0);
		sb.append(f.getName().substring(start));
		// Only suffixes listed in playlistTypes are read; anything else returns false and leaves
		// arrListShow as the caller left it.
		if (!OboGlobals.typeListed(OboGlobals.playlistTypes, sb.toString())) {
			return false;
		}
		OboGlobals.strBufMoveItem.setLength(0);
		String encoding = "windows-1252";
		// An m3u8 suffix defaults to UTF-8, other playlists to windows-1252, before the content
		// check below may override it.
		if (sb.toString().toLowerCase().contains("m3u8")) {
			encoding = "UTF-8";
		}
		sb.setLength(0);
		start = 0;
		String decodeSuffixes = OboGlobals.intDecoding ? 
				OboGlobals.supportedTypesSysDec : 
				OboGlobals.supportedTypesMPlay;
		BufferedReader reader = null;
	  	try {
	  		//=== detect Unicode encoding ==========================================
	  		reader = new BufferedReader(
	  				new InputStreamReader(new FileInputStream(f), "windows-1252"));
	  		String line = reader.readLine();
	  		try {
		  		if (line != null) {
		  			// A leading 0xfe, 0xff or zero byte is taken as UTF-16 big-endian; a zero
		  			// second character switches to little-endian.
		  			if ((line.charAt(0) == (char) 0xfe) || 
		  					(line.charAt(0) == (char) 0xff) ||
		  					(line.charAt(0) == 0)) {
		  				encoding = "UTF-16"; /* big-endian */ 			
		  			}
		  			// An empty or one-character first line throws here, and the empty catch keeps
		  			// whatever encoding was chosen so far.
		  			if (line.charAt(1) == 0) {
		  				encoding = "UTF-16LE";
		  			}
		  			if ((line.length() >= 3) && (line.substring(0, 3).equals("\u00ef\u00bb\u00bf"))) {
		  				// start=1 marks that the decoded byte order mark is still the first
		  				// character of the first line and must be dropped in the loop below.
		  				start = 1;
		  				encoding = "UTF-8";
		  			}
		  		}
	  		} catch (Exception e) {
	  			
	  		}
	  		reader.close(); 
			//=== read lines(tracks) ==================================================
	  		reader = new BufferedReader(
	  				new InputStreamReader(new FileInputStream(f), encoding));
			while ((line = reader.readLine()) != null) {
				if (start == 1) {
					line = line.substring(1, line.length());
					start = 0;
				}
				// Lines under 5 characters are too short for a usable track or tag and are
				// skipped, as are blank lines.
				if (line.length() < 5) {
					continue;
				}
				if (line.contains("#EXTINF")) {
					//--- set title (to sb) if available
					int k = line.lastIndexOf(',');
					if (k > 0) {
						sb.setLength(0);
						sb.append(line.substring(k + 1));
					}
					continue;
				}
				if (line.charAt(0) == '#') {
					continue;
				}
				// positions of dots to check trackname suffix
				int k = line.lastIndexOf(".");
				if (k < 0) {
					// trackname without suffix
					continue;
				}
				boolean streaming = line.startsWith("http");
				if (streaming || 
						((line.length() - k <= 5 && OboGlobals.typeListed(decodeSuffixes, line.substring(k))))) {
					HashMap<String, Object> listItem = new HashMap<String, Object>();
					// Backslashes are turned into "/" so playlists written with Windows paths
					// split into folder and name.
					line = line.replace('\\', '/');
					k = line.lastIndexOf('/') + 1;
					if (streaming) {
						// playlist contains url  line
						listItem.put("sub1", line);
						//--- set title
						if (sb.length() > 0) {
							// Only stream rows use the #EXTINF title; file rows always show their
							// file name.
							listItem.put("item", sb.toString());
						} else {
							listItem.put("item", nameFromUrl(line));
						}
					} else {
						//--- check for absolute paths in track line
						if (!line.startsWith("/")) {
							//--- path relative to playlist position
							int j = OboGlobals.cd.lastIndexOf("/");
							if (j >= 0) {
								listItem.put("sub1", OboGlobals.cd.substring(0, j + 1) + line.substring(0, k));
							}
						} else {
							// we have an absolute path here
							listItem.put("sub1", line.substring(0, k));
						}
						listItem.put("item", line.substring(k));
					}	
					listItem.put("sub2", "");											
	    			sb.setLength(0);
					OboGlobals.arrListShow.add(listItem);	    			
	    			
				}
			}
			reader.close();
		} catch (IOException e) {
			try {if (reader != null) reader.close();} catch (IOException x) {}
			// A read error returns false without setting listType, leaving any rows already added
			// in arrListShow.
			return false;
		}
	  	// Rows keep file order here; sortList is not called, so reSort re-reads the file to
	  	// restore this order.
	  	OboGlobals.listType = OboGlobals.LIST_TYPE_PLAYLIST;
		return true;
	}
	//===========================================================================================
	// get a filename only string from a url
	public static String nameFromUrl(String p) {
		String result = "Stream";
		try {
			int j = p.lastIndexOf('/') + 1;
			result = (p.substring(j).length() > 0) ?
					p.substring(j) :
					p.substring(p.indexOf('/') + 2, p.indexOf('.', p.indexOf('.') + 1)); 
		} catch (Exception e) {}
		return result;
	}
	//===========================================================================================
	// play a file path selected in the list or a single fileName
	public static boolean playFileNameFromList(String fName, String fPath, int position, int dLength) {
		OboGlobals.fileName.setLength(0);
		String trackName = "";
		// Playlist and bookmark rows carry their own path in fPath; folder rows are rebuilt from
		// cd.
		if (OboGlobals.listType > OboGlobals.LIST_TYPE_FILE) {
			//=== track is from a playlist item (listType 1) or bookmarks (listType 2) ====================
			if (fPath.length() < 3) {
				return false;
			}
			// A path over 10 characters with "://" is a stream: the URL is played as it is and the
			// row's name is passed on as the track title.
			if ((fPath.length() > 10) && (fPath.contains("://"))) {
				OboGlobals.fileName.append(fPath);	// streaming source in playlist
				trackName = fName;
			} else {
				OboGlobals.fileName.append(fPath);
				// fPath may already be a full file path; the name is added only when fPath ends
				// with a folder separator.
				if (fPath.endsWith("/")) {
					OboGlobals.fileName.append(fName);
				}
			}
		} else {
			//=== track is from "ListDir" (listType 0) ===============================================
			if (fName.length() < 4) {
				return false;
			}
			// cd is expected to end with "/" here, as the other folder-list code keeps it.
			OboGlobals.fileName.append(OboGlobals.cd);
			OboGlobals.fileName.append(fName);
		}
		OboGlobals.cdPlay.setLength(0);
		// For playlist and bookmark rows the play folder is the folder of the resolved file; for
		// folder lists it is cd.
		if (OboGlobals.listType >= OboGlobals.LIST_TYPE_BOOKMARKS) {	// List PL/BM
			int ii = OboGlobals.fileName.lastIndexOf("/");
			if (ii > 0) {									
				OboGlobals.cdPlay.append(OboGlobals.fileName.substring(0, ii + 1));				
			} 
		} else {
			OboGlobals.cdPlay.append(OboGlobals.cd);
		}
		// The position is stored before playback starts so the list highlights the new track after
		// the refresh below.
		OboGlobals.listTrackPosition = position;
		boolean result = false;
		// Without a bound service nothing is played and false is returned, but the display refresh
		// and audio focus call still run.
		if (OboActivity.isServiceBound()) {
			result = OboPlay.playInit(OboGlobals.fileName.toString(), dLength, trackName);
		}
		OboActivity.setDisplay(0, false);
		OboGlobals.adapterList.notifyDataSetChanged();	
		OboActivity.requestReleaseAudioFocus(false);
		return result;
	}
	//========================================================================================
	public static void reSort(int n) {
		//--- set sort method and re-sort the data array
		OboGlobals.sortMethod = n;
		// Date sorts do not reorder playlist rows (the comparator returns 0 for them), so the
		// playlist is re-read to get back its file order.
		if ((OboGlobals.listType==OboGlobals.LIST_TYPE_PLAYLIST) && ((OboGlobals.sortMethod == 4) || 
				(OboGlobals.sortMethod == 5))) {
			//--- sorting by date: re-read the m3u playlist
			OboGlobals.arrListShow.clear();
			OboLists.fillListPL(null, OboGlobals.cd.toString());
		} else {
			sortList();
		}
		// Row indexes change with the new order, so selections and track positions are rebuilt.
		if (OboGlobals.arrListSelection.size() > 0) {
			OboGlobals.arrListSelection.clear();
		}			
		OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
		OboGlobals.listTrackPositionHistory = OboNavigation.historyTrackPosition();
		OboGlobals.adapterList.notifyDataSetChanged();	
	}
	//=========================================================================================
	// scan all files under file d(irectory) for substring titleSearch
    private static void scanFiles(File d, String titleSearch) {
		// listFiles returns null for unreadable folders or non-directories, which ends this branch
		// of the recursion.
		File[] files = d.listFiles();
		if (files == null) {
			return;
		}
		String suffixes = OboGlobals.intDecoding ?
			OboGlobals.supportedTypesSysDec :
			OboGlobals.supportedTypesMPlay;
		for (File file : files) {
			if (file.isHidden() || !file.canRead()) {
				continue;
			}
       		// Recursion goes into every readable, non-hidden subfolder, so a large tree is walked
       		// in full on this thread.
       		if (file.isDirectory()) {
       			scanFiles(file, titleSearch);
       			continue;
       		}
			// Both sides are lowercased, so the search ignores case.
			if (file.getName().toLowerCase().contains(titleSearch.toLowerCase())) {
    	    	int k = file.getName().lastIndexOf(".");
    	    	if (k >= 0) {
    	    		if (OboGlobals.typeListed(suffixes, file.getName().substring(k))) {
    	        	   	HashMap<String, Object> listItem = new HashMap<String, Object>();
    	        	   	listItem.put("item", file.getName());
    	        	   	// sub1 is the parent path up to and including the last "/", the form
    	        	   	// playFileNameFromList expects for playlist rows.
    	        	   	listItem.put("sub1", file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1));
    	        	   	listItem.put("sub2", "");
    	        	   	OboGlobals.arrListShow.add(listItem);        	     	
    	    		}
    	    	}
       		}
    	}	
    }
	//=========================================================================================
	// search the files below a folder for a name substring
	public static void searchFiles(String ccd, String titleSearch, boolean fillList) {
	   	// Results go into the internal playlist view: the current listing is saved into
	   	// arrListFile by switchPlaylist first.
	   	if (!OboGlobals.inPlaylist) {
	   		switchPlaylist(true);
	    }
	    OboGlobals.playPathFolderPresent = false;	// will also be set to true by addListItemFolder
	    if (fillList) {
	    	// With fillList true the shown playlist rows are replaced by the results; false
	    	// appends to them. Leaving the playlist later stores these rows in arrListPL.
	    	OboGlobals.arrListShow.clear();
	    }	
		File cdFolder = new File(ccd);
		if (cdFolder.exists()) {
		  	if (cdFolder.isDirectory()) {
    			scanFiles(cdFolder, titleSearch);
			}
		  	// The refresh and position lookup run only when the start path exists.
		  	OboGlobals.adapterList.notifyDataSetChanged();	
			OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex();
			OboNavigation.ensureVisible();	
			if (!OboPlay.playing) {
				OboActivity.setDisplay(0, true);// refresh
			}
		} 	
	}
	//========================================================================================
	@SuppressLint("NewApi")
	private static void showStartFolders() {		
		//-- addition for Android 4.4 KitKat -------
		if (Build.VERSION.SDK_INT >= 19) {	
			// Each app-specific storage dir lies below a volume root; the part before "Android"
			// gives that root, e.g. "/storage/emulated/0/Android/data/..." gives
			// "storage/emulated/0".
			File[] fl = OboActivity.oboContext.getExternalFilesDirs(null);
			if (fl != null) {
				String p;
				int l;
				for (int i=0; i < fl.length; i++) {
					if (fl[i] != null) {	// entries can be null
						p = fl[i].getAbsolutePath();
						l = p.indexOf("Android");	// use the path part before "Android"
						if (l >= 3) {
							// Names are stored without the leading "/" so they compare equal to
							// root folder names from listFiles and duplicates are caught by
							// startFolderPresent.
							addListItemFolder(p.substring(1, l-1), 0);
						}
					}
				}
			}
		}
		String folder;
		//-- start folders for all Android versions
		try {
			// Any exception in this block skips the remaining Environment and variable lookups but
			// not the root scan below.
			folder = Environment.getExternalStorageDirectory().getAbsolutePath();
			if ((folder != null) && (folder.length() > 1) && (!startFolderPresent(folder.substring(1)))) {
				addListItemFolder(folder.substring(1), 0);
			}
			//--- Music folders --------------------------------------
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
					.getAbsolutePath();
			if ((folder != null) && (folder.length() > 1)) {
				if (!startFolderPresent(folder.substring(1))) {
					addListItemFolder(folder.substring(1), 0);
				}
			}
			//--- Podcasts folders -----------------------------------
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
					.getAbsolutePath();
			if ((folder != null) && (folder.length() > 1)) {
				if (!startFolderPresent(folder.substring(1))) {
					addListItemFolder(folder.substring(1), 0);
				}
			}		
			//--- ? SD card ------------------------------------------
			folder = System.getenv("SECONDARY_STORAGE");
			if ((folder != null) && (folder.length() > 1)) {
				if (!startFolderPresent(folder.substring(1))) {
					addListItemFolder(folder.substring(1), 0);
				}
			} 
			folder = System.getenv("EXTERNAL_SDCARD_STORAGE");
			if ((folder != null) && (folder.length() > 1)) {
				if (!startFolderPresent(folder.substring(1))) {
					addListItemFolder(folder.substring(1), 0);
				}
			} 
		} catch (Exception e) {}
		//---- Android root folders ------------------------------------
		File dirRoot = new File("/");	
	    File[] filesRoot  = dirRoot.listFiles();
	    if (filesRoot != null) {
		    // Root folders with these names are not offered as start folders.
		    String[] rFolders = new String[] {"acct", "d", "dev", "etc", "proc", "sys", 
		    		"preload", "lib", "factory", "efs", "ffu", "firmware", "customize", "dsp", "fsg"};
	    	for(int i=0; i < filesRoot.length; i++){
	    		File file = filesRoot[i];
	    		if (file == null) {
	    			continue;
	    		}
	       		if (file.isDirectory() && !file.isHidden() && file.canRead()) {
		    		folder = file.getName();
		    		if (folder != null) {
		    			boolean systemFolder = false;
		    			for (int j = 0; j < rFolders.length; j++) {
		    				if (folder.equals(rFolders[j])) {
		    					systemFolder = true;
		    				}
		    			}	    			
		    			if (!systemFolder) {
			   				if (!startFolderPresent(folder)) {
				 				addListItemFolder(folder, 0);
				 			}
		    			}
		    		}
	       		}
	        }
	    }
	    //--- other possible start/card folders------------------------------------------
	    if (!startFolderPresent("mnt")) {
	    	addListItemFolder("mnt", 0);
	    }
	    if (!startFolderPresent("storage")) {
	    	addListItemFolder("storage", 0);
	    }
	    if (!startFolderPresent("system")) {
	    		addListItemFolder("system", 0);
	    	}
	    //----------------------------------------------
	    sortList();
	}
	//========================================================================================
	private static void sortList() {
		// sort the array
		if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS) {
			return;	// don't re-sort bookmarks
		}
		// Method 6 shuffles first; because Collections.sort is stable and the comparator returns 0
		// between tracks for method 6, the shuffled track order stays while folders still come
		// first.
		if (OboGlobals.sortMethod == 6) {
			Collections.shuffle(OboGlobals.arrListShow);
		}
		Collections.sort(OboGlobals.arrListShow, new Comparator<HashMap<String, Object>>() {
			@Override
			public  int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
				int result = 0;
				// Rows with empty "sub1" (folders, playlists, start folders) always sort before
				// the rest, and among themselves by name ignoring case.
				if ((object1.get("sub1").toString().length() == 0) && 
						(object2.get("sub1").toString().length() > 0)) {
						result = -1; 
				} else if ((object2.get("sub1").toString().length() == 0) &&
						(object1.get("sub1").toString().length() > 0)){
					result = 1;
				} else if ((object1.get("sub1").toString().length() == 0) &&
						(object2.get("sub1").toString().length() == 0)) {
					result = object1.get("item").toString().compareToIgnoreCase(object2.get("item").toString());
				} else if (OboGlobals.sortMethod != 6) switch (OboGlobals.sortMethod) {
					// Method 1 is name descending, ignoring case.
					case 1: result = object2.get("item").toString().compareToIgnoreCase(object1.get("item").toString());
					break;
					case 2: 
					case 3: {
						String pfad1;
						String pfad2;
						// Methods 2 and 3 compare the date text in folder lists and the full path
						// otherwise; 3 reverses the order.
						if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) {
							pfad1 = object1.get("sub2").toString();
							pfad2 = object2.get("sub2").toString();
						} else {
							pfad1 = object1.get("sub1").toString() + object1.get("item").toString();
							pfad2 = object2.get("sub1").toString() + object2.get("item").toString();
						}
						result = (OboGlobals.sortMethod == 3) ? (pfad2.compareTo(pfad1)) : (pfad1.compareTo(pfad2));
						}
					break;
					case 4: 
					case 5: {
						if (OboGlobals.listType == OboGlobals.LIST_TYPE_PLAYLIST) {
							// Playlist rows return 0 here, keeping their read order for the date
							// methods.
							break;
						}
						if (OboGlobals.listType == OboGlobals.LIST_TYPE_FILE) {
							String pfad1 = object1.get("sub2").toString();
							String pfad2 = object2.get("sub2").toString();
							// The date text is rearranged to month, year, then day and time, e.g.
							// "yyyy-MM-dd HH:mm" becomes "MM" + "yyyy" + "dd HH:mm" before
							// comparing; 5 is descending.
							result = (OboGlobals.sortMethod == 5) ? ((pfad2.substring(5, 7) + pfad2.substring(0, 4) + pfad2.substring(8, 16))
								.compareTo(pfad1.substring(5, 7) + pfad1.substring(0, 4) + pfad1.substring(8, 16)))
								: ((pfad1.substring(5, 7) + pfad1.substring(0, 4) + pfad1.substring(8, 16))
								.compareTo(pfad2.substring(5, 7) + pfad2.substring(0, 4) + pfad2.substring(8, 16)));
						} else {
							result = object1.get("item").toString().
									compareToIgnoreCase(object2.get("item").toString());
						}
						}
					break;	
					// Method 0 and any unlisted value sort by name ascending, ignoring case.
					default:  result = object1.get("item").toString().
							compareToIgnoreCase(object2.get("item").toString());
				}
				return result;
			}
		});
	}
	//========================================================================================
	// check if a folder is present in the list
    private static boolean startFolderPresent(String line) {
		boolean result = false;
		HashMap<String, Object> listItem;
      	// A linear scan over the shown rows; only the "item" text is compared, so a folder name
      	// listed twice in different roots is added once.
      	for (int j = 0; j < OboGlobals.arrListShow.size(); j++) {
       	 	listItem = OboGlobals.arrListShow.get(j);
       	 	if ((listItem.get("item") != null) && listItem.get("item").equals(line)) {
       	 		result = true;
       	 		break;
       	 	}
       	}
     	return result; 
     }
	//================================================================================================
	// switch to or back from a playlist
	public static void switchPlaylist(boolean to) {
		// Any pending move refers to indexes of the list being left, so it is cleared.
		OboGlobals.strBufMoveItem.setLength(0);
		if (to) {
	    	//--- switch to playlist
	    	OboGlobals.inPlaylist = true;
	    	// The current list and its type are saved so switching back restores them exactly,
	    	// including listNumFolders.
	    	OboGlobals.saveListType = OboGlobals.listType;
	    	OboGlobals.saveListNumFolders = OboGlobals.listNumFolders;
	    	OboGlobals.listNumFolders = 0;
	    	OboGlobals.listType = OboGlobals.LIST_TYPE_INTPLAYLIST;
	    	OboGlobals.arrListFile.clear();
	   		OboGlobals.arrListFile.addAll(OboGlobals.arrListShow);
	   		OboGlobals.arrListShow.clear();
	    	// The playlist view shows a copy of arrListPL; edits are made on arrListShow and
	    	// written back to arrListPL only when switching back.
	    	OboGlobals.arrListShow.addAll(OboGlobals.arrListPL);      	        		
    		OboActivity.setDisplay(0, true);	// normal
    		// The playlist button is tinted while the playlist is shown and cleared when leaving
    		// it.
    		OboActivity.buttonPlaylist.setColorFilter(0x80007fff);
	    } else {
	    	//--- back from playlist
	    	OboGlobals.inPlaylist = false;	   	
	    	OboGlobals.listNumFolders = OboGlobals.saveListNumFolders;
	    	OboGlobals.listType = OboGlobals.saveListType;
	    	OboGlobals.arrListPL.clear();
	   		// The shown rows, with any edits, become the new internal playlist before the saved
	   		// file list is restored.
	   		OboGlobals.arrListPL.addAll(OboGlobals.arrListShow);
	   		OboGlobals.arrListShow.clear();
	    	OboGlobals.arrListShow.addAll(OboGlobals.arrListFile);            	       		
    		OboActivity.setDisplay(0, true);	// normal
    		OboActivity.buttonPlaylist.clearColorFilter();
	    }      	
	}

	
}
