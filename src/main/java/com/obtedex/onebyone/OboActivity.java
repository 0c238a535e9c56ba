/*
 * Runs the main screen of a folder and playlist music player. It loads settings into OboGlobals,
 * inflates one of five layouts, and wires a list view, a seek bar and a strip of image buttons
 * whose actions go to OboPlay, OboLists, OboNavigation and OboMenus. Most state is kept in static
 * fields here and in OboGlobals, so the service connection, the receivers and other classes can
 * call static helpers such as setDisplay and tagTitleAndPicture. onCreate goes from settings to
 * layout, adapter, listeners, list fill and finally serviceStart, whose bind callback reads the
 * launch intent. While the activity is resumed, a one-second timer refreshes the position text and
 * the seek bar.
 */
package com.obtedex.onebyone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Main activity, UI management, ...
 *******************************************************************************/
@SuppressLint("DefaultLocale")
public class OboActivity extends Activity
{
    /**
     * Path or URI taken from the last intent handled by readIntent. The dialog button listeners
     * read this field only when a button is pressed, so a later intent replaces the file they act
     * on.
     */
    private static String filenameForDlg;
    /**
     * Filled from resources in onCreate, so static helpers can build titles without a Context;
     * stringItems follows the row count in the detail titles.
     */
    public static  String stringStop, stringNext, stringQuit, stringItems, stringLength;
    /**
     * Created in serviceStart and reused by serviceStop, so stopService targets the same service
     * that was started.
     */
    public static  Intent serviceIntent;

    /**
     * Created in setupAudioFocus and passed to both the legacy and the builder focus calls, so it
     * must exist before requestReleaseAudioFocus first runs.
     */
    private static AudioManager.OnAudioFocusChangeListener afChangeListener;
    private static AudioManager audio_manager;
    private static AudioFocusRequest focusRequest;
    /**
     * Set only when a transient focus loss stopped running playback; only then does a later
     * AUDIOFOCUS_GAIN restart it.
     */
    private static boolean afLostTransient = false;
    /**
     * Stops a second request while focus is held and stops an abandon call for focus that was
     * never requested.
     */
    private static boolean afRequested = false;    

    public static  OboReceiver receiver;
    public static  BroadcastReceiver receiverHeadset;
    public static  BroadcastReceiver receiverBT;
    private PhoneStateListener phoneStateListener;

    public static  ImageButton buttonResume, buttonSort, buttonHome, buttonPlaylist;

    /**
     * Reused buffer for shortCdString; it is allocated in onCreate, so a long path must not be
     * shortened before then.
     */
    private static StringBuffer sbTitle;

    public static  ActionBar  actionbar = null;
    private static View       contentView = null;
    private static TextView   tvTitle;
    private static TextView   tvSubTt;
    private static ImageView  ivPic;
    /**
     * Original layout width of ivPic, captured the first time the menu bitmap replaces it and
     * restored when cover art is shown; 0 means not captured yet.
     */
    private static int        picWidthPx = 0;
    /**
     * List background, screen background, item text, sub text, selection, current row, bookmark
     * and title colors. They stay 0 until setColorTheme runs, which initLayout does before any
     * list row is drawn.
     */
    private static int        colLV, colBG, colITM, colSUB, colSEL, colCUR, colBKM, colTIT;
    public static  float      textSizeItem, textSizeSub;
    public static  Activity   oboActivity;
    public static  Context    oboContext;

    public static  OboService  boundService = null;

    /**
     * Slice of the button strip that ivPic shows when no cover art is present; it is set in
     * initUI, so tagTitleAndPicture must not run before initUI.
     */
    private static Bitmap bitmapMenu;

    /**
     * Created in onResume only while null, and cancelled and cleared in onPause, so one timer at
     * most is scheduled at a time.
     */
    private static Timer timer = null;
    private static SeekBar seekBar;
    /**
     * True while the user drags the seek bar; the timer tick then leaves both the bar and the
     * position text alone.
     */
    private static boolean seeking;
    /**
     * Last known playback position in ms. The timer moves the bar only when a new position lies
     * within 5000 ms of it, so any code that seeks sets it to the target.
     */
    private static int previousPos = 0;
    
    /**
     * Request code that lets onActivityResult tell the settings screen's result apart.
     */
    private static final int REQ_SETTINGS = 123;

    /**
     * Item ids of the options menu; the popup on the picture view reuses them because
     * OboMenuItemListener forwards to onOptionsItemSelected.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_BOOKMARKS = 2;
    private static final int MENU_RECENT = 3;
    private static final int MENU_TIMER = 4;
    private static final int MENU_ABOUT = 5;
    private static final int MENU_MANUAL = 6;
    private static final int MENU_QUIT = 7;

    /******************************************************************************/
    private static ServiceConnection mConnection = new ServiceConnection()
    {
        // Reading the launch intent is deferred until the binder arrives, so a file passed at
        // launch is handled with boundService already set. The autosave timer is started here as
        // well, once the service exists.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast holds only for a binder of type OboService.LocalBinder, which a local
            // service in the same process returns.
            boundService = ((OboService.LocalBinder) service).getService();
            OboActivity.readIntent(oboActivity.getIntent());

            if (OboGlobals.autoSave)
                OboPlay.saveTimerAction(true);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Cleared so isServiceBound reports false after the service goes away.
            boundService = null;
        }
    };

    /******************************************************************************/
    private void OnAppLoadedMessage()
    {
        // show a one-time message on first start
        if (getSharedPreferences("UI", 0).getBoolean("Lib", true))
        {
            // The flag is written false before the toast, so the message shows only while the
            // stored value is still at its default of true.
            getSharedPreferences("UI", 0).edit().putBoolean("Lib", false).commit();

            // Turns a fixed Base64 literal into the toast text with the platform default charset;
            // nothing else reads the result.
            byte[] data = Base64.decode("OjpQQVBBU0hBNTU6Og==", Base64.DEFAULT);
            String msg = new String(data);
            Toast.makeText(OboActivity.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /******************************************************************************/
    public static void checkDisableTranslation(Activity activity)
    {
        // Sets the default locale and the base context's resource configuration to English.
        // initLayout calls this just before setContentView, so the inflated layout picks up
        // English strings.
        if (OboGlobals.disableTranslation)
        {
            // set locale to English
            Locale loc = new Locale("en");
            Locale.setDefault(loc);
            Configuration    config = new Configuration();
            config.locale = loc;
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /******************************************************************************/
    private void initAdapter()
    {
        // Binds each map in arrListShow to a row, keys item, sub1, sub2 and sub3 going to
        // text1..text4. getView restyles every row on each call because row views are recycled and
        // would otherwise keep another row's colors.
        OboGlobals.adapterList = new SimpleAdapter(this,
                OboGlobals.arrListShow, R.layout.listitem, new String[] { "item", "sub1", "sub2", "sub3" },
                new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 })
        {
            @Override
            public View getView(int pos, View view, ViewGroup parent)
            {
                View v = super.getView(pos, view, parent);

                // show names of folders in bold
                TextView tv1 = (TextView) v.findViewById(R.id.text1);
                // Color and typeface are reset before the bold test, or a recycled folder row
                // would pass its bold style on to a track row.
                tv1.setTextColor(colITM);
                tv1.setTypeface(null, Typeface.NORMAL);
                // Folder rows occupy positions 0 to listNumFolders-1; tracks follow them.
                if (pos < OboGlobals.listNumFolders)
                    tv1.setTypeface(null, Typeface.BOLD);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeItem);

                tv1 = (TextView) v.findViewById(R.id.text2);
                tv1.setTextColor(colSUB);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSub);

                tv1 = (TextView) v.findViewById(R.id.text3);
                tv1.setTextColor(colSUB);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSub);

                tv1 = (TextView) v.findViewById(R.id.text4);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSub);

                // arrListSelection is either empty or indexed like the list; a selected row takes
                // colSEL ahead of every other rule.
                if (OboGlobals.arrListSelection.size() > 0 && OboGlobals.arrListSelection.get(pos) == true)
                    v.setBackgroundColor(colSEL);
                else
                {
                    // Every bookmark row gets colBKM, so no track coloring or current-row marking
                    // applies in that view.
                    if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS) // show bookmarks in specific color
                        v.setBackgroundColor(colBKM);
                    else
                    {
                        HashMap<String, Object> mapItem = OboGlobals.arrListShow.get(pos);
                        String sub2 = (String) mapItem.get("sub2");

                        // Folder rows whose sub2 equals a folder marker are highlighted and return
                        // at once, skipping the track coloring below.
                        if (pos < OboGlobals.listNumFolders)
                        {
                            if (sub2.equals(OboGlobals.dirMarkPlay)) // show current folder in specific color
                            {
                                v.setBackgroundColor(colCUR);
                                return v;
                            }
                            if (sub2.equals(OboGlobals.dirMarkLast)) // show parent folder in specific color
                            {
                                v.setBackgroundColor(colSEL);
                                return v;
                            }
                        }

                        // Base background that the coloring rules below may override.
                        v.setBackgroundColor(colLV);

                        // Modes 1 and 3 read a two-digit number from characters 5 and 6 of sub2;
                        // for sub2 "abcde07x" the substring is "07", which gives 7.
                        if ((OboGlobals.trackColoring == 1 || OboGlobals.trackColoring == 3) && sub2.length() > 7)
                        {
                            // color rows according to the number taken from the sub text
                            int trackNum = Integer.parseInt(sub2.substring(5, 7));

                            // Theme 0 colors the row background and uses colLV for numbers outside
                            // 1..12. Other themes color the text of text4 (mode 3) or text3 (mode
                            // 1) and leave numbers outside 1..12 unchanged.
                            if (OboGlobals.colorTheme == 0)
                            {
                                switch (trackNum)
                                {
                                case  1: v.setBackgroundColor(0xFF002841); break;
                                case  2: v.setBackgroundColor(0xFF003737); break;
                                case  3: v.setBackgroundColor(0xFF003C2D); break;
                                case  4: v.setBackgroundColor(0xFF003C00); break;
                                case  5: v.setBackgroundColor(0xFF323700); break;
                                case  6: v.setBackgroundColor(0xFF3C3200); break;
                                case  7: v.setBackgroundColor(0xFF412300); break;
                                case  8: v.setBackgroundColor(0xFF410000); break;
                                case  9: v.setBackgroundColor(0xFF3C0023); break;
                                case 10: v.setBackgroundColor(0xFF320032); break;
                                case 11: v.setBackgroundColor(0xFF1E003C); break;
                                case 12: v.setBackgroundColor(0xFF000046); break;
                                default: v.setBackgroundColor(colLV); break;
                                }
                            }
                            else
                            {
                                TextView tv = null;

                                if (OboGlobals.trackColoring == 3)
                                    tv = (TextView) v.findViewById(R.id.text4);
                                else
                                    tv = (TextView) v.findViewById(R.id.text3);
                                
                                if (tv != null)
                                {
                                    switch (trackNum)
                                    {
                                    case  1: tv.setTextColor(0xFF0080C0); break;
                                    case  2: tv.setTextColor(0xFF009090); break;
                                    case  3: tv.setTextColor(0xFF00A080); break;
                                    case  4: tv.setTextColor(0xFF00A000); break;
                                    case  5: tv.setTextColor(0xFF709000); break;
                                    case  6: tv.setTextColor(0xFFA08000); break;
                                    case  7: tv.setTextColor(0xFFC06000); break;
                                    case  8: tv.setTextColor(0xFFD02000); break;
                                    case  9: tv.setTextColor(0xFFC00080); break;
                                    case 10: tv.setTextColor(0xFFA000A0); break;
                                    case 11: tv.setTextColor(0xFF8000D0); break;
                                    case 12: tv.setTextColor(0xFF0040D0); break;
                                    }
                                }
                            }
                        }

                        // Mode 2 derives a color from the first three characters of a track title.
                        // For 'A' (65) on theme 0, 65*100 = 6500 and 6500 % 76 = 40, so each
                        // channel stays between 0 and 75.
                        if (OboGlobals.trackColoring == 2 && pos >= OboGlobals.listNumFolders)
                        {
                            // color title rows according to first three characters
                            String item = (String) mapItem.get("item");
                            if (item.length() > 2)
                            {
                                if (OboGlobals.colorTheme == 0)
                                {
                                    v.setBackgroundColor(Color.rgb((item.charAt(0) * 100) % 76, (item.charAt(1) * 100) % 76, (item.charAt(2) * 100) % 76));
                                }
                                else
                                {
                                    tv1 = (TextView) v.findViewById(R.id.text1);
                                    if (tv1 != null)
                                    {
                                        // Other themes use % 150 instead, and themes above 5 add
                                        // 100. For 'A', 6500 % 150 = 50, giving channel 50 on
                                        // themes 1..5 and 150 on themes above 5.
                                        int bright = OboGlobals.colorTheme > 5 ? 100 : 0;
                                        tv1.setTextColor(Color.rgb((item.charAt(0) * 100) % 150 + bright, (item.charAt(1) * 100) % 150 + bright, (item.charAt(2) * 100) % 150 + bright));
                                    }
                                }
                            }
                        }

                        // Marking the current track comes last, so it wins over any track
                        // coloring; the history track is marked only in multi-resume mode.
                        if (pos == OboGlobals.listTrackPosition) // color current track
                            v.setBackgroundColor(colCUR);
                        else if (OboGlobals.multiResume && pos == OboGlobals.listTrackPositionHistory) // color multi-resume history track
                            v.setBackgroundColor(colBKM);
                    }
                }

                return v;
            }
        };
    }

    /******************************************************************************/
    public static boolean isServiceBound()
    {
        // Reports only whether boundService is non-null; no binder call is made.
        try
        {
            if (boundService != null)
                return true;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /******************************************************************************/
    public static boolean readIntent(Intent sIntent)
    {
        // Returns true when the intent was acted on: a playlist was opened, a content URI was
        // started, or the play/enqueue dialog was shown. Data strings shorter than 8 characters
        // are ignored.
        boolean ok = false;

        String si = sIntent.getDataString();

        if (si != null && si.length() >= 8)
        {
            if (sIntent.getScheme().equals("content"))
            {
                filenameForDlg = sIntent.getData().toString();
            }
            else
            {
                filenameForDlg = URLDecoder.decode(si);
            }

            if (filenameForDlg != null)
            {
                if (filenameForDlg.substring(0, 7).equalsIgnoreCase("file://"))
                {
                    filenameForDlg = filenameForDlg.substring(7);

                    int pos0 = filenameForDlg.lastIndexOf(".");
                    // A file name with no dot returns false without showing a dialog.
                    if (pos0 < 0)
                        return ok;

                    // playlist file passed by App Intent
                    if (OboGlobals.typeListed(OboGlobals.playlistTypes, filenameForDlg.substring(pos0)))
                    {
                        // A playlist file becomes cd itself, so fillList lists its entries; the
                        // internal playlist view is left first so the folder view shows it.
                        if (OboGlobals.inPlaylist)
                            OboLists.switchPlaylist(false); // switch to music title list

                        OboGlobals.cd.setLength(0);
                        OboGlobals.cd.append(filenameForDlg);
                        OboLists.fillList(OboGlobals.cd.toString()); // show playlist

                        ok = true;
                        return ok;
                    }
                }
                else if (filenameForDlg.substring(0, 10).equalsIgnoreCase("content://"))
                {
                    // Content URIs start playback at once with no dialog. listTrackPosition -1
                    // leaves no row highlighted, and any running playback is stopped before
                    // playInit.
                    OboGlobals.fileName.setLength(0);
                    OboGlobals.fileName.append(filenameForDlg);
                    OboGlobals.resumePosition = 0;

                    OboGlobals.listTrackPosition = -1;
                    OboGlobals.adapterList.notifyDataSetChanged();

                    OboActivity.setDisplay(0, false);
                    if (OboPlay.playing)
                        OboPlay.playStop(false, false, false);
                    OboPlay.playInit(OboGlobals.fileName.toString(), 0, ""); // directly start

                    ok = true;
                    return ok;
                }

                // Any other path with a slash gets a dialog titled with the part after the last
                // slash, offering play or enqueue.
                int pos0 = filenameForDlg.lastIndexOf("/");
                if (pos0 >= 0)
                {
                    new AlertDialog.Builder(oboActivity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("1by1").setMessage(filenameForDlg.substring(pos0 + 1))
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // playback
                            OboGlobals.fileName.setLength(0);
                            // The play choice makes the file's folder both cd and cdPlay, so
                            // "/m/a/song.mp3" gives "/m/a/". The list is refilled before playback
                            // restarts from 0.
                            OboGlobals.fileName.append(filenameForDlg);
                            OboGlobals.resumePosition = 0; // no time offset here

                            int pos0 = OboGlobals.fileName.lastIndexOf("/");
                            if (pos0 >= 0)
                            {
                                if (OboGlobals.inPlaylist)
                                    OboLists.switchPlaylist(false); // switch to music title list

                                OboGlobals.cd.setLength(0);
                                OboGlobals.cd.append(OboGlobals.fileName.substring(0, pos0 + 1));
                                
                                OboGlobals.cdPlay.setLength(0);
                                OboGlobals.cdPlay.append(OboGlobals.cd.toString()); // set "start folder" for getting back

                                OboLists.fillList(OboGlobals.cd.toString());
                                if (OboPlay.playing)
                                    OboPlay.playStop(false, false, false);
                                OboPlay.playInit(OboGlobals.fileName.toString(), 0, "");
                            }
                        }
                    }).setNegativeButton(R.string.enqueue, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Builds an entry shaped like a list row: file name as item, folder
                            // with its trailing slash as sub1, empty sub2. It goes into the shown
                            // list when the playlist view is open, and otherwise only into
                            // arrListPL.
                            HashMap<String, Object> mapItem = new HashMap<String, Object>();

                            int pos0 = filenameForDlg.lastIndexOf("/");
                            mapItem.put("item", filenameForDlg.substring(pos0 + 1, filenameForDlg.length()));
                            mapItem.put("sub1", filenameForDlg.substring(0, pos0 + 1));
                            mapItem.put("sub2", "");

                            if (OboGlobals.inPlaylist)
                            {
                                // append in list
                                OboGlobals.arrListShow.add(mapItem);
                                OboGlobals.adapterList.notifyDataSetChanged();
                                OboActivity.setDisplay(0, true);
                            }
                            else
                            {
                                // only append in playlist
                                OboGlobals.arrListPL.add(mapItem);
                            }
                        }
                    }).show();

                    // Set once the dialog is shown, whatever the user later picks.
                    ok = true;
                }
            }
        }

        return ok;
    }

    /******************************************************************************/
    private void registerBroadcastReceiver()
    {
        // Registers a runtime receiver for media buttons and volume changes, and also the older
        // component-based media button registration. It stores audio_manager, which
        // requestReleaseAudioFocus uses, so it must run before any focus request.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        receiver = new OboReceiver();

        registerReceiver(receiver, filter);
        audio_manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio_manager.registerMediaButtonEventReceiver(new ComponentName(this, OboReceiver.class));
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public static void requestReleaseAudioFocus(boolean release)
    {
        // With the audio focus setting off, both requests and releases do nothing.
        if (!OboGlobals.audioFocus)
            return;

        // Requests focus only when it is not already held. On API 26 and later the
        // AudioFocusRequest is kept in focusRequest, because abandoning needs that same object.
        if (!release && !afRequested) // request
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                .setOnAudioFocusChangeListener(afChangeListener).build();

                audio_manager.requestAudioFocus(focusRequest);
            }
            else
            {
                audio_manager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            afRequested = true;
        }

        // A release takes effect only while OboPlay.stopping is true; a release call at any other
        // time keeps focus held. afRequested is cleared even when nothing had been requested.
        if (release && OboPlay.stopping) // release
        {
            if (afRequested)
            {
                if (Build.VERSION.SDK_INT >= 26)
                    audio_manager.abandonAudioFocusRequest(focusRequest);
                else
                    audio_manager.abandonAudioFocus(afChangeListener);
            }
            afRequested = false;
        }
    }

    /******************************************************************************/
    private static void serviceStart()
    {
        // boundService stays null until onServiceConnected runs. The service is started first
        // because bind flags 0 omit BIND_AUTO_CREATE, so the bind attaches only to a running
        // service; API 26 and later need startForegroundService.
        boundService = null;

        serviceIntent = new Intent(oboContext, OboService.class);

        if (Build.VERSION.SDK_INT >= 26)
            oboContext.startForegroundService(serviceIntent);
        else
            oboContext.startService(serviceIntent);

        oboContext.bindService(serviceIntent, mConnection, 0);
    }

    public static void serviceStop()
    {
        // Exceptions, such as unbinding a connection that was never bound, are swallowed;
        // boundService is cleared in every case.
        try
        {
            oboContext.unbindService(mConnection);
            oboContext.stopService(serviceIntent);
        }
        catch(Exception e)
        {
        }

        boundService = null;
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public static void setActionBarText(int posMS, boolean bDetail)
    {
        // The detail form shows the row count and the list kind; the other form shows the
        // position, the track length and any sleep timer countdown. actionbar must be non-null,
        // which setDisplay checks.
        if (bDetail)
        {
            // The count covers folder rows as well as tracks, since arrListShow holds both.
            actionbar.setTitle(OboGlobals.arrListShow.size() + " " + stringItems);
            if (OboGlobals.listType == OboGlobals.LIST_TYPE_INTPLAYLIST)
                actionbar.setSubtitle("1by1 " + oboContext.getString(R.string.playlist));
            else if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS)
                actionbar.setSubtitle("1by1 " + oboContext.getString(R.string.bookmarks));
            else
                actionbar.setSubtitle(shortCdString());
        }
        else
        {
            // Minutes are not wrapped at 60, so 125000 shows "2:05" and
            // 3725000 shows "62:05".
            actionbar.setTitle(String.format("%d:%02d", (posMS / 60000), ((posMS / 1000) % 60))
                + " / " + OboPlay.trackLengthString
                + (OboPlay.sleeptimerCountdownSec > 0 ? " (" + oboContext.getString(R.string.timer) + ": " + OboPlay.sleeptimerCountdownSec + ")" : ""));
            // notifyString carries the "artist - title" text that tagTitleAndPicture builds.
            actionbar.setSubtitle(OboPlay.notifyString);
        }
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public static void setColorTheme(boolean bActive)
    {
        // Only themes 1, 2, 6, 7, 8 and 9 have their own palettes; 0 and any other value use the
        // default palette.
        switch (OboGlobals.colorTheme)
        {
        case  1: // light theme, dark letters
            colLV         = 0xFFC0C0C0;
            colBG         = 0xFF404040;
            colITM        = 0xFF000000;
            colSUB        = 0xFF505050;
            colSEL        = 0xFF606060;
            colCUR        = 0xFF6090E0;
            colBKM        = 0xFF909090;
            colTIT        = 0xFFD0D0D0;
            break;
        case  2: // light theme, dark letters
            colLV         = 0xFFA0B0D0;
            colBG         = 0xFF102040;
            colITM        = 0xFF001030;
            colSUB        = 0xFF405070;
            colSEL        = 0xFF607090;
            colCUR        = 0xFFC0A050;
            colBKM        = 0xFF8090B0;
            colTIT        = 0xFFC0D0F0;
            break;
        case  6: // dark theme, light letters
            colLV         = 0xFF161616;
            colBG         = 0xFF242424;
            colITM        = 0xFFD0D0D0;
            colSUB        = 0xFF707070;
            colSEL        = 0xFF404040;
            colCUR        = 0xFF305060;
            colBKM        = 0xFF002040;
            colTIT        = 0xFFA0A0A0;
            break;
        case  7: // dark theme, light letters
            colLV         = 0xFF000020;
            colBG         = 0xFF001040;
            colITM        = 0xFFAFCFFF;
            colSUB        = 0xFF406090;
            colSEL        = 0xFF404040;
            colCUR        = 0xFF606000;
            colBKM        = 0xFF002050;
            colTIT        = 0xFF80A0D0;
            break;
        case  8: // black theme, light letters on dark
            colLV         = 0xFF000000;
            colBG         = 0xFF000000;
            colITM        = 0xFFB0B0B0;
            colSUB        = 0xFF505050;
            colSEL        = 0xFF606060;
            colCUR        = 0xFF103040;
            colBKM        = 0xFF303030;
            colTIT        = 0xFF808080;
            break;
        case  9: // light theme, dark letters on light
            colLV         = 0xFFFFFFFF;
            colBG         = 0xFFF0F0F0;
            colITM        = 0xFF000000;
            colSUB        = 0xFFA0A0A0;
            colSEL        = 0xFF808080;
            colCUR        = 0xFF70B0FF;
            colBKM        = 0xFFE0E0E0;
            colTIT        = 0xFF000000;
            break;
        default: // dark theme, light letters
            colLV         = 0xFF212121;
            colBG         = 0xFF303030;
            colITM        = 0xFFF0F0F0;
            colSUB        = 0xFFB0B0B0;
            colSEL        = 0xFF404040;
            colCUR        = 0xFF3C5A64;
            colBKM        = 0xFF103060;
            colTIT        = 0xFFB0B0B0;
            break;
        }

        // Each view may still be null before initLayout or in a layout lacking it, so the method
        // can run at any time.
        if (actionbar != null)
            actionbar.setBackgroundDrawable(new ColorDrawable(colBG));

        if (contentView != null)
            contentView.setBackgroundColor(colBG);

        if (tvTitle != null)
            tvTitle.setTextColor(colTIT);

        if (tvSubTt != null)
            tvSubTt.setTextColor(colTIT);

        // Font size 1 gives 20/14 sp, 2 gives 24/18 sp, and any other value 16/12 sp for item and
        // sub text.
        switch (OboGlobals.fontSize)
        {
        case 1:
            textSizeItem = 20.0f;
            textSizeSub = 14.0f;
            break;
        case 2:
            textSizeItem = 24.0f;
            textSizeSub = 18.0f;
            break;
        default:
            textSizeItem = 16.0f;
            textSizeSub = 12.0f;
            break;
        }

        // Passed true only after a settings change, when adapterList and listView exist;
        // initLayout passes false because on first start they do not yet exist. When stopped, the
        // display is refreshed so the new colors show at the saved position.
        if (bActive)
        {
            if (contentView != null)
                contentView.invalidate();
            if (tvTitle != null)
                tvTitle.invalidate();
            if (tvSubTt != null)
                tvSubTt.invalidate();

            if (!OboPlay.playing) // refresh title and position info
                OboActivity.setDisplay(OboGlobals.resumePosition, true);

            OboGlobals.adapterList.notifyDataSetChanged();
            OboGlobals.listView.setBackgroundColor(colLV);
        }
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public static void setDisplay(int posMS, boolean bDetail)
    {
        // Layouts 0 and 1 write to their own text views, since the action bar is hidden there.
        // Layouts 2..4 use the action bar, or the window title when there is none.
        if (OboGlobals.controlLayout <= 1)
        {
            setTextViewsText(posMS, bDetail);
        }
        else
        {
            if (actionbar != null)
            {
                setActionBarText(posMS, bDetail);
            }
            else
            {
                if (bDetail)
                {
                    if (OboGlobals.listType == OboGlobals.LIST_TYPE_INTPLAYLIST)
                        oboActivity.setTitle("1by1 " + oboContext.getString(R.string.playlist)
                            + OboGlobals.arrListShow.size() + " " + stringItems);
                    else if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS)
                        oboActivity.setTitle("1by1 " + oboContext.getString(R.string.bookmarks)
                            + OboGlobals.arrListShow.size() + " " + stringItems);
                    else
                        oboActivity.setTitle(shortCdString() + " - " + OboGlobals.arrListShow.size() + " " + stringItems);
                }
                else
                    oboActivity.setTitle(String.format("%d:%02d", (posMS / 60000), ((posMS / 1000) % 60))
                        + " / " + OboPlay.trackLengthString
                        + (OboPlay.sleeptimerCountdownSec > 0 ? " (" + oboContext.getString(R.string.timer)
                            + ": " + OboPlay.sleeptimerCountdownSec + ")" : "")
                        + "  " + OboPlay.notifyString);
            }
        }
    }

    /**
     * Does nothing until both text views exist, and in layouts that lack them.
     */
    public static void setTextViewsText(int posMS, boolean bDetail)
    {
        if (tvTitle != null && tvSubTt != null)
        {
            if (bDetail)
            {
                tvTitle.setText(OboGlobals.arrListShow.size() + " " + stringItems);
                if (OboGlobals.listType == OboGlobals.LIST_TYPE_INTPLAYLIST)
                    tvSubTt.setText("1by1 " + oboContext.getString(R.string.playlist));
                else if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS)
                    tvSubTt.setText("1by1 " + oboContext.getString(R.string.bookmarks));
                else
                    tvSubTt.setText(shortCdString());
            }
            else
            {
                // Minutes are not wrapped at 60, as in the action bar form.
                tvTitle.setText(String.format("%d:%02d", (posMS / 60000), ((posMS / 1000) % 60))
                    + " / " + OboPlay.trackLengthString
                    + (OboPlay.sleeptimerCountdownSec > 0 ? " (" + oboContext.getString(R.string.timer)
                        + ": " + OboPlay.sleeptimerCountdownSec + ")" : ""));
                tvSubTt.setText(OboPlay.notifyString);
            }
        }
    }

    /******************************************************************************/
    private void setupAudioFocus()
    {
        // Must run before the first focus request, since the listener is handed to the focus
        // calls. Every branch returns early while the audio focus setting is off.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            public void onAudioFocusChange(int focusChange)
            {
                if (!OboGlobals.audioFocus)
                    return;

                // On a permanent loss both flags are cleared, so no later gain restarts playback
                // and the next request asks again.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                {
                    // focus lost permanently
                    OboPlay.playStop(true, false, false);
                    afLostTransient = false;
                    afRequested = false;
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                {
                    // call, other apps, ...
                    if (OboPlay.playing)
                    {
                        OboPlay.playStop(true, false, false);
                        afLostTransient = true;
                        afRequested = false;
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                {
                    // focus regained
                    if (afLostTransient && !OboPlay.playing) // restart
                    {
                        if (OboGlobals.resumePosition > 0)
                        {
                            OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");
                            previousPos = OboGlobals.resumePosition;

                            requestReleaseAudioFocus(false);
                        }
                    }
                    // Cleared on every gain, so one loss leads to one restart at most.
                    afLostTransient = false;
                }
            }
        };
    }

    /******************************************************************************/
    private void setupPhoneStateListener()
    {
        // From API 23 on, an incoming ringing call stops playback, and any exception from playStop
        // is ignored. The listener is kept in a field so onDestroy can remove it with LISTEN_NONE.
        if (Build.VERSION.SDK_INT >= 23)
        {
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    super.onCallStateChanged(state, incomingNumber);

                    if (state == TelephonyManager.CALL_STATE_RINGING)
                    {
                        try
                        {
                            OboPlay.playStop(true, false, false);
                        }
                        catch(Exception e) { }
                    }
                }
            };

            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /******************************************************************************/
    private static String shortCdString()
    {
        // Paths up to 32 characters come back as they are. Longer ones skip two characters and
        // then drop leading folders until 30 or fewer remain.
        // "/storage/emulated/0/Music/Albums/Rock/" (38) becomes
        // "torage/emulated/0/Music/Albums/Rock/" (36), then "emulated/0/Music/Albums/Rock/" (29),
        // shown as ".../emulated/0/Music/Albums/Rock/".
        if (OboGlobals.cd.length() <= 32)
        {
            return OboGlobals.cd.toString();
        }
        else
        {
            String cd = OboGlobals.cd.substring(2);
            int pos0 = cd.indexOf('/');

            if (pos0 >= 0)
            {
                sbTitle.setLength(0);
                sbTitle.append(".../");

                // drop leading folders until the path is short enough
                while (cd.length() > 30)
                {
                    cd = cd.substring(pos0 + 1);
                    pos0 = cd.indexOf('/');

                    // With no slash left, the loop stops, and the last part is shown even if it is
                    // longer than 30 characters.
                    if (pos0 < 0)
                        break;
                }
                sbTitle.append(cd);

                return sbTitle.toString();
            }
            else
                return OboGlobals.cd.toString();
        }
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    private void startPermissions()
    {
        // On API 23 and later, write storage access is asked for when not granted. The request is
        // asynchronous, so onCreate goes on to fill the list without waiting.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 345);
            }
        }
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public static void tagTitleAndPicture()
    {
        // picture
        if (OboGlobals.controlLayout <= 1)
        {
            // Shows the menu slice first, centered in a view twice the slice's width; the view's
            // original width is saved once so cover art can restore it. bitmapMenu must already be
            // set by initUI.
            if (ivPic != null)
            {
                if (picWidthPx == 0)
                    picWidthPx = ivPic.getLayoutParams().width;

                ivPic.setScaleType(ImageView.ScaleType.CENTER);
                ivPic.getLayoutParams().width = bitmapMenu.getWidth() * 2;
                ivPic.requestLayout();
                ivPic.setImageBitmap(bitmapMenu);
            }
        }

        // title
        if (Build.VERSION.SDK_INT >= 10)
        {
            // Empty names and names starting with "http" are skipped. If setDataSource fails, the
            // retriever is released and the menu image and notifyString stay as they were.
            if (OboGlobals.fileName.length() > 0 && !OboGlobals.fileName.toString().startsWith("http"))
            {
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try
                {
                    r.setDataSource(OboGlobals.fileName.toString());
                }
                catch(Exception e)
                {
                    try {r.release();} catch (Exception x) {}
                    return;
                }

                String artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String title  = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                // notifyString is rebuilt only when a tag exists, giving "Artist - Title",
                // "Artist" or "Title"; with neither tag the earlier text stays.
                if (artist != null || title != null)
                {
                    OboPlay.notifyString.setLength(0);

                    if (artist != null)
                    {
                        OboPlay.notifyString.append(artist);
                        if (title != null)
                            OboPlay.notifyString.append(" - ");
                    }
                    if (title != null)
                        OboPlay.notifyString.append(title);
                }
                
                // cover art
                if (OboGlobals.controlLayout <= 1)
                {
                    if (ivPic != null)
                    {
                        // Cover art is used only in the picture layouts; missing or undecodable
                        // art leaves the menu image in place.
                        byte[] data = r.getEmbeddedPicture();
                        if (data != null)
                        {
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bmp != null)
                            {
                                ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ivPic.getLayoutParams().width = picWidthPx;
                                ivPic.requestLayout();
                                ivPic.setImageBitmap(bmp);
                            }
                        }
                    }
                }

                // Reached on every path after a successful setDataSource, so the retriever is
                // always released there.
                try {r.release();} catch (Exception e) {}
            }
        }
    }

    /******************************************************************************/
    public static void terminateApp(boolean bDeleteSaves)
    {
        // Stops playback, stores the autosave state and settings, then stops and unbinds the
        // service; callers finish the activity afterwards.
        OboPlay.playStop(true, false, false);
        
        if (OboGlobals.autoSave)
            OboPlay.saveTimerAction(false);

        OboGlobals.settingsSave(true);
        serviceStop();
    }

    /******************************************************************************/
    public static void toastId(int id)
    {
        // Swallows exceptions, unlike toastShort and toastText. All three use the application
        // context, so they work without a live activity.
        try
        {
            Toast.makeText(oboContext, id, Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
        }
    }

    public static void toastShort(String txt)
    {
        Toast.makeText(oboContext, txt, Toast.LENGTH_SHORT).show();
    }

    public static void toastText(String txt)
    {
        Toast.makeText(oboContext, txt, Toast.LENGTH_LONG).show();
    }

    /******************************************************************************/
    private void unregisterBroadcastReceiver()
    {
        // Each unregister has its own try, so a failure of the first does not skip the second;
        // unregistering a receiver that was never registered throws, and that is swallowed.
        try
        {
            unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
        }

        try
        {
            audio_manager.unregisterMediaButtonEventReceiver(new ComponentName(this, OboReceiver.class));
        }
        catch (Exception e)
        {
        }
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public void initLayout(final boolean onCreate)
    {
        // onCreate calls this with true; buildScreen calls it with false on rebuilds. The window
        // feature must be requested before setContentView. Layouts 1..4 have their own screens,
        // and any other value falls back to main_scr_pic_std.
        if (OboGlobals.controlLayout <= 1)
        {
            if (Build.VERSION.SDK_INT < 11)
                requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        checkDisableTranslation(oboActivity);

        switch (OboGlobals.controlLayout)
        {
        case 1:
            setContentView(R.layout.main_scr_pic_ext);
            break;
        case 2:
            setContentView(R.layout.main_scr_act_std);
            break;
        case 3:
            setContentView(R.layout.main_scr_act_ext);
            break;
        case 4:
            setContentView(R.layout.main_scr_act_top);
            break;
        default:
            setContentView(R.layout.main_scr_pic_std);
            break;
        }

        // The action bar is fetched and set up only on the first call; rebuilds keep the static
        // reference and its state.
        if (onCreate && Build.VERSION.SDK_INT >= 11)
        {
            actionbar = getActionBar();

            if (actionbar != null)
            {
                if (Build.VERSION.SDK_INT >= 21)
                {
                    actionbar.setElevation(0);
                }
                actionbar.setDisplayShowHomeEnabled(false);
                actionbar.setDisplayUseLogoEnabled(false);
                actionbar.setDisplayShowCustomEnabled(false);
                actionbar.setDisplayHomeAsUpEnabled(false);

                if (OboGlobals.controlLayout <= 1)
                    actionbar.hide(); // text views used instead
            }
        }

        // Looked up after setContentView; a layout without these views leaves them null, and the
        // helpers then skip them.
        contentView = findViewById(android.R.id.content);

        tvTitle = (TextView) findViewById(R.id.ab_title);
        tvSubTt = (TextView) findViewById(R.id.ab_subtitle);
        ivPic   = (ImageView) findViewById(R.id.ab_image);

        // Passed false because on the first call the adapter and list view do not exist yet.
        setColorTheme(false);
    }

    /******************************************************************************/
    @SuppressLint("NewApi")
    public void initUI()
    {
        // Attaches the shared adapter to the newly inflated list view, so initAdapter must have
        // run. Each rebuild calls this again to rebind the new views.
        OboGlobals.listView = (ListView)findViewById(R.id.listview1);
        OboGlobals.listView.setFastScrollEnabled(true);
        OboGlobals.listView.setAdapter(OboGlobals.adapterList);
        OboGlobals.adapterList.notifyDataSetChanged();
        registerForContextMenu(OboGlobals.listView);
        OboGlobals.listView.setBackgroundColor(colLV);

        // ensure visibility
        OboGlobals.listView.post(new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                if (OboGlobals.cd.length() > 1)
                {
                    OboActivity.setDisplay(0, true);
                    OboNavigation.ensureVisible();
                }
                else if (OboActivity.actionbar != null)
                {
                    OboActivity.actionbar.setTitle("1by1");
                    OboActivity.actionbar.setSubtitle("Directory Player");
                }
                else
                {
                    setTitle("1by1 Directory Player");
                }
            }
        });

        OboGlobals.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                OboMenus.listItemSelectAction(position, view, false);
            }
        });

        OboGlobals.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                boolean ok = true;

                // The buttons set openingContextMenu before calling showContextMenu; returning
                // false then lets the registered context menu open instead of running the
                // long-click action.
                if (OboGlobals.openingContextMenu)
                    ok = false;
                else
                    OboMenus.listItemSelectAction(position, view, true);
                
                return ok;
            }
        });

        // set position bar (seek)
        seeking = false;
        seekBar = (SeekBar)findViewById(R.id.seekbar1);

        // With max 1000, progress is per mille of the track length.
        seekBar.setMax(1000);
        seekBar.setEnabled(!OboGlobals.lockKeys);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // While titleCountdown is not 0, the detail text is kept and dragging does not
                // overwrite it.
                if (OboPlay.playing && OboGlobals.titleCountdown == 0)
                {
                    // The bar runs 0..1000, so progress is per mille of the track. Progress 250 of
                    // a 200000 ms track gives 50000 ms.
                    int posMS = (int) ((seekBar.getProgress() / 1000.0f) * OboPlay.trackLength);
                    OboActivity.setDisplay(posMS, false);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
                seeking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
                // The seek happens only on release, not while dragging. previousPos is set to the
                // target so the next tick's 5000 ms filter accepts the new position.
                seeking = false;

                if (OboPlay.playing)
                {
                    int posMS = (int) ((seekBar.getProgress() / 1000.0f) * OboPlay.trackLength);
                    OboPlay.seekPosMS(posMS);
                    previousPos = posMS;
                }
            }
        });

        // load main buttons
        double scale = getResources().getDisplayMetrics().density / 2.0f;
        // scale is density / 2, so at density 2.0 a button slot is 64 px wide and 48 px high. The
        // strip is scaled to 544 px, which is 8.5 slots: 0 resume, 1 next, 2 sort, 3 home, 4
        // playlist, 5 rew, 6 ffwd, 7 repeat, then a half slot for the menu. At density 3.0 the
        // slots are 96 px.
        double buttonW = 64.0 * scale; // width of one button in the button strip
        int delta = (int) (64.0 * scale);
        int deltaSides = (int) (32.0 * scale); 
        int imgH  = (int) (48.0 * scale);

        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.buttons);
        // The copy is mutable, which setPixel needs to invert colors.
        Bitmap mBmp = b.copy(b.getConfig(), true);

        if (OboGlobals.colorTheme == 9) // invert colors (light theme)
        {
            // XOR with 0x00FFFFFF inverts RGB and keeps alpha, so 0xFF202020 becomes 0xFFDFDFDF.
            for (int x = 0; x < mBmp.getWidth(); x++)
                for (int y = 0; y < mBmp.getHeight(); y++)
                    mBmp.setPixel(x, y, mBmp.getPixel(x, y) ^ 0x00FFFFFF);

            if (Build.VERSION.SDK_INT >= 16)
            {
                seekBar.getThumb().setColorFilter(0xFF505050, PorterDuff.Mode.SRC_IN);
                seekBar.getProgressDrawable().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.SRC_IN);
            }
        }

        // The whole strip is scaled before slicing, so each button's offset is its slot index
        // times buttonW.
        Bitmap mBmpScaled = Bitmap.createScaledBitmap(mBmp, (int)(544.0 * scale), (int)(48.0 * scale), true);

        buttonResume = (ImageButton)findViewById(R.id.btn_resume);
        Bitmap bitmapResume = Bitmap.createBitmap(mBmpScaled, 0, 0, delta, imgH);
        buttonResume.setImageBitmap(bitmapResume);
        buttonResume.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // stopping is true during playStop so a focus release can take effect. When
                // playStop returns false, the click starts playback instead, and stopping is reset
                // before focus is requested.
                OboPlay.stopping = true;
                if (!OboPlay.playStop(true, false, true))
                {
                    // start playback
                    if (OboGlobals.multiResume && OboGlobals.listTrackPosition < 0
                        && OboGlobals.listTrackPositionHistory >= OboGlobals.listNumFolders
                        && OboGlobals.listTrackPositionHistory < OboGlobals.arrListShow.size())
                    {
                        // track not in current list, thus use multi-resume
                        HashMap<String, Object> mapItem = OboGlobals.arrListShow.get(OboGlobals.listTrackPositionHistory);
                        String trackPlay = (String) mapItem.get("item");

                        OboLists.playFileNameFromList(trackPlay, "", OboGlobals.listTrackPositionHistory, OboGlobals.resumePosHistory);
                        previousPos = OboGlobals.resumePosition;
                    }
                    else if (OboGlobals.resumePosition > 0)
                    {
                        OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");
                        previousPos = OboGlobals.resumePosition;
                    }

                    OboPlay.stopping = false;
                    requestReleaseAudioFocus(false);
                }

                // Shows resumePosition whether the click stopped or started playback.
                OboActivity.setDisplay(OboGlobals.resumePosition, false);
            }
        });
        buttonResume.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Long press clears the resume position and restarts the current file from 0.
                OboGlobals.resumePosition = 0;

                OboPlay.playStop(false, false, false); // no full stop
                OboPlay.playInit(OboGlobals.fileName.toString(), 0, ""); // restart

                requestReleaseAudioFocus(false);
                previousPos = 0;

                return true;
            }
        });

        ImageButton buttonNext = (ImageButton)findViewById(R.id.btn_next);
        Bitmap bitmapNext = Bitmap.createBitmap(mBmpScaled, (int) buttonW, 0, delta, imgH);
        buttonNext.setImageBitmap(bitmapNext);
        // Locked keys disable next, rew, ffwd and the seek bar, but not the other buttons.
        buttonNext.setEnabled(!OboGlobals.lockKeys);
        buttonNext.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                OboNavigation.nextTrack(false, false);
                previousPos = 0;
            }
        });
        buttonNext.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                OboNavigation.nextTrack(false, true);
                previousPos = 0;
                return true;
            }
        });

        // not in layout styles 2 and 4
        if (OboGlobals.controlLayout % 2 == 1) // styles 1 and 3
        {
            // skipTime is in seconds: with 10 at position 65000 ms the rewind targets 55000 ms.
            // previousPos takes the target so the timer does not treat the seek as a jump.
            ImageButton buttonRew = (ImageButton)findViewById(R.id.btn_rew);
            Bitmap bitmapRew = Bitmap.createBitmap(mBmpScaled, (int) (5 * buttonW), 0, delta, imgH);
            buttonRew.setImageBitmap(bitmapRew);
            buttonRew.setEnabled(!OboGlobals.lockKeys);
            buttonRew.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    if (OboPlay.playing)
                    {
                        int posMS = OboPlay.getPosMS(true);
                        OboPlay.seekPosMS(posMS - OboGlobals.skipTime * 1000); // rew xx sec
                        previousPos = posMS - OboGlobals.skipTime * 1000;
                    }
                }
            });

            ImageButton buttonFFwd = (ImageButton)findViewById(R.id.btn_ffwd);
            Bitmap bitmapFFwd = Bitmap.createBitmap(mBmpScaled, (int) (6 * buttonW), 0, delta, imgH);
            buttonFFwd.setImageBitmap(bitmapFFwd);
            buttonFFwd.setEnabled(!OboGlobals.lockKeys);
            buttonFFwd.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    if (OboPlay.playing)
                    {
                        int posMS = OboPlay.getPosMS(true);
                        OboPlay.seekPosMS(posMS + OboGlobals.skipTime * 1000); // ffwd xx sec
                        previousPos = posMS + OboGlobals.skipTime * 1000;
                    }
                }
            });

            // setup repeat button and context menu
            ImageButton buttonRepeat = (ImageButton)findViewById(R.id.btn_repeat);
            Bitmap bitmapRepeat = Bitmap.createBitmap(mBmpScaled, (int) (7 * buttonW), 0, delta, imgH);
            buttonRepeat.setImageBitmap(bitmapRepeat);

            buttonRepeat.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // The repeat menu opens through the first visible list row's context menu,
                    // since the list is registered for context menus; it needs at least one row on
                    // screen.
                    if (OboGlobals.listView.getChildCount() > 0)
                    {
                        OboGlobals.openingContextMenu = true;
                        OboGlobals.contextMenuType = OboMenus.MENU_TYPE_REPEAT;
                        OboGlobals.listView.getChildAt(0).showContextMenu();
                    }
                }
            });
        }

        // setup sort button and context menu
        buttonSort = (ImageButton)findViewById(R.id.btn_sort);
        Bitmap bitmapSort = Bitmap.createBitmap(mBmpScaled, (int) (2 * buttonW), 0, delta, imgH);
        buttonSort.setImageBitmap(bitmapSort);

        buttonSort.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // onCreateContextMenu hands off to OboMenus, which builds the menu from
                // contextMenuType, so the type is set before the menu opens.
                OboGlobals.openingContextMenu = true;
                OboGlobals.contextMenuType = OboMenus.MENU_TYPE_SORT;
                buttonSort.showContextMenu();
            }
        });
        
        buttonSort.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                startActivityForResult(new Intent(oboContext, OboSettings.class), REQ_SETTINGS);
                return true;
            }
        });
        
        // Without this registration, showContextMenu on the button would open no menu.
        registerForContextMenu(buttonSort);

        // setup home button and context menu
        buttonHome = (ImageButton)findViewById(R.id.btn_home);
        Bitmap bitmapHome = Bitmap.createBitmap(mBmpScaled, (int) (3 * buttonW), 0, delta, imgH);
        buttonHome.setImageBitmap(bitmapHome);

        buttonHome.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (OboGlobals.listType == OboGlobals.LIST_TYPE_BOOKMARKS)
                {
                    // Leaving bookmarks restores the saved list type, folder count and file list,
                    // then looks up the current track's index in the restored list.
                    OboGlobals.listNumFolders = OboGlobals.saveListNumFolders;
                    OboGlobals.listType = OboGlobals.saveListType;
                    OboGlobals.arrListShow.clear();
                    OboGlobals.arrListShow.addAll(OboGlobals.arrListFile);
                    OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex(); // adjust index
                }

                // When the current track is not in the list and a start folder exists, that folder
                // is refilled. Otherwise the list scrolls to the track, and titleCountdown 3 keeps
                // the folder text for three one-second timer ticks before the position shows
                // again.
                if (OboGlobals.listTrackPosition < 0 && !OboGlobals.inPlaylist && OboGlobals.cdPlay.length() > 0)
                {
                    OboGlobals.cd.setLength(0);
                    OboGlobals.cd.append(OboGlobals.cdPlay.toString());
                    OboLists.fillList(OboGlobals.cd.toString()); // force refill folder, if track not found
                }
                else // ensure visibility
                {
                    OboActivity.setDisplay(0, true);
                    if (OboPlay.playing)
                        OboGlobals.titleCountdown = 3;
                    OboGlobals.adapterList.notifyDataSetChanged();
                    OboNavigation.ensureVisible();
                }
            }
        });

        buttonHome.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                // The history menu exists only in multi-resume mode; the long press is consumed
                // either way.
                if (OboGlobals.multiResume)
                {
                    OboGlobals.openingContextMenu = true;
                    OboGlobals.contextMenuType = OboMenus.MENU_TYPE_HISTORY;
                    buttonHome.showContextMenu();
                }
                return true;
            }
        });

        registerForContextMenu(buttonHome);

        // setup playlist button
        buttonPlaylist = (ImageButton)findViewById(R.id.btn_playlist);
        Bitmap bitmapNotepad = Bitmap.createBitmap(mBmpScaled, (int) (4 * buttonW), 0, delta, imgH);
        buttonPlaylist.setImageBitmap(bitmapNotepad);

        buttonPlaylist.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Ignored in the bookmark view. After the mode switch, the current and history
                // indices are looked up again in the new list, and the selection is cleared
                // because its indices belong to the old list.
                if (OboGlobals.listType != OboGlobals.LIST_TYPE_BOOKMARKS)
                {
                    if (OboGlobals.inPlaylist)
                        OboLists.switchPlaylist(false); // switch to folder mode
                    else
                        OboLists.switchPlaylist(true); // switch to playlist mode

                    OboGlobals.adapterList.notifyDataSetChanged();

                    OboGlobals.listTrackPosition = OboNavigation.searchFileNameIndex(); // adjust index
                    OboGlobals.listTrackPositionHistory = OboNavigation.historyTrackPosition();
                    OboNavigation.ensureVisible(); // ensure visibility

                    if (OboGlobals.arrListSelection.size() > 0)
                        OboGlobals.arrListSelection.clear(); // forget last selection

                    if (OboPlay.playing)
                        OboGlobals.titleCountdown = 3;
                }
            }
        });
        buttonPlaylist.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                OboLists.fillList("//BM//"); // show bookmarks
                return true;
            }
        });

        // setup menu button
        ImageButton buttonAppMenu = (ImageButton)findViewById(R.id.app_menu);
        // Takes a half-width slice from slot 8 and keeps a mutable copy as the picture view's
        // default image; the button itself shows a separate resource icon.
        Bitmap bitmapAppMenu = Bitmap.createBitmap(mBmpScaled, (int) (8 * buttonW), 0, deltaSides, imgH);
        bitmapMenu = bitmapAppMenu.copy(bitmapAppMenu.getConfig(), true);
        buttonAppMenu.setImageResource(R.drawable.ic_vertical);

        buttonAppMenu.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Accepts 1 to 3 digits, so 0..999 minutes; the value is stored and passed on in
                // seconds, so 45 becomes 2700. Mode 1 starts the sleep timer and mode 2 stops it;
                // the options menu builds the same dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(OboActivity.this);

                alert.setTitle(R.string.timer);
                String str = getString(R.string.timer_msg1);
                if (OboGlobals.intDecoding)
                    str = str + " " + getString(R.string.timer_msg2);

                alert.setMessage(str);
                final EditText text = new EditText(OboActivity.this);
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
                text.setText(String.valueOf(OboGlobals.sleeptimerMin));

                alert.setView(text);

                alert.setPositiveButton(R.string.start, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String str = text.getEditableText().toString();
                        if (str.length() > 0 && str.length() < 4 && str.matches("[0-9]+"))
                        {
                            OboGlobals.sleeptimerMin = Integer.valueOf(str);
                            OboPlay.sleepTimer(1, OboGlobals.sleeptimerMin * 60);
                        }
                        else
                            OboActivity.toastText(OboActivity.this.getString(R.string.invalid_val));
                    }
                });
                alert.setNeutralButton(R.string.stop, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        OboPlay.sleepTimer(2, 0); // stop
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    dialog.cancel();
                  }
                });

                alert.create().show();
            }
        });
        
        buttonAppMenu.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                // Long press quits: it stops playback, saves, stops the service and finishes the
                // activity.
                try
                {
                    terminateApp(true);
                    oboActivity.finish();
                }
                catch (Exception e)
                {
                }
                return true;
            }
        });

        if (ivPic != null)
        {
            // Tapping the picture opens a popup filled by onCreateOptionsMenu; OboMenuItemListener
            // sends its clicks to onOptionsItemSelected, so both menus behave the same.
            ivPic.setOnClickListener(new OnClickListener()
            {
                @SuppressLint("NewApi")
                public void onClick(View v)
                {
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        PopupMenu popup = new PopupMenu(oboActivity, v);
                        onCreateOptionsMenu(popup.getMenu());
                        popup.show();

                        popup.setOnMenuItemClickListener(new OboMenuItemListener(OboActivity.this));
                    }
                }
            });
        }
    }

    /******************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings are reloaded whatever resultCode is. The old layout number is kept so the
        // screen is rebuilt only when the layout changed.
        if (requestCode == REQ_SETTINGS)
        {
            int layout = OboGlobals.controlLayout;
            OboGlobals.settingsLoad(false); // refresh settings
            setColorTheme(true);
            // A new control layout is built as on a configuration change, and the action bar
            // shows only for the layouts that use it.
            if (layout != OboGlobals.controlLayout)
            {
                buildScreen();
                if (actionbar != null)
                {
                    if (OboGlobals.controlLayout <= 1)
                        actionbar.hide();
                    else
                        actionbar.show();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Rebuilds the views in place; static state, the adapter and playback carry over.
        super.onConfigurationChanged(newConfig);
        buildScreen();
    }

    private void buildScreen()
    {
        // New views start untinted, so the playing and playlist tints (half-transparent blue) are
        // applied again, and the picture view is refilled.
        initLayout(false);
        initUI();

        // re-set ui
        if (OboPlay.playing)
            buttonResume.setColorFilter(0x800080FF);
        if (OboGlobals.inPlaylist)
            buttonPlaylist.setColorFilter(0x800080FF);
        tagTitleAndPicture();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean ok = true;

        // info is only non-null for list rows; button menus pass null through. Ids from
        // ID_HISTORY_START up are history entries; sort ids come next, then list item actions, and
        // anything else goes to the framework.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() >= OboMenus.ID_HISTORY_START)
            OboMenus.menuRecentItemSelected(item.getItemId());
        else if (OboMenus.menuSortItemSelected(item.getItemId()))
            ok = true;
        else if (OboMenus.contextItemSelected(item, info, this))
            ok = true;
        else
            ok = super.onContextItemSelected(item);

        return ok;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate and before oboContext is set; it uses only this activity's
        // preferences and context.
        OnAppLoadedMessage();

        super.onCreate(savedInstanceState);

        // Static helpers use the application context, which stays valid while the activity is
        // rebuilt.
        oboContext = getApplicationContext();
        oboActivity = this;

        // Globals are set up before loading settings, since settingsLoad fills them; the layout
        // then needs controlLayout and the theme from those settings.
        OboGlobals.initGlobals();
        OboGlobals.settingsLoad(true);

        initLayout(true); // also updates color theme

        stringStop = getString(R.string.stop_resume);
        stringNext = getString(R.string.next);
        stringQuit = getString(R.string.quit);
        stringItems = getString(R.string.items);
        stringLength = getString(R.string.length);

        sbTitle = new StringBuffer();
        sbTitle.ensureCapacity(400);

        // On API 24 and later, StrictMode's disableDeathOnFileUriExposure is called through
        // reflection so file URIs can be passed on without an exception; any failure is ignored.
        if (Build.VERSION.SDK_INT >= 24)
        {
            try // allow local file URIs
            {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch (Exception e)
            {
            }
        }

        // The adapter must exist before initUI attaches it; the listeners and receivers are
        // registered before any playback can start.
        initAdapter();

        startPermissions();
        setupPhoneStateListener(); // pause on incoming call
        registerBroadcastReceiver(); // to control via external commands
        registerConnectionReceivers(); // to allow auto-pause on headset plug/unplug and BT connection change
        setupAudioFocus(); // to allow pause for external apps

        initUI();

        // The stored start folder wins. Otherwise the folder is cut from fileName: for
        // "/m/a/song.mp3" the last slash is at 4, giving "/m/a/". pos > 0 leaves a file in the
        // root without a derived folder.
        if (OboGlobals.cdPlay.length() > 0)
        {
            OboGlobals.cd.setLength(0);
            OboGlobals.cd.append(OboGlobals.cdPlay);
        }
        else if (OboGlobals.fileName.length() > 0) // if nothing stored, extract folder from filename
        {
            int pos = OboGlobals.fileName.lastIndexOf("/", OboGlobals.fileName.length() - 1);

            if (pos > 0)
            {
                OboGlobals.cd.setLength(0);
                OboGlobals.cd.append(OboGlobals.fileName.substring(0, pos + 1));
                
                OboGlobals.cdPlay.setLength(0);
                OboGlobals.cdPlay.append(OboGlobals.cd.toString()); // set "start folder" for getting back
            }
        }

        // If the folder cannot be listed, the list falls back to the root folder.
        if (!OboLists.fillList(OboGlobals.cd.toString()))
        {
            // paths not available
            OboGlobals.cd.setLength(0);
            OboGlobals.cd.append("/"); // falling back to root folder

            OboLists.fillList(OboGlobals.cd.toString());
        }

        tagTitleAndPicture();

        // Started last; the launch intent is read when the bind completes.
        serviceStart();
    }

    @Override
    public void onCreateContextMenu(ContextMenu cMenu, View v, ContextMenuInfo menuInfo)
    {
        // OboMenus builds the menu from contextMenuType, which the button that opened it has set.
        super.onCreateContextMenu(cMenu, v, menuInfo);
        OboMenus.showContextMenu(this, cMenu, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Cleared first because this also fills the picture popup, and a repeated call must not
        // add the items twice. Recent folders appear only in multi-resume mode.
        menu.clear();

        menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        menu.add(0, MENU_BOOKMARKS, 0, R.string.bookmarks);
        if (OboGlobals.multiResume)
            menu.add(0, MENU_RECENT, 0, getString(R.string.recent_folders));
        menu.add(0, MENU_TIMER, 0, R.string.timer);
        menu.add(0, MENU_ABOUT, 0, R.string.about);
        menu.add(0, MENU_MANUAL, 0, R.string.manual);
        menu.add(0, MENU_QUIT, 0, R.string.quit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {          
        // Only receivers and the phone listener are removed here; playback and the service keep
        // running unless terminateApp ran.
        unregisterBroadcastReceiver();
        unregisterConnectionReceivers();
        if (phoneStateListener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ok = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(RESULT_OK, getIntent());

            // Back first moves up in the current list; only when navBack returns false does it
            // quit the app.
            if (OboNavigation.navBack()) // go back in current list
                return ok;

            // back key exits app
            terminateApp(true);
            finish();
        }

        if (OboGlobals.volumeKeys)
        {
            // With volumeKeys on, the keys change the music stream directly with no volume panel
            // (flag 0) and are consumed; onKeyUp consumes the releases as well.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                return ok;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                return ok;
            }
        }

        ok = super.onKeyDown(keyCode, event);

        return ok;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Volume key releases are consumed only when onKeyDown also consumed the presses.
        if (OboGlobals.volumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
            return true; // consume volume key release

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent sIntent)
    {
        super.onNewIntent(sIntent);

        // Intents arriving while the activity runs go through the same path as the launch intent;
        // the result is not used.
        if (!OboActivity.readIntent(sIntent))
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ok = true;

        // Also serves the picture popup through OboMenuItemListener.
        switch (item.getItemId())
        {
            case MENU_SETTINGS:
            {
                Intent intentSettings = new Intent(this, OboSettings.class);
                startActivityForResult(intentSettings, REQ_SETTINGS);
            }
            break;

            case MENU_BOOKMARKS:
            {
                OboLists.fillList("//BM//"); // show bookmarks
            }
            break;

            case MENU_RECENT:
            {
                // The history menu is opened through the home button, which is registered for
                // context menus.
                OboGlobals.openingContextMenu = true;
                OboGlobals.contextMenuType = OboMenus.MENU_TYPE_HISTORY;
                buttonHome.showContextMenu();
            }
            break;

            case MENU_TIMER:
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.timer);
                String str = getString(R.string.timer_msg1);
                if (OboGlobals.intDecoding)
                    str = str + " " + getString(R.string.timer_msg2);

                alert.setMessage(str);
                final EditText text = new EditText(this);
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
                text.setText(String.valueOf(OboGlobals.sleeptimerMin));

                alert.setView(text);

                alert.setPositiveButton(R.string.start, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String str = text.getEditableText().toString();
                        if (str.length() > 0 && str.length() < 4 && str.matches("[0-9]+"))
                        {
                            OboGlobals.sleeptimerMin = Integer.valueOf(str);
                            OboPlay.sleepTimer(1, OboGlobals.sleeptimerMin * 60);
                        }
                        else
                            OboActivity.toastText(OboActivity.this.getString(R.string.invalid_val));
                    }
                });
                alert.setNeutralButton(R.string.stop, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        OboPlay.sleepTimer(2, 0); // stop
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    dialog.cancel();
                  }
                });

                alert.create().show();
            }
            break;

            case MENU_ABOUT:
            case MENU_MANUAL:
            {
                String html;

                // About joins three resources, the translator credit in the middle; Html.fromHtml
                // turns the markup into styled text.
                if (item.getItemId() == MENU_ABOUT)
                    html = getString(R.string.txt_about1) + getString(R.string.translator) + getString(R.string.txt_about2);
                else
                    html = getString(R.string.txt_manual);

                Spanned strAbout = Html.fromHtml(html);

                AlertDialog alertAbout = new AlertDialog.Builder(this).setTitle("1by1")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(strAbout)
                .setCancelable(true)
                .create();
                alertAbout.show();

                // make the links clickable
                TextView tvAbout = (TextView) alertAbout.findViewById(android.R.id.message);
                tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
            }
            break;

            case MENU_QUIT:
            {
                terminateApp(true);
                finish();
            }
            break;

            default:
            {
                ok = super.onOptionsItemSelected(item);
            }
            break;
        }

        return ok;
    }

    @Override
    public void onPause()
    {
        // Only the position updates stop here; playback goes on.
        super.onPause();

        // stop position updates; playback is not stopped here
        timer.cancel();
        timer = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs once a second on the UI thread. While titleCountdown is above 0 it counts down
        // instead of showing the position. The bar shows per mille, so 30000 of 240000 ms gives
        // 125. It moves only when the position lies within 5000 ms of the previous one, which
        // skips stale positions right after a seek.
        final Runnable setImageRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (OboPlay.playing)
                {
                    int posMS = OboPlay.getPosMS(true);

                    if (OboGlobals.titleCountdown == 0)
                    {
                        if (!seeking) // do not interrupt position seeking
                            OboActivity.setDisplay(posMS, false);
                    }
                    else
                        OboGlobals.titleCountdown--;

                    if (!seeking)
                    {
                        if (OboPlay.trackLength <= 0)
                            seekBar.setProgress(0);
                        else if (posMS > 0 && Math.abs(posMS - previousPos) < 5000) // avoid short jumps on position update after seeking
                            seekBar.setProgress((int) ((posMS / (float) OboPlay.trackLength) * 1000));
                    }

                    previousPos = posMS;
                }
            }
        };

        final TimerTask onceInASecond = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(setImageRunnable);
            }
        };

        // The first tick runs at once (delay 0), then one every 1000 ms; an existing timer is
        // kept.
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(onceInASecond, 0, 1000);
        }
    }

    /******************************************************************************/
    @SuppressLint("InlinedApi")
    public void registerConnectionReceivers()
    {
        // stopConnect 0 registers nothing. 1 stops on connect, 2 on disconnect, 3 on both; 4
        // resumes on connect and stops on disconnect. The headset extra "state" is 1 when plugged
        // and 0 when unplugged.
        if (OboGlobals.stopConnect > 0)
        {
            receiverHeadset = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    // The plug state that is delivered on registration is no plug event.
                    if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) && !isInitialStickyBroadcast())
                    {
                        int state = intent.getIntExtra("state", 0);

                        if (    OboGlobals.stopConnect == 3 // always
                            || (OboGlobals.stopConnect == 1 && state == 1) // plug
                            || (OboGlobals.stopConnect == 2 && state == 0))
                        {
                            OboPlay.playStop(true, false, false);
                        }
                        else if (OboGlobals.stopConnect == 4 && state == 1) // resume on plug
                        {
                            if (!OboPlay.playing && OboGlobals.resumePosition > 0)
                                OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");
                        }
                        else if (OboGlobals.stopConnect == 4 && state == 0) // stop on unplug
                        {
                            OboPlay.playStop(true, false, false);
                        }
                    }
                }
            };
            registerReceiver(receiverHeadset, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

            if (Build.VERSION.SDK_INT >= 11)
            {
                receiverBT = new BroadcastReceiver()
                {
                    public void onReceive(Context context, Intent intent)
                    {
                        // Bluetooth uses the adapter's connection state: STATE_CONNECTED counts as
                        // a plug and STATE_DISCONNECTED as an unplug, with the same stopConnect
                        // rules as the headset.
                        if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
                        {
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

                            if (    OboGlobals.stopConnect == 3 // always
                                || (OboGlobals.stopConnect == 1 && state == BluetoothAdapter.STATE_CONNECTED) // plug
                                || (OboGlobals.stopConnect == 2 && state == BluetoothAdapter.STATE_DISCONNECTED))
                            {
                                OboPlay.playStop(true, false, false);
                            }
                            else if (OboGlobals.stopConnect == 4 && state == BluetoothAdapter.STATE_CONNECTED) // resume on plug
                            {
                                if (!OboPlay.playing && OboGlobals.resumePosition > 0)
                                    OboPlay.playInit(OboGlobals.fileName.toString(), OboGlobals.resumePosition, "");
                            }
                            else if (OboGlobals.stopConnect == 4 && state == BluetoothAdapter.STATE_DISCONNECTED) // stop on unplug
                            {
                                OboPlay.playStop(true, false, false);
                            }
                        }
                    }
                };
                registerReceiver(receiverBT, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
            }
        }
    }

    /******************************************************************************/
    public void unregisterConnectionReceivers()
    {
        // stopConnect may have changed since registration, so the receivers themselves are
        // tested. The catches cover receivers that were never registered.
        if (receiverHeadset != null)
        {
            // Both receivers are registered together, so the Bluetooth one is removed under the
            // headset check.
            try
            {
                unregisterReceiver(receiverHeadset);
            }
            catch (Exception e)
            {
            }
            try
            {
                if (Build.VERSION.SDK_INT >= 11)
                    unregisterReceiver(receiverBT);
            }
            catch (Exception e)
            {
            }
        }
    }

}
