package com.dalroren.radio.al.alam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener of AudioListAdapter, so every user action on the list or on the controls ends up in one
 * of this class's handlers.
 */
public class Radio265008 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached for the "material" case.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Set to true while the activity hands over a non-configuration instance and reset to false on
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Stays -1 unless changed elsewhere; it is the resource id StationNames.getName receives when
     * share text falls back to the station name.
     */
    int appNameResId = -1;
    /**
     * The list the screen shows. It is replaced whenever the playlist manager reports a loaded or
     * expanded list, and onServiceConnected swaps it for the service's own instance when both are
     * the same playlist, so index and state changes made by the service are seen here too.
     */
    private Playlist playlist;
    /**
     * Set in onCreate on a fresh launch not opened from a notification; asks for track 0 to start
     * once both a playlist and the service exist, and is cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none; when set it takes precedence over
     * autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when startRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then starts the progress action. Saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Whether the options menu keeps the refresh item; set true whenever the playlist is requested
     * from the manager rather than built directly from resources.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; only an expandable list
     * is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean audioCacheBound;
    /**
     * Bound cache service, set by cacheConnection; while it is null the context-menu download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoLoader pendingLoader;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Remembers the ringtone type code (1 ringtone, 2 notification, 3 alarm) and the track across
     * the settings screen, the rationale dialog and the permission callback. Both fields go back
     * to -1 whenever the flow ends, whether by success, denial or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; startRefreshAction and stopRefreshAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both toolbar colours start from the same fixed value and are overwritten in
     * applyToolbarTheme; toolbarColor tints the control icons and texts.
     */
    private int toolbarColor = -536870913;
    private int toolbarTintedColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancel, and saved
     * and restored so a recreated activity knows a dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description, restored with a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The dialog's texts are held in fields so they survive recreation through the instance state;
     * showTrackInfo and the file-info listener fill them before showDialog(2).
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is running or about to start, and
     * it is saved as GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Row context-menu switches: with these three false, onCreateItemContextMenu adds no ringtone,
     * notification or alarm entries and the matching handlers do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled governs the row menu's share entry, shareActionEnabled the toolbar share
     * item.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; background callbacks use it to touch views and show dialogs.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is not found; saved in the
     * instance state and compared with no_track to decide whether a stop clears the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * URI of the last live stream whose info lookup failed with code -3 or -1; isNewHtml skips
     * lookups for it. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;


    /**
     * Playback service connection. Once bound it refreshes the controls, resumes the blink when
     * paused on this list, settles which Playlist instance the service and the screen share, and
     * then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() is read once here and its
            // result may be null, which the later checks allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // A service paused on this playlist shows a blinking time; the ticker was stopped in
            // onStop.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressTicker != null) progressTicker.start();
                }
            }

            // Handover: a service with no list, or an empty one, takes this screen's list; a
            // service already on the same playlist keeps its list and the screen adopts that
            // instance, rebinding the adapter to it. A service on a different playlist is left as
            // it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(Radio265008.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSame = playlist.isSamePlaylist(activePlaylist);
                    if (isSame) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(activePlaylist);
                    }
                }

                // Computed after the handover above, so a list just given to the service counts as
                // the same list. Auto-play starts only when the service is stopped, or paused on
                // another list; for example a service paused on this list, or playing anything, is
                // left alone.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    // Both fields are cleared after one attempt whether or not playback started,
                    // so refreshList does not repeat it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag changes; audioService keeps pointing at the old service object.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection: on connect it selects the audio_cache.dat file and asks for
     * Radio265008_cache.dat to be loaded; on disconnect it drops the pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265008_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible, making it blink while playback
     * is paused. Stopping the ticker leaves whatever visibility the last tick set, which is why
     * every caller that stops it sets the view VISIBLE afterwards.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so the chain ends by itself on pause or stop; a position of -1 shows 0:00. It posts
     * on the seek bar when there is one, otherwise on the time view, which is why onStop removes
     * it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String timeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    String timeText;
                    if (progress != -1) {
                        timeText = TimeFormatter.format(progress);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent is decided by the shared ParentChecker for the "material" case.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Result of the storage permission request. Request codes 1, 2 and 3 map to ringtone,
     * notification and alarm type and, when granted, call setRingtone with the remembered track.
     * Every outcome, other codes included, clears the remembered code and index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before reading the first result.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not read; canWriteSettings is asked
     * instead. When access is now allowed and a request is still remembered, the flow continues
     * with the storage permission step, otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestWriteStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. The code and index are stored first because the dialog and
     * permission callbacks run later and read them. If already granted, setRingtone runs at once
     * and the state is cleared. Otherwise the system request uses the same code, so
     * onRequestPermissionsResult maps it back, preceded by an explanation dialog when the platform
     * says a rationale should be shown.
     */
    private void requestWriteStoragePermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; only the positive one
                                // continues, any other button ends the flow.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio265008.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
     * is returned, so the ringtone choice is refused only on a device that reports no phone radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * From API 23 (M) changing system settings needs the user's separate approval, read through
     * Settings.System.canWrite; on older releases it is taken as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step of setting a sound on API 23 and later. OK opens the system screen that manages
     * write-settings access for this package with request code 50, which onActivityResult matches;
     * Cancel, another button or dismissing clears the remembered request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is a literal and must equal the application id,
                                // or the screen opens for a different app.
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Two-button dialog; both buttons report to the same listener, which tells them apart by the
     * which argument, and the cancel listener covers back or outside taps, which reach neither
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the two results of the set-ringtone service registered in onStart; neither result
     * changes any state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's list;
     * NOT_LOADED turns into an expand request; ERROR ends the refresh indicator only for a failed
     * expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced: true when the service has no list or is on
                // the same playlist as the old one, and false when there is no service. Only then
                // is the service switched to the new list below.
                boolean samePlaylist = (audioService != null) && (
                        (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded or expanded playlist keeps the repeat mode of the list shown until now.
                // Shuffle comes from getPlaylistMode, not from what was stored in the file.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The list itself travels through a static slot on the manager, not in the
                // broadcast.
                Playlist loadedPlaylist = Radio265008_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Synced before refreshList so the adapter already sees the service's current
                    // track and state on the new list.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Writes the adopted list, now carrying the current modes, back to the JSON
                    // file.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressTicker != null) progressTicker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no list to load, the list is built anew from resources,
                // which also starts the refresh indicator.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED but without the save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean samePlaylist = (audioService != null) && (
                        (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio265008_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returns no list, so the indicator does not stay on
                // after an expand ends.
                stopRefreshAction();

            } else if ("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // Enum.valueOf throws IllegalArgumentException for a text that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Applies playback broadcasts to the controls. Any broadcast is ignored while the service is
     * on another playlist or no service or playlist exists, so playback started from another
     * screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Paused shows the play button and starts the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) progressTicker.start();

                        break;
                    }
                    // Playing and Preparing stop the blink and force the time visible, since the
                    // last tick may have hidden it. Preparing also shows the new title and resets
                    // the position to 0:00.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if ((progressTicker != null) && (timeCurrentView != null)) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((progressTicker != null) && (timeCurrentView != null)) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // onStop clears seekBar, so it is looked up again here. A stop resets the
                    // position, shows the play button and blanks the title unless it already reads
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressTicker != null) && (timeCurrentView != null)) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
                        break;
                    }
                }
                // Every state change rebinds all rows so any per-row state drawn by the adapter
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Error text goes into the title line; a broadcast without a message leaves the
                // title unchanged.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the manager to load the saved JSON list, accepting it up to maxAgeMilliSecs old;
     * callers pass 86400000 (24 hours) or 0. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.LOAD", null, this,
            Radio265008_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265008_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Moves the playlist's current index first, then looks the row up through the adapter and
     * gives up when there is none. With a service it hands over the list, sends the play action
     * with the index and binds if needed. Clearing trackTitleView makes the following
     * refreshPlayerUi write the title again, since it only writes it when that field is null.
     * Without a service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Called from the stream-info listener. The task fields are cleared at once and all view work
     * is posted to the handler: the progress dialog is removed, the texts are built and dialog 2
     * is shown.
     */
    private void showTrackInfo(AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastInfo = "";
                // StreamInfo.empty() is compared by identity, so only the exact object it returns
                // counts as no info. With info, a song title follows after a blank line: "Station"
                // and "Song" give "Station", two line separators, then "Song".
                if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
                    String nl = System.getProperty("line.separator");
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero status counts as online; the lines that follow give current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    String onlineStatus = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    shoutcastInfo =
                            onlineStatus + nl +
                                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                    getString(R.string.metadata_bitrate, trackInfo.bitrate)
                    ;
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * True for a non-null URI that differs from the last one whose lookup failed; after a failure
     * on "u", isNewHtml("u") is false and isNewHtml("v") is true.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && ! html.equals(lastBadHtml);
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses with missing parts
     * skipped, then the URI for remote items. Example: title "A", no artist, album "B", year
     * "1999" gives "A (B, 1999)". With no title the URI alone is used. The result is always passed
     * through the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String res = "";
        if (item != null) {
            String mainText = item.title;
            if ((mainText != null) && (mainText.length() > 0)) {
                String subArtist = item.artist;
                String subAlbum = item.album;
                String subYear = item.year;
                boolean artistAvail = ((subArtist) != null) && (subArtist.length() > 0);
                boolean albumAvail = ((subAlbum) != null) && (subAlbum.length() > 0);
                boolean yearAvail = ((subYear) != null) && (subYear.length() > 0);
                if (artistAvail || albumAvail || yearAvail) {
                    mainText += " (";
                    if (artistAvail) {
                        mainText += subArtist;
                        if (albumAvail) {
                            mainText += ", " + subAlbum;
                        }
                        if (yearAvail) {
                            mainText += ", " + subYear;
                        }
                    } else if (albumAvail) {
                        mainText += subAlbum;
                        if (yearAvail) {
                            mainText += ", " + subYear;
                        }
                    } else if (yearAvail) {
                        mainText += subYear;
                    }
                    mainText += ")";
                }
                if (item.isRemote()) {
                    if (mainText.length() > 0) mainText += " ";
                    mainText += item.uri;
                }
                res = mainText;
            } else {
                mainText = item.uri;
                if ((mainText != null) && (mainText.length() > 0)) {
                    res = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, res);
    }

    /**
     * -1 means no colour was given: the toolbar theme's text colour is used, or toolbarColor keeps
     * its previous value when the theme attribute resolves to 0. The tinted colour is the theme's
     * accent with toolbarColor as fallback. The colour then goes to the play, pause and stop icons
     * and to the title and time texts; views absent from the layout are skipped.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }
        toolbarTintedColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and to the screen's list, stores it under REPEAT_MODE with a
     * synchronous commit and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Sets the mode on the screen's list and separately on the service's list, since the two can
     * be different objects, and stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist activePlaylist = null;
        if (audioService != null) activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) activePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and for a ringtone the device has a phone radio. Each failure shows a
     * long toast and returns. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int index, int type) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) item = playlist.getItem(index);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Requests a full rebuild. A seed list with the resource path, automatic source, current
     * shuffle mode, repeat off and the class name as id is placed in the manager's static slot
     * before the EXPAND intent starts; the intent names the four resource arrays and asks for a
     * save afterwards. The refresh indicator runs until EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio265008_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio265008/radio_playlist_1041433_437239_265008";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio265008_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265008_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265008_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265008_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265008_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265008_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAction();
    }

    /**
     * The current list must be in the manager's static slot before SAVE starts, because the intent
     * names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.SAVE", null, this,
            Radio265008_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265008_playlist.json");
        Radio265008_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service's list does not match the current one and is not the same playlist as
        // the new one, the method returns and leaves the service alone. Otherwise, in the
        // non-matching case, the index is carried over: the service list's own index if it still
        // points at the service's current item, else the new list's index of that item by
        // equality, then by URI, or -1; only a valid index is applied. The player state is then
        // copied and the service pointed at the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (! activePlaylist.matches(playlist)) {
                    if (! activePlaylist.isSamePlaylist(newPlaylist)) return;
                    // Example: the service list's index 4 holds item X and the service is playing
                    // X, so 4 is applied; had it moved on to Y, Y is searched for in the new list
                    // instead.
                    int index = activePlaylist.getCurrentIndex();
                    if ((index == -1) || ! AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Without a menu item the request is remembered and onCreateOptionsMenu starts the indicator
     * later.
     */
    private void startRefreshAction() {
        refreshActionPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshActionPending = false;
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; a missing item gets
     * a generic header and no info entry; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, -1 meaning none, which goes to the superclass. Groups 11 to
     * 19 are not added by onCreateItemContextMenu; they are handled here for any menu item
     * carrying those ids. Unknown groups go to the superclass, and every handled group returns
     * true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean processed = (index != -1);
        Intent intent = null;
        if (! processed) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Both branches record the item and open progress dialog 3; onPrepareDialog then
            // starts the lookup that suits the item type.
            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        } else {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265008");
                break;
            }
            // Queues a download only for a downloadable, non-live item, through the bound cache
            // service or, when unbound, through a DOWNLOAD intent with auto-play off.
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Download then play: builds a PLAY intent for the service with the index, player type
            // 3, playlist id, manager action prefix, title and a pending intent that reloads the
            // JSON list, and gives it to the cache service to fire when the download ends. Each
            // PendingIntent gets its own code from RequestCodes.next() so they stay separate; live
            // streams are skipped.
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            return true;
                        }
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = null;
                        Playlist currentList = Radio265008.this.playlist;
                        String title = audioItem.title;
                        Intent innerIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, Radio265008.this,
                                AudioService.class);
                        innerIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        innerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentList != null) innerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentList.id);
                        innerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265008_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) innerIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        Intent loadIntent = Radio265008_PlaylistManager.createLoadIntent(
                                Radio265008.this, "Radio265008_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(Radio265008.this,
                                loadRequestCode, loadIntent, 0);
                        innerIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        pendingIntent = PendingIntent.getService(Radio265008.this, requestCode, innerIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(Radio265008.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265008");
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Groups 1, 2 and 3 start the two-step permission flow with their own code. Where
            // writing settings is not yet allowed, the settings screen comes first and
            // onActivityResult continues with the storage step.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares the row's description as plain text through the system chooser; an empty
            // description falls back to the station name.
            case 4 /* share */:
            {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track; any other row is ignored.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    if (! playlist.isSamePlaylist(audioService.getPlaylist())) {
                        break;
                    } else if (! playlist.isCurrentIndex(index)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    if (! playlist.isSamePlaylist(audioService.getPlaylist())) {
                        break;
                    } else if (! playlist.isCurrentIndex(index)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets the stored progress. On the current track of this playlist playback is
            // stopped first; on any other row only the cache progress is reset, and only when the
            // cache service is bound. Rows are redrawn when something was done.
            case 18:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean isSame = true;
                    if (! playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSame = false;
                    } else if (! playlist.isCurrentIndex(index)) {
                        isSame = false;
                    }
                    if (isSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.updateProgress(playlist.getUri(index), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        isSame = true;
                    }
                    if (isSame) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns "radio" followed by "_event", that is "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index in this activity's private preferences; refreshList scrolls
     * back to listIndex. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int value = layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisibleItem = (value != RecyclerView.NO_POSITION) ? value : 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position and runs the same auto-play rule as onServiceConnected, for the
     * case where the list arrives after the service is bound. autoPlayPending is cleared whenever
     * both exist, whether or not playback started.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio265008);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if ((playlist != null) && (audioService != null)) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gate for all control updates: true only with a service and a playlist, when the service's
     * list is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Does nothing unless the service is on this playlist. The title is written only when
     * trackTitleView is null, as after onStop or playTrack. Removing the runnable before posting
     * keeps a single once-a-second polling chain.
     */
    private void refreshPlayerUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText;
                int progress = audioService.getPosition();
                if (progress != -1) {
                    timeText = TimeFormatter.format(progress);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A playing service counts only when it plays this playlist; otherwise the play button shows.
     * The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is set before the view lookup so the text is kept even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A preferences file shared by name, unlike getPreferences in savePlaybackState, which is
     * private to this activity class; it holds the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL. Enum.valueOf throws when the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(Radio265008.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each row's cache record with the file on
     * disk and with what the service is playing, and returns whether any record changed so
     * onPostExecute can redraw. It reads the activity's fields through radio from the worker
     * thread.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground reads it without a check.
         */
        Radio265008 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            boolean wifiAvailable;
            boolean networkAvailable;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // isCached finds a file only when wifiAvailable is true, so without Wi-Fi every
                // marked row is unmarked and every DOWNLOADED row is reset to NONE.
                wifiAvailable = NetworkState.isWifi();
                networkAvailable = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isPlaylistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // For a list the service does not play, AudioItem.empty() is compared with
                    // each row instead of the service's current item.
                    AudioItem currentItem = isPlaylistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        CacheItem cacheItem;
                        boolean isFileUri = item.isSameAs(currentItem);
                        if (radio.audioCacheService.isAvailable(uri)) {
                            cacheItem = radio.audioCacheService.getItem(uri);
                            // A row marked cached whose file is gone is unmarked. A DOWNLOADED row
                            // not yet marked is marked when its file exists and reset to NONE
                            // otherwise; both count as a change.
                            if (cacheItem.cached) {
                                if (! isCached(uri, wifiAvailable, cacheItem)) {
                                    radio.audioCacheService.markCached(uri, false);
                                    listChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCached(uri, wifiAvailable, cacheItem)) {
                                        radio.audioCacheService.markCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED rows are queued again when downloading is allowed, for
                            // downloadable, non-live items only.
                            if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) {
                                if (! isPlaylistActive || ! isFileUri) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The current row's status follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged otherwise. This runs whether or
                        // not the cache had a record for the row.
                        if (isPlaylistActive && isFileUri) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    listChanged = true;
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; no play states are
                    // touched.
                    int itemCount = radio.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        CacheItem cacheItem;
                        if (radio.audioCacheService.isAvailable(uri)) {
                            cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (! isCached(uri, wifiAvailable, cacheItem)) {
                                    radio.audioCacheService.markCached(uri, false);
                                    listChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCached(uri, wifiAvailable, cacheItem)) {
                                        radio.audioCacheService.markCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(listChanged);
        }

        /**
         * True only when wifiAvailable is set, the cache service and record exist, the record
         * names a file, and that file exists at the path the service gives for it.
         */
        public boolean isCached(String uri, boolean wifiAvailable, CacheItem cacheItem) {
            boolean cached = false;
            if (wifiAvailable) {
                File file = null;
                if ((radio.audioCacheService != null) && (cacheItem != null)) {
                    String fileName = cacheItem.fileName;
                    if ((fileName != null) && (fileName.length() > 0)) {
                        file = new File(radio.audioCacheService.getFilePath(fileName));
                    }
                    if (file != null) {
                        cached = file.exists();
                    }
                }
            }
            return cached;
        }

        /**
         * AsyncTask does not call onPostExecute after a cancel, and the isCancelled check repeats
         * that rule; rows are redrawn only when something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean listChanged = (Boolean)result;
            if ((! isCancelled()) && listChanged) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the control views and the list, restores track-info and refresh state, decides
     * auto-play, and obtains the playlist: built at once from resources when not expandable,
     * requested from the manager when it is, or left to a load or expand already running. A
     * requested list arrives later through PlaylistManagerReceiver, registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265008_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With no inflated id set, the inflated controls keep the id from their own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info lookup was running at save time.
        boolean isAttached = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key must match the one written in onSaveInstanceState, "LastBad7Html" included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isAttached = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean onPlayButtonClick = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not start the
            // track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            onPlayButtonClick = intent.getBooleanExtra("fromNotification", onPlayButtonClick);
        }
        // A fresh launch auto-plays unless opened with fromNotification true; savedInstanceState
        // null and no such extra give true.
        autoPlayPending = (savedInstanceState == null) && ! onPlayButtonClick;

        // True while the manager is loading or expanding; no new request is sent then, and the
        // running one's broadcast brings the list.
        boolean isItOver = Radio265008_PlaylistManager.isLoadingOrExpanding(this);

        if (! isItOver) {
            int trackTypesId = R.array.Radio265008_track_types;
            int trackFilesId = R.array.Radio265008_track_files;
            // A list that needs no expansion is built straight from the four resource arrays and
            // shown, with no manager round trip.
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
            if (! playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio265008/radio_playlist_1041433_437239_265008";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, trackFilesId,
                        R.array.Radio265008_track_titles, R.array.Radio265008_track_descriptions,
                        trackTypesId);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            } else {
                // Expandable lists are loaded from the saved JSON, accepting a copy up to 86400000
                // ms (24 hours) old, or with 0 while a track-info dialog or lookup is being
                // restored.
                boolean loadFromJson = ! showingTrackInfo && ! isAttached;
                refreshNeeded = true;
                loadPlaylist(loadFromJson ? 86400000L : 0);
            }
        } else {
            // On a fresh start while the manager is busy, the refresh item is kept only for an
            // expandable list, and the indicator starts when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio265008_track_types, R.array.Radio265008_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio265008_PlaylistManager.isExpanding(this)) startRefreshAction();
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is handing over an instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    

    /**
     * The share item is forced into the toolbar with its icon, or removed when the toolbar share
     * is off. The refresh item is kept only when refreshNeeded, and a pending indicator is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean selected = true;
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;
        if (shareActionEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) startRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, selected);
    }

    /**
     * goto_current_track always answers no_current_track; refresh saves the scroll state and
     * starts an expand; stop sends the stop action; repeat choices need a playlist. The shuffle
     * choices are applied but leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265008");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                handled = true;
                break;

            // Share text: with a track in the service, its now-playing text wrapped in
            // listening_to unless empty or no_track, plus the URI of a remote item; else the
            // description of the list's current item; and when still empty, the station name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && ! text.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, text);
                    } else {
                        text = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            default:
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs: 2 is the track-info view, 3 the indeterminate progress shown during a
     * lookup. Both ways of closing dialog 2 clear showingTrackInfo so it is not treated as open
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3
                // so the next showDialog(3) builds it fresh; with no task, cancel only closes it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called before each show. Dialog 2 is filled from the stored texts; dialog 3 starts the
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section's heading, rule and text show only when its text is non-empty; an
                // empty title shows track_has_no_title instead.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text, when the saved offset can apply.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Live streams get a StreamInfoTask unless their URI last failed, in which case the
            // dialog opens at once with empty info. Other items get an AssetInfoTask on the
            // asset's descriptor or a RemoteInfoTask on the URI; each task is stored in
            // trackInfoTask so it can be cancelled.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    RemoteInfoTask remoteInfoTask;
                    StreamInfoTask streamInfoTask;
                    AssetInfoTask assetInfoTask;
                    TrackInfoListener trackInfoTaskListener;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.TrackListener streamInfoTaskListener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onError(String errorDataUrl, int code) {
                                    // The address of a stream whose server has no info is kept in
                                    // lastBadHtml and saved with the instance state.
                                    if (code == -3 || code == -1) lastBadHtml = errorDataUrl;
                                    String message;
                                    // Only an answer that is not a status line (-3) gets the
                                    // detailed text, each line ending in CRLF. Every other failure
                                    // shows unknown_error.
                                    if (code == -3) {
                                        message = getString(R.string.unable_to_read_track_info) + "\r\n";
                                        message += getString(R.string.track_info_exception_errorDataUrl, errorDataUrl) + "\r\n";
                                    } else {
                                        message = getString(R.string.unknown_error);
                                    }
                                    final String toastMessage = message;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Radio265008.this, toastMessage, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // After an error the info is StreamInfo.empty(), and the
                                    // dialog shows the item's own details.
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            streamInfoTask = new StreamInfoTask(streamInfoTaskListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        trackInfoTaskListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A file whose tags can't be read is reported, and the dialog
                                // shows the item's own details either way.
                                if (info == null && handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio265008.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                // Cleared at once; the posted block then removes the progress
                                // dialog and shows dialog 2 with the item's title and description
                                // plus any artist, album and year read from the tags.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };

                        if (audioItem.isAsset()) {
                            assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = audioItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // Relative to the playlist folder when one is set: folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3".
                                if ((assetFolder != null) && ! "".equals(assetFolder)) path = assetFolder + "/" + path;
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio265008.this,
                                                getString(R.string.unable_to_get_track_info_for_asset,
                                                        audioItem.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            remoteInfoTask = new RemoteInfoTask(trackInfoTaskListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Dialog 3 was shown without an item; only a toast results.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio265008.this,
                                    R.string.getting_track_info_but_no_track_to_check,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A real swatch colours the control bar background; the theme is reapplied in any case with
     * autoColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int autoColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarTheme(autoColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds the service, unregisters all three receivers, stops blink and polling and stops the
     * refresh indicator. trackTitleView and seekBar are cleared so later calls look them up again
     * and refreshPlayerUi rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Radio265008_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        progressTicker.stop();
        // The polling runnable may be queued on either view, so it is removed from both.
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll offset is read from the
     * view only while it is showing; otherwise no offset is written and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265008_activity_title);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Binds the playback service with the START action and player type 3 unless bound or binding;
     * the connection arrives later in onServiceConnected. Each receiver is registered only if
     * absent, so a repeated onStart does not register twice. refreshPlayerUi acts only if a
     * service from an earlier binding is still referenced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlayerUi();
    }

    /**
     * Only for an expandable list, and driven by the manager's last status: EXPANDED rebuilds the
     * list, SAVED reloads the file accepting it up to 24 hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio265008_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    /**
     * Cancels a running lookup and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio265008");
        }
    }

    /**
     * Play hands this list to the service and starts at its current index, or 0 without a list;
     * pause and stop send their actions. Previous and next go to the service when it plays this
     * list, otherwise they only move the list's cursor and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio265008");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the effective mode; any mode other
                // than SEQUENTIAL turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast; with no playlist or no mode the current mode counts as OFF.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }
}
