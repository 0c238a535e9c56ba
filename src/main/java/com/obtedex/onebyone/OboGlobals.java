package com.obtedex.onebyone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OboGlobals - Static final and global String- and List-Variables
 * 
 * Contains:
 * Static final Strings for supported playable types and to mark current (playing)
 * and last directory
 * Global variables for enhancer parameters and the shared list state
 * ListView and List of HashMaps for the adapter
 * Loading, saving, export and import of the preferences
 */
public class OboGlobals {
// list types
	public final static int LIST_TYPE_FILE = 0;
	public final static int LIST_TYPE_PLAYLIST = 1;
	public final static int LIST_TYPE_BOOKMARKS = 2;
	public final static int LIST_TYPE_INTPLAYLIST = 3;
	// maximum number of stored bookmarks
	public final static int MAX_BOOKMARKS = 30;
	// limitations for multiple resume values
	public final static int MAX_HISTORY = 10;
	// supported audio extensions
	public final static String supportedTypesMPlay =	".mp2.mp3.mp4.m4a.aac.flac.ogg.wav.opus.mkv.mid";
	// extensions supported by the system decoder
	public final static String supportedTypesSysDec =	".mp2.mp3.mp4.m4a.aac.flac.ogg.wav.opus.mkv";
// markers for the playing folder and the parent folder in the file list
	public final static String dirMarkPlay =		"[ > ]";
	public final static String dirMarkLast =	"[ .. ]";
// supported playlist types	
	public final static String playlistTypes = ".m3u.m3u8";
	// true when a suffix such as ".MP3" is a whole entry of one of the type lists above
	public static boolean typeListed(String types, String suffix) {
		return (types + ".").contains(suffix.toLowerCase() + ".");
	}
	public static boolean fastPlaying;
	public static boolean multiResume;
	public static boolean openingContextMenu;
	public static boolean playPathFolderPresent;
	public static int resumePosition;
	public static int resumePosHistory;
	public static int listTrackPositionHistory;
	public static int listTrackPosition;
	public static int contextMenuType;
	public static int titleCountdown;
		// current file and folders
	public static StringBuffer fileName;
	public static StringBuffer cd;
	public static StringBuffer cdPlay;
	public static StringBuffer strBufDelete;
	public static StringBuffer strBufMenu;
	public static StringBuffer strBufMoveItem;
	public static StringBuffer strBufMoveSub1;
	public static StringBuffer strBufMoveSub2;
	public static StringBuffer strBufSearch;
	
// list contents
	public static ArrayList<HashMap<String, Object>> arrListFile;
	public static ArrayList<HashMap<String, Object>> arrListPL;
	public static ArrayList<HashMap<String, Object>> arrListShow;
	public static ArrayList<Boolean> arrListSelection;
// global access to list- adapter and view
	public static ListView listView;
	public static SimpleAdapter adapterList;
		// stored enhancer strings
	public static StringBuffer enh2Import;
	public static StringBuffer enh1Own;
		// storage for up to 30 bookmarks
	public static StringBuffer[] bookmark;
		// storage for 10 files for multi resume
	public static StringBuffer[] history;
	public static String prevFolderOnBack;
// user preferences
		// color theme index (default 6)
	public static int colorTheme;
		// track coloring
	public static int trackColoring;
		// font size
	public static int fontSize;
		// control arrangement
	public static int controlLayout;
		// longpress and select action
	public static int longpressAction;
	public static int selectAction;
	public static int prevkeyAction;
		// auto-save settings
	public static boolean autoSave;
		// volume key handling
	public static boolean volumeKeys;
		// audio focus handling
	public static boolean audioFocus;
		// repeat mode
	public static int repeatMode;
		// lock keys
	public static boolean lockKeys;
		// skip time (default 15)
	public static int skipTime;
		// sort bookmark entries
	public static boolean bookmarkSort;
		// search subfolders
	public static boolean searchDirs;
		// volume keys skip tracks
	public static boolean volumeSkip;
		// fast play level
	public static int fastPlayLevel;
		// decoding by the system codec (preference sys_codec)
	public static boolean intDecoding;
		// enable the enhancer
	public static boolean dspEnable;
		// dsp-preset
	public static int dspPreset;
		// gap removal
	public static boolean gapkill;
		// fade out on stop
	public static boolean fadeOnStop;
		// stop after x minutes
	public static int sleeptimerMin;
	public static int listNumFolders;
		// disable translation
	public static boolean disableTranslation;
	public static int saveListNumFolders;
		// playlist active
	public static boolean inPlaylist;
	public static boolean mono50;
	public static int saveListType;
		// current list type
	public static int listType;
		// gapless preset
	public static int overlap;
		// action on disconnect (default 0)
	public static int stopConnect;
		// sort method of the directory list
	public static int sortMethod;
// set after the final save, blocks further saves
	private static boolean quitSaved;
// classes that may occur in an exported preferences map
	private static final List<String> importClasses = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Number");

	// call this to initialize variables afore first reading preferences
	public static void initGlobals(){
		// This must run before settingsLoad. Loading appends to these buffers and fills bookmark
		// and history slot by slot, which needs every element allocated here.
		quitSaved = false;
		fileName = new StringBuffer();
		fileName.ensureCapacity(400);
		resumePosition = 0;
		sortMethod = 0;
		repeatMode = 0;
		selectAction = 0;
		longpressAction = 5;
		prevkeyAction = 0;
		fontSize = 0;
		trackColoring = 0;
		colorTheme = 6;
		skipTime = 15;
		lockKeys = false;
		bookmarkSort = false;
		searchDirs = false;
		controlLayout = 0;
		intDecoding = false;
		// system decoding by default on Android 4.2 (API 17) and later
		if (Build.VERSION.SDK_INT > 16) intDecoding = true;
		dspEnable = false;
		gapkill = false;
		autoSave = false;
		sleeptimerMin = 60;
		fastPlaying = false;
		fastPlayLevel = 0;
		dspPreset = 8;
		overlap = 0;
		disableTranslation = false;
		fadeOnStop = false;
		stopConnect = 0;
		audioFocus = true;
		enh2Import = new StringBuffer();
		enh1Own = new StringBuffer();
		// Every slot gets an empty buffer so load and save can call append and length without null
		// checks.
		bookmark = new StringBuffer[MAX_BOOKMARKS];
		for (int i=0; i<MAX_BOOKMARKS; i++) bookmark[i] = new StringBuffer("");
		multiResume = false;
		resumePosHistory = 0;
		listTrackPositionHistory = -1;
		history = new StringBuffer[MAX_HISTORY];
		for (int i=0; i<MAX_HISTORY; i++) history[i] = new StringBuffer("");
		cd = new StringBuffer();
		cd.ensureCapacity(400);
		cdPlay = new StringBuffer();
		cdPlay.ensureCapacity(400);
		listTrackPosition = -1;
		strBufDelete = new StringBuffer();
		strBufDelete.ensureCapacity(400);
		strBufMenu = new StringBuffer();
		strBufMenu.ensureCapacity(400);
		strBufMoveItem = new StringBuffer();
		strBufMoveSub1 = new StringBuffer();
		strBufMoveSub2 = new StringBuffer();
		strBufSearch = new StringBuffer();
		openingContextMenu = false;
		contextMenuType = 0;
		inPlaylist = false;
		prevFolderOnBack = "";
		arrListShow = new ArrayList<HashMap<String, Object>>();
		arrListFile = new ArrayList<HashMap<String, Object>>();
		arrListPL = new ArrayList<HashMap<String, Object>>();
     	arrListSelection = new ArrayList<Boolean>();
	}
	public static String dspPresetToString(){
	// enhancer presets
		switch(dspPreset){
 // presets 1-9 are fixed, 10 is the own preset, 11 the imported one
			case  0:	break;
			
			// Presets 1 to 3 use the short space-separated form, and 4 to 9 the longer form with
			// sections joined by "##".
			case  1:	return ("st000 hp000 ma078 up000 do039 th100");
			case  2:	return ("st000 hp000 ma078 up029 do082 th026");
			case  3:	return ("st020 hp040 ma056 up092 do079 th019");

			case  4:	return ("enh2_1=m---f00300f03000f00000------------l020s020##enh2_2=----m067u051d088t046m067u051d085t051m045u048d085t013m022u058d085t009--##enh2_lim=l-s---th240re040ce300kn055ra201at025ho000");
			case  5:	return ("enh2_1=m---f00300f03000f00000------------l020s020##enh2_2=----m067u037d088t046m067u037d085t051m045u037d085t012m022u058d085t009--##enh2_lim=l-----th240re080ce300kn060ra201at025ho000");
			case  6:	return ("enh2_1=m---f00300f02500f05000------------l020s020##enh2_2=----m067u055d090t049m067u055d085t051m045u055d085t016m033u055d085t009--##enh2_lim=l-s---th240re040ce300kn055ra201at025ho000");
			case  7:	return ("enh2_1=ma--f00250f02200f05000------------l014s027##enh2_2=----m056u063d090t047m067u059d085t061m055u053d085t051m044u045d085t030--##enh2_lim=l-h---th240re040ce300kn060ra201at025ho000");
			case  8:	return ("enh2_1=ma--f00250f01600f05000------------l014s025##enh2_2=----m017u071d087t056m017u084d081t050m017u076d077t038m017u065d074t031--##enh2_lim=l-h---th280re050ce300kn020ra201at016ho000");
			case  9:	return ("enh2_1=m---f00120f00500f04500------------l015s025##enh2_2=----m056u063d088t049m067u054d088t055m055u046d088t047m039u039d090t014--##enh2_lim=l-s---th240re038ce300kn075ra201at020ho000");

			// These return whatever was loaded, which is an empty string if the preference was
			// never set.
			case  10:	return (enh1Own.toString());
			case  11:	return (enh2Import.toString());
			default:	break;
		}
		// Case 0 and any value outside 1 to 11 end up here.
		return ("st000 hp045 ma067 up096 do079 th026");
	}
	// used at program start and for preferences import
	public static void settingsLoad(boolean eraseValues){
		// getting global preferences ...
		SharedPreferences settings2Load = PreferenceManager.getDefaultSharedPreferences(OboActivity.oboContext);
		volumeKeys = settings2Load.getBoolean("volume_keys", false);
		lockKeys = settings2Load.getBoolean("lock_keys", false);
		searchDirs = settings2Load.getBoolean("search_dirs", false);
		bookmarkSort = settings2Load.getBoolean("bookmark_sort", false); 
		volumeSkip = settings2Load.getBoolean("volume_skip", false);
		intDecoding = settings2Load.getBoolean("sys_codec", true);
		dspEnable = settings2Load.getBoolean("dsp_enable", false);
		gapkill = settings2Load.getBoolean("gap_kill", false);
		fadeOnStop = settings2Load.getBoolean("fade_out", false);
		autoSave = settings2Load.getBoolean("auto_save", false);
		disableTranslation = settings2Load.getBoolean("disable_trans", false);
		multiResume = settings2Load.getBoolean("multi_resume", false);
		audioFocus = settings2Load.getBoolean("audio_focus", true);
		// These values are stored as strings, so settingsSave must write them with
		// Integer.toString and an import must keep them as String entries.
		repeatMode = Integer.parseInt(settings2Load.getString("repeat_mode", "0"));
		selectAction = Integer.parseInt(settings2Load.getString("select_action", "0"));
		longpressAction = Integer.parseInt(settings2Load.getString("longpress_action", "5"));
		prevkeyAction = Integer.parseInt(settings2Load.getString("prevkey_action", "0"));
		trackColoring = Integer.parseInt(settings2Load.getString("track_coloring", "0"));
		colorTheme = Integer.parseInt(settings2Load.getString("color_theme", "6"));
		fontSize = Integer.parseInt(settings2Load.getString("font_size", "0"));
		controlLayout = Integer.parseInt(settings2Load.getString("control_layout", "0"));
		// Only skip_time is guarded, and an unparsable value keeps the previous skipTime. The
		// other integer keys throw NumberFormatException out of this method.
		try{skipTime = Integer.parseInt(settings2Load.getString("skip_time", "15"));}
		catch(Exception e){}
		sleeptimerMin = Integer.parseInt(settings2Load.getString("sleep_timer", "60"));
		stopConnect = Integer.parseInt(settings2Load.getString("stop_connect", "0"));
		fastPlayLevel = Integer.parseInt(settings2Load.getString("fast_level", "0"));
		overlap = Integer.parseInt(settings2Load.getString("gapless_preset", "0"));

		// load the stored state (file, lists, bookmarks, history) only when requested
		if (eraseValues){
			fileName.append(settings2Load.getString("filename", ""));
			cdPlay.append(settings2Load.getString("cdplay", ""));
				// resumePosition to pass-on when starting next time
			resumePosition = settings2Load.getInt("resumepos", 0);
			sortMethod = settings2Load.getInt("dirsort", 0);
			
			dspPreset = Integer.parseInt(settings2Load.getString("dsp_preset", "8"));
			enh2Import.append(settings2Load.getString("enh2_import", ""));
			enh1Own.append(settings2Load.getString("enh1_own", ""));
			
			// Keys that were never written return "" and leave the slot empty.
			for (int i = 0; i < MAX_BOOKMARKS; i++){
				String posString = settings2Load.getString("bookmark"+String.valueOf(i), "");
				if (posString != null) bookmark[i].append(posString);
			}

			arrListPL.clear();
	    	// The count is kept as a string. A non-numeric value throws NumberFormatException
	    	// before any row is added.
	    	int plSize = Integer.parseInt(settings2Load.getString("playlist_size", "0"));
	    	for (int i=0; i < plSize; i++){
				String playlistStr = settings2Load.getString("playlist"+String.valueOf(i), "");
	    		String lastDir;
	 			HashMap<String, Object> doubleRow = new HashMap<String, Object>();
	 			// For stream URLs sub1 keeps the whole URL and only the display name is derived,
	 			// so settingsSave writes sub1 alone.
	 			if (playlistStr.startsWith("http")){
	    		    doubleRow.put("sub1", playlistStr);
	    		    doubleRow.put("item", OboLists.nameFromUrl(playlistStr));
	 			}
	 			else{
		    		// A local entry is split after its last slash: "/music/a/b.mp3" gives item
		    		// "b.mp3" and sub1 "/music/a/", and settingsSave joins them back. Entries
		    		// without a slash are skipped, so the list can hold fewer rows than
		    		// playlist_size.
		    		int lastDirPos = playlistStr.lastIndexOf("/");
					if (lastDirPos < 0) continue;
		    		lastDir = playlistStr.substring(lastDirPos + 1);
		 			doubleRow.put("item", lastDir);
		 			lastDir = playlistStr.substring(0, lastDirPos + 1);
	 	    	    doubleRow.put("sub1", lastDir);
	 			}
				doubleRow.put("sub2", "");
	    		arrListPL.add(doubleRow);
	    	}
			// multiResume is read above, so history is only restored when the option is on.
			// settingsSave writes it under the same condition, compacted like the bookmarks.
			if (multiResume) for (int i = 0; i < MAX_HISTORY; i++){
				String posString = settings2Load.getString("history"+String.valueOf(i), "");
				history[i].append(posString);
			}
		}
	}

	// saves all settings; after a final save further calls are ignored
	public static void settingsSave(boolean finalSave){
		// After a final save every later call returns here, including non-final ones. The flag is
		// set before writing, so a failing final save is not retried.
		if (quitSaved) return;	// only allowed once !!
		else if (finalSave) quitSaved = true;
			
		SharedPreferences.Editor settings;
		SharedPreferences settings2Save = PreferenceManager.getDefaultSharedPreferences(OboActivity.oboContext);
		settings = settings2Save.edit();

		// clear all in any case at first
		settings.clear().commit();

		settings.putString("filename", fileName.toString());
		settings.putString("cdplay", cdPlay.toString());
		settings.putBoolean("volume_keys", volumeKeys);
		settings.putBoolean("lock_keys", lockKeys);
		settings.putBoolean("search_dirs", searchDirs);
		settings.putBoolean("bookmark_sort", bookmarkSort);
		settings.putBoolean("volume_skip", volumeSkip);
		settings.putBoolean("sys_codec", intDecoding);
		settings.putBoolean("dsp_enable", dspEnable);
		settings.putBoolean("gap_kill", gapkill);
		settings.putBoolean("fade_out", fadeOnStop);
		settings.putBoolean("auto_save", autoSave);
		settings.putBoolean("disable_trans", disableTranslation);
		settings.putBoolean("multi_resume", multiResume);
		settings.putBoolean("audio_focus", audioFocus);
		
		// resumepos and dirsort are stored as ints, unlike the other numeric settings, and
		// settingsLoad reads them with getInt.
		settings.putInt("resumepos", resumePosition);
		settings.putInt("dirsort", sortMethod);

		settings.putString("repeat_mode", Integer.toString(repeatMode));
		settings.putString("select_action", Integer.toString(selectAction));
		settings.putString("longpress_action", Integer.toString(longpressAction));
		settings.putString("prevkey_action", Integer.toString(prevkeyAction));
		settings.putString("track_coloring", Integer.toString(trackColoring));
		settings.putString("color_theme", Integer.toString(colorTheme));
		settings.putString("font_size", Integer.toString(fontSize));
		settings.putString("control_layout", Integer.toString(controlLayout));
		settings.putString("skip_time", Integer.toString(skipTime));
		settings.putString("sleep_timer", Integer.toString(sleeptimerMin));
		settings.putString("stop_connect", Integer.toString(stopConnect));
		settings.putString("fast_level", Integer.toString(fastPlayLevel));
		settings.putString("gapless_preset", Integer.toString(overlap));
		settings.putString("dsp_preset", Integer.toString(dspPreset));
		
		settings.putString("enh2_import", enh2Import.toString());
		settings.putString("enh1_own", enh1Own.toString());		
				
		int maxMarked, makePrefKey;
		makePrefKey = 0;
		// non-empty bookmarks are stored under consecutive keys
		for (int i = 0; i < MAX_BOOKMARKS; i++){
			if (bookmark[i].length() > 0){
				settings.putString("bookmark"+String.valueOf(makePrefKey++), bookmark[i].toString());
			}
		}

		maxMarked = arrListPL.size();
		settings.putString("playlist_size", Integer.toString(maxMarked));

		for (int i = 0; i < maxMarked; i++){
			HashMap<String, Object> doubleRow = arrListPL.get(i);
			String fileToPrint;
			fileToPrint = (String) doubleRow.get("sub1");
			// Every row needs a non-null sub1. Rows built by settingsLoad always have one.
			if (fileToPrint.startsWith("http")){
				settings.putString("playlist"+String.valueOf(i), (String) doubleRow.get("sub1"));
			}
			else
				settings.putString("playlist"+String.valueOf(i), fileToPrint + doubleRow.get("item"));
		}
		if (multiResume){
			makePrefKey = 0;
			for (int i = 0; i < MAX_HISTORY; i++){
				if (history[i].length() > 0){
					settings.putString("history"+String.valueOf(makePrefKey++), history[i].toString());
				}
			}
		}

		settings.commit();
	}

	public static boolean settingsExport(String dsp_storage, final Context context) {
		boolean back = false;
		File outFile = null;
		ObjectOutputStream output = null;
		try {
			// Export and import use the same fixed file name inside the given folder, so a new
			// export replaces the previous one.
			outFile = new File(dsp_storage + "/1by1-settings.bin");
			output = new ObjectOutputStream(new FileOutputStream(outFile));
			Map<String, ?> setPref = PreferenceManager.getDefaultSharedPreferences(context).getAll();
			output.writeObject(setPref);
			output.close();
			output = null;
			back = true;
			// The broadcast is sent only after the stream closed without error, so the scanned
			// file is complete.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));
		} catch (Exception e) {
		}
		try {
			// This closes the stream when an exception skipped the close above. After a normal
			// close, output is null.
			if (output != null) output.close();
		} catch (Exception e) {}
		return back;
	}

	public static boolean settingsImport(String dsp_storage, final Context context) {
		boolean back = false;
		File inFile = null;
		ObjectInputStream input = null;
		try {
			inFile = new File(dsp_storage + "/1by1-settings.bin");
			input = new ObjectInputStream(new FileInputStream(inFile)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Serialization also resolves superclass descriptors, so java.lang.Number must
					// stay listed for Integer, Long and Float values to load. Any other class
					// makes readObject throw InvalidClassException, and the method returns false.
					if (!importClasses.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "unexpected class in settings file");
					return super.resolveClass(desc);
				}
			};
			Map<String, ?> newPref = (Map<String, ?>) input.readObject();
			SharedPreferences.Editor setPrefEd = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// clear() only takes effect on commit. A stream that fails to read, or whose top-level
			// object is not a Map, therefore leaves the current preferences untouched.
			setPrefEd.clear();
			for(Map.Entry<String, ?> entry : newPref.entrySet()){
				Object v = entry.getValue();
				String key = entry.getKey();

				// Only Boolean, Integer and String values are copied. Long, Float and set values
				// pass the class check but are dropped silently.
				if (v instanceof Boolean)
					setPrefEd.putBoolean(key, (Boolean) v);
				else if (v instanceof Integer)
					setPrefEd.putInt(key, (Integer) v);
				else if (v instanceof String)
					setPrefEd.putString(key, ((String) v));
			}
			setPrefEd.commit();
			back = true;
			// back is already true here, so a parse failure while reloading still returns true
			// with the new preferences committed. Loading appends, so the buffers are emptied
			// first and the imported values replace the old ones.
			fileName.setLength(0); cdPlay.setLength(0); enh2Import.setLength(0); enh1Own.setLength(0);
			for (StringBuffer b : bookmark) b.setLength(0);
			for (StringBuffer b : history) b.setLength(0);
			OboGlobals.settingsLoad(true);
		} catch (Exception e) {
		}
		try {
			// The stream is not closed inside the try, so this is its only close.
			if (input != null) input.close();
		} catch (Exception e) {}
		return back;
	}
}
