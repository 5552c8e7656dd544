package com.dalroren.radio.al.alam;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps and row context menus built by AudioListAdapter come back
 * into this class.
 */
@SuppressWarnings("unused")
public class Radio265011
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog; the
     * getting-info dialog is a progress dialog whose preparation starts the fetch, and the fetched
     * result is then shown in the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Analytics labels and file names that tie this activity to its own station list and cache
     * files.
     */
    public static class Constants {
        public static final String EVENT_CATEGORY = "Radio";
        public static final String EVENT_ACTION = "Play";
        public static final String EVENT_ACTION_REFRESH = "Refresh";
        public static final String EVENT_LABEL = "Radio265011";
        /**
         * Assigned to PlaylistExpander.path both when onCreate builds the list directly and when
         * reloadPlaylist seeds the manager, so both kinds of list carry the same path.
         */
        public static final String PLAYLIST = "Radio265011/radio_playlist_1041433_437239_265011";
        /**
         * Name of the saved playlist file that the load, save and expand requests name, and that
         * the download-and-play flow passes to createLoadIntent.
         */
        public static final String PLAYLIST_FILE = "Radio265011_playlist.json";
        /**
         * Requested from the cache service as soon as it connects, after the base cache file has
         * been selected.
         */
        public static final String TRACK_DATA_FILE = "Radio265011_cache.dat";
        /**
         * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; used as the maximum age when loading the
         * saved playlist in onCreate and onRestart, and replaced by 0 in onCreate when a track
         * info dialog was open or being fetched.
         */
        public static final int PLAYLIST_EXPIRY_MILLISECONDS = 60 * 60 * 24 * 1000;
    }

    private static boolean sGlobalParentCheck = true;
    /**
     * Consulted by isParentReachable with the "material" argument.
     */
    private static ParentChecker sharedHelper = new ParentChecker();

    /** Keys for storing instance state. */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Saved under this key so the stream URL that last reported no server info survives recreation
     * and is not queried again.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // Extras used by this activity
    public static final class Extras {
        /**
         * Index of a track to start playing; onCreate reads it only when there is no saved state,
         * so a rotation does not restart the track.
         */
        public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
        /**
         * When true, onCreate leaves autoPlayOnLoad false so opening the screen from the
         * notification does not start playback.
         */
        public static final String FROM_NOTIFICATION = "fromNotification";
    }

    /** Player type passed to the audio service. */
    private static final int AUDIO_PLAYER_TYPE = 3;

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the control bar.
     */
    private int toolbarSwatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Station id handed to StationNames.getName when a share has no playing or selected track to
     * describe.
     */
    int fallbackStationId = -1;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the value of
     * pendingRequestCode; handleStoragePermission and onRequestPermissionsResult map them to the
     * ringtone, notification and alarm RingtoneManager types.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone flow when the user returns.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Pending context action and list position while a permission step is open; -1 means nothing
     * is pending, and the cancel, denial and completion paths reset both values together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionValue = -1;

    /**
     * Context menu group ids: the group tells onContextItemSelected which action was picked, while
     * the item id carries the list position of the row.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Of these groups, onCreateItemContextMenu adds only track info, ringtone, notification, alarm
     * and share; the download, playback and cache groups are still handled in
     * onContextItemSelected.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AUTOPLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_BACKGROUND = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_PROGRESS = 18;
    private static final int CONTEXT_DELETE_CACHE_FILE = 19;

    /**
     * Replaced in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Texts shown by the track info dialog, filled on the handler's thread by showTrackInfo or
     * AssetInfoListener, read by onPrepareDialog and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's content, captured on save while the dialog shows and
     * reapplied after the dialog lays out; reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null marks a fetch in progress, and it is saved as a
     * Parcelable under the GETTING_TRACK_INFO key so onCreate can tell a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose server reported no info; volatile so a write made in
     * StreamInfoListener.onError is visible to later reads in isNewBadHtml whichever thread each
     * runs on.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be visible; cleared by its OK button and cancel
     * listener and saved so the dialog's contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Tint for the playback buttons and texts until applyThemeColors replaces it with a theme or
     * swatch color.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Player service instance taken from the binder in onServiceConnected; onDestroy clears it,
     * and most handlers check it for null before sending commands.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected, while bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager used to register and unregister the three receivers, so these
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack reset it to null, and
     * refreshPlaybackUi treats null as a sign that the title must be rewritten from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playBtn;
    private ImageButton pauseBtn;
    private ImageButton stopBtn;
    /**
     * May be null; the progress code then updates only the time text, and the Stopped broadcast
     * looks it up again before resetting it.
     */
    private SeekBar progressBar;
    /**
     * Refresh menu item; set only when needRefreshAction is true at menu creation, otherwise null,
     * in which case showRefreshAction defers its progress display.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * One toast kept for showToast so successive mode messages reuse the same toast object.
     */
    private Toast toast = null;

    /**
     * Keys in the activity's private preferences from getPreferences, written by
     * savePlaybackState; refreshAdapter scrolls back to the saved list index.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Whether the track arrays allow expansion, which routes loading and saving through the
     * playlist manager service; saved in the instance state and checked again in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * Requests that track 0 start once on a fresh launch not opened from the notification;
     * refreshAdapter and onServiceConnected clear it after their first attempt, whether or not
     * playback started.
     */
    private boolean autoPlayOnLoad;

    /**
     * Set when the instance is retained for a configuration change and reset by onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Set by showRefreshAction when the refresh item does not yet exist, so onCreateOptionsMenu
     * starts the progress view once it does; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; set true for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, -1 when none; it takes priority over
     * autoPlayOnLoad and both are reset after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Actions sent to Radio265011_PlaylistManager to load the saved file, save the current list,
     * or expand the list from resource arrays.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.dalroren.radio.al.alam.Radio265011.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.dalroren.radio.al.alam.Radio265011.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dalroren.radio.al.alam.Radio265011.PlaylistManager.action.EXPAND";

    public static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";

    /**
     * The expand request carries the resource ids of the track arrays instead of the tracks
     * themselves, plus the file name and a save-after-expanding flag; load requests carry the file
     * name and a maximum file age.
     */
    protected static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** Playlist data. */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader dataLoader;

    /**
     * Switches that gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start off, sharing starts on.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility flag flipped by blinkTimer on each tick to alternate the time text.
     */
    private boolean progressBlinkOn = false;

    /**
     * Created with the activity on the main thread, so track info callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotationValue = -1;

    /**
     * Cache service reached through cacheServiceConnection; while it is null the download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cache file that the cache service selects when it connects.
     */
    private static final String BASE_CACHE_FILENAME = "audio_cache.dat";

    /**
     * On connection, adopts or seeds the service playlist and runs any pending auto-play, since
     * either the playlist or the service may become ready first.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service instance; the cast relies on the player
            // service binding with a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Updates title, time and buttons only if the service already holds this list; the
            // checks below may then swap lists.
            refreshPlaybackUi();

            // Blink the time display if service is paused.
            if (audioService != null) {
                // A service paused on this list makes the time display blink, the same as a Paused
                // broadcast would.
                if (isServicePlayingPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If service is playing a newer version of our list,
            // use it instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes our list with auto-play off, so binding alone does not
                // start playback here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing loaded in the service, so replace with our list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Service is not empty, so make sure it's the same content
                    // as our list.
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    // Same content: keep the service's instance so its current index and playback
                    // state show in our list, and point the adapter at it.
                    if (sameList) {
                        playlist = servicePlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A requested track index wins over the plain play-on-load request. Both flags are
                // cleared so playback starts only once. As in refreshAdapter, playing starts only
                // when the service is stopped, or paused on another list.
                boolean serviceHasPlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                // Example: the service is paused on another station's list, so serviceHasPlaylist
                // is false and the requested track plays; if it were paused on this list the pause
                // is left as it is.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                    || (audioService.isPaused() && !serviceHasPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    if (audioService.isStopped()
                    || (audioService.isPaused() && !serviceHasPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the base cache file and asks the service to load this station's track
     * data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Load track cache data
            audioCacheService.selectFile(BASE_CACHE_FILENAME);
            // Follows the file selection above on the same service instance, which is why the two
            // calls stay in this order.
            audioCacheService.requestLoad(Constants.TRACK_DATA_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The data loader depends on the cache service, so it is dropped together with it.
            cacheServiceBound = false;
            dataLoader = null;
        }
    };

    /**
     * Creates the adapter on first use, passing this activity as its three listeners, and
     * afterwards only swaps in the current playlist; then restores the saved scroll index (0 when
     * none) and runs the auto-play step. Called after onCreate builds the list and after the
     * playlist manager reports a loaded or expanded list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        AudioListAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_radio265011);

            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to saved index, if present.
            int index = prefs.getInt(SAVED_LIST_INDEX, 0);
            // Scrolling relies on layoutManager, which onCreate sets before any playlist is built.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs here only when the service is already connected; otherwise
        // onServiceConnected runs the same step once binding completes, so whichever of playlist
        // and service is ready last starts playback.
        if (playlist != null) {
            // Start playing, if requested
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                    // Start playing the requested track, if
                    // not already playing this list.
                    if (audioService.isStopped()
                    || (audioService.isPaused() && !serviceHasPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                    // Start playing the first item, if
                    // not already playing this list.
                    if (audioService.isStopped()
                    || (audioService.isPaused() && !serviceHasPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }
    }

    /**
     * Each tick shows or hides the time text and flips progressBlinkOn; it is started for the
     * paused state, and the preparing, playing and stopped handlers stop it and set the text
     * visible so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (progressBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /** Updates progress bar periodically, while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position once per run and shows 0:00 for -1; it reposts itself every 1000
            // ms only while the service is playing, so the chain ends on its own after a pause or
            // stop.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when one exists, otherwise on the time view;
                        // onStop removes callbacks from both so neither chain outlives the visible
                        // screen.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for state, position, now-playing text, track change and error
     * broadcasts; all of them are ignored unless the service holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // Ignore indicator controls from other player/list
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; Enum.valueOf throws on
                // any other string or on null.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing: show the new title and the pause button, stop blinking and reset
                    // the progress to 0 and 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Refreshing restarts the one-second progress updater now that the service
                        // reports playing.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused: show the play button and blink the time display until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar reference may have been cleared by onStop, so it is looked
                        // up again before resetting.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Example: statusText "Song A" becomes an empty title, while the no_track
                        // message is left on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so they reflect the service's current
                // item and state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar, or only the time text when there is no
                // seek bar; a missing SEEK_POSITION extra counts as 0.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no_track text; a real title is blanked instead when
                // the player is stopped and a title other than no_track is on screen.
                String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    // Clear track title
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        // Player is stopped, so clear the title.
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot and replace statusText; a missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts, swapping in the manager's current list after a
     * load or expansion and rebuilding from resources when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Gives the service the new list while keeping its place: when the service holds an
         * unrelated list it returns without changing anything, and when it holds another copy of
         * ours the service's current track is located in the new list and its playback state
         * copied over.
         */
        private void updatePlaylistReference(Playlist newList) {
            if (audioService != null && newList != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    // Player has a current list.
                    Playlist.prepare();
                    if (!serviceList.matches(playlist)) {
                        // Player is using a different list than ours.
                        if (!serviceList.isSamePlaylist(newList)) {
                            return;
                        }

                        // Find the player's current track in the new list.
                        int serviceIndex = serviceList.getCurrentIndex();
                        if (serviceIndex == -1
                                || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                serviceIndex = newList.indexOf(serviceItem);
                                if (serviceIndex == -1) {
                                    serviceIndex = newList.indexOfUri(serviceItem.uri);
                                }
                            }
                            else {
                                serviceIndex = -1;
                            }
                        }
                        // A failed lookup (-1) or an out-of-range index leaves the new list's own
                        // current index in place.
                        if (newList.isValidIndex(serviceIndex)) {
                            newList.setCurrentIndex(serviceIndex);
                        }
                    }

                    // Set same state on new list
                    newList.playerState = audioService.getState();
                }

                // Also reached when the service had no list at all, which simply hands it the new
                // list.
                audioService.setPlaylist(newList);
                audioService.playerType = AUDIO_PLAYER_TYPE;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the old list before playlist is replaced, so it records whether
                // the service was empty or on our list before the load.
                boolean sameAsService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist)) {
                        sameAsService = true;
                    }
                }

                // Repeat and shuffle keep the current modes
                Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // The manager hands over the loaded list through a static getter rather than
                // through the broadcast intent.
                Playlist newPlaylist = Radio265011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update local reference
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The service is updated before refreshAdapter so the auto-play step there
                    // compares against the new list, and the list is then written back to the
                    // saved file.
                    updatePlaylistReference(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    // Restarts blinking when the service holds this list in the paused state.
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from resources.
                reloadPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist)) {
                        sameAsService = true;
                    }
                }

                // Repeat and shuffle keep the current modes
                Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio265011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update local reference
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updatePlaylistReference(playlist);

                    refreshAdapter();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved playlist data
                ;
            }
            else if ("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions from the adapter are ignored; a valid tap plays that row and logs a play
     * event with this station's label.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(
            Constants.EVENT_CATEGORY, Constants.EVENT_ACTION, Constants.EVENT_LABEL);
    }

    /**
     * Each entry uses the action as its group and the row position as its item id; the header
     * shows the item's title, or a generic title when the position holds no item, and an invalid
     * position or missing playlist adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                        CONTEXT_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Setting a ringtone is offered only on devices with a phone radio, matching the
                // check in setAsRingtone.
                if (ringtoneOptionEnabled && hasCellularRadio()) {
                    menu.add(
                        CONTEXT_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
                if (notificationOptionEnabled) {
                    menu.add(
                        CONTEXT_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmOptionEnabled) {
                    menu.add(
                        CONTEXT_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareOptionEnabled) {
                    menu.add(
                        CONTEXT_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Constants.EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265011_activity_title);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, reads the launch extras,
     * then either builds the playlist directly or starts the playlist manager, and finally applies
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265011_activity_title);

        // Inflate the controls

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout is inflated into the stub; NO_ID lets the inflated root keep its
            // own id from that layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playBtn == null) {
            playBtn = (ImageButton) findViewById(R.id.play);
        }
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }

        if (pauseBtn == null) {
            pauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(this);
        }

        if (stopBtn == null) {
            stopBtn = (ImageButton) findViewById(R.id.stop);
        }
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }

        // The layout must contain this recycler view, since the list code below and in playTrack
        // dereferences it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoWasOpen = false;
        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; keys that were never written come back as null,
        // false or 0.
        if (savedInstanceState != null) {
            trackInfoWasOpen = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoWasOpen;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // True exactly when a fetch was in progress at save time, since the parcelable is
            // written only then.
            gettingTrackInfo = null
                    != (pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO));
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean notifying = false;
        Intent i = getIntent();
        if (i != null) {
            // Example: a fresh launch with AUTO_PLAY_TRACK 4 plays index 4 once; a recreated
            // activity gets -1 and does not replay it.
            autoPlayTrackIndex = (savedInstanceState == null) ? i.getIntExtra(
                Extras.AUTO_PLAY_TRACK, -1) : -1;
            notifying = i.getBooleanExtra(
                Extras.FROM_NOTIFICATION, false);
        }

        autoPlayOnLoad = ((savedInstanceState == null) && !notifying);

        // While the manager is loading or expanding, no new request is started here; its broadcast
        // will deliver the list.
        boolean loadPlaylistSynchronously = !Radio265011_PlaylistManager.isLoadingOrExpanding(this);

        if (loadPlaylistSynchronously) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio265011_track_types, R.array.Radio265011_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long validAgeMillis = Constants.PLAYLIST_EXPIRY_MILLISECONDS; // 1 day
                // A track info dialog that was open or being fetched makes the load use a maximum
                // age of 0 instead of one day.
                if (trackInfoWasOpen || gettingTrackInfo) {
                    validAgeMillis = 0;
                }
                loadPlaylistService(validAgeMillis);
            }
            else {
                // A non-expandable list is built right here from the resource arrays, with the
                // same path, source, modes and id that reloadPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = Constants.PLAYLIST;
                expander = expander.fromResources(this, R.array.Radio265011_track_files,
                        R.array.Radio265011_track_titles,
                        R.array.Radio265011_track_descriptions,
                        R.array.Radio265011_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio265011_track_types,
                        R.array.Radio265011_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio265011_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Ensure we get the "music" volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors derive the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned as an action with its icon; the refresh item is kept only for lists that
     * need it, and a progress display requested before the menu existed is started now.
     */
    @SuppressLint("AlwaysShowAction")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it is shown, and for the
     * getting-info dialog starts the fetch that later opens the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fill in track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to saved position.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout, when the
                                // content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams query the stream server unless the URL is the last one that
                // reported no info; bundled assets are read from the app's assets; other items are
                // fetched remotely by URI.
                final AudioItem requestedItem = pendingTrackInfoItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // A URL equal to lastBadHtml skips the network and shows the dialog with
                        // empty info right away.
                        if (isNewBadHtml(requestedItem.uri)) {
                            // Get the shoutcast metadata
                            pendingTrackInfoItem = requestedItem;
                            StreamInfoTask streamTask =
                                new StreamInfoTask(new StreamInfoListener(requestedItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                        }
                        else {
                            showTrackInfo(requestedItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = requestedItem;
                        AssetInfoListener assetListener =
                            new AssetInfoListener(requestedItem);

                        if (requestedItem.isAsset()) {
                            // Local file
                            AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                            trackInfoTask = assetTask;

                            try {
                                String path = requestedItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                if (folder != null
                                    && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(
                                                requestedItem,
                                                StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(assetListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed on a later pass of the
                    // handler rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Both dialogs are created once and then kept by the managed-dialog mechanism, so contents
     * that change per show belong in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int btn) {
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                    getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item, so
                // no track info dialog follows.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this screen's menu items, returning true for those it acts on and deferring the rest
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean haveMatch = false;

        int selected = item.getItemId();

        // No lookup is made; this item always answers with the no_current_track toast.
        if (selected == R.id.goto_current_track) {
            Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            haveMatch = true;
        }

        else if ((selected == R.id.shuffle_mode_on)
                || (selected == R.id.shuffle_mode_off)) {
            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            if (selected == R.id.shuffle_mode_on) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            setPlaylistMode(newShuffleMode, null);
        }

        else if ((selected == R.id.repeat_mode_off)
                || (selected == R.id.repeat_mode_single)
                || (selected == R.id.repeat_mode_all)) {
            // Repeat items need a playlist; without one they fall through to the base class.
            if (playlist != null) {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

                if (selected == R.id.repeat_mode_single) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else if (selected == R.id.repeat_mode_all) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }

                setRepeatMode(newRepeatMode, null);
                haveMatch = true;
            }
        }

        else if (selected == R.id.refresh) {
            // The scroll position and player state are stored before the list is rebuilt by the
            // manager.
            savePlaybackState();

            reloadPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(
                Constants.EVENT_CATEGORY, Constants.EVENT_ACTION_REFRESH, Constants.EVENT_LABEL);
            haveMatch = true;
        }

        else if (selected == R.id.stop) {
            if (audioService != null) {
                Intent i =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(i);
            }
            haveMatch = true;
        }

        else if (selected == R.id.share) {
            // Share text: the service's now-playing title (unless it is the no_track text) plus
            // the link of a remote item; otherwise the local list's current item; otherwise a
            // recommendation of the station.
            String playingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                // Add the link of the service item, if it has one.
                if (audioItem != null && audioItem.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += audioItem.uri;
                }
            }
            else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        playingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }

            // If not playing anything, just recommend the station.
            if (playingText.length() == 0) {
                playingText = getString(
                        R.string.listening_to,
                        StationNames.getName(this, fallbackStationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(shareIntent);

            haveMatch = true;
        }

        // Returns true when handled here, otherwise the base class's answer.
        if (!haveMatch) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state and refresh flags; the dialog's scroll is read from the live view
     * only while the dialog is showing, otherwise no scroll is written and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Only records the retention; the retained object itself comes from the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expandable lists only: refreshes ads, re-expands when the manager last finished an
     * expansion, and loads the saved file with the one-day limit when it last finished a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio265011_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(Constants.PLAYLIST_EXPIRY_MILLISECONDS);
            }
        }
    }

    /**
     * Stores the first fully visible row and the player state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player with the START action and player type, and registers the three receivers;
     * their null checks keep each one registered once, since onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get stream setting
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

            // BIND_AUTO_CREATE creates the service when needed; the connection callback arrives
            // later, which is why the UI refresh is repeated there.
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start listening for ringtone set complete.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up broadcast intent receiver for playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the current audioService reference if there is one; onServiceConnected refreshes
        // again once binding completes.
        refreshPlaybackUi();
    }

    /** Saves the playlist, unbinds from the service and unregisters receivers. */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is not itself saving or expanding, so two writes
        // of the same file do not overlap.
        if (playlistExpandable && !Radio265011_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkTimer.stop();
        // The updater may be posted on either view, so both are cleared.
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropped so the views are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /** Cancels any pending track info task. */
    @Override
    protected void onDestroy() {
        // Remove the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Clearing the reference makes the handlers that check audioService skip their service
        // calls afterwards.
        audioService = null;

        super.onDestroy();
    }

    /** Handles click events for controls. */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands our list to the service and starts it at the list's current index, or
                // 0 when there is no list, then logs a play event.
                if (audioService != null) {
                    // Make sure service has our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;

                    // Start playing service playlist at current index
                    Intent i =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

                    startService(i);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(
                        Constants.EVENT_CATEGORY, Constants.EVENT_ACTION, Constants.EVENT_LABEL);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent i =
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Mirrors previous: forward through the service when it holds this list, else a
                // manual advance of the local selection.
                if (isServicePlayingPlaylist()) {
                    Intent i =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved or current mode and
                // shows a toast naming the new mode.
                Playlist.ShuffleMode newShuffleMode = null;
                String msg = null;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newShuffleMode, msg);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each;
                // any other mode returns without a change.
                Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String msg = null;
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, msg);
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu and the group picks the
     * action; -1 and unknown groups go to the base class, and each handled group returns true even
     * when its conditions were not met.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        AudioItem item = null;

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_RINGTONE:
                if (ringtoneOptionEnabled) {
                    // With write-settings access the storage permission step runs at once;
                    // otherwise the user is first sent to grant it, and onActivityResult continues
                    // the flow.
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_REQUEST_CODE, index);
                    }
                    else {
                        // Requires the WRITE_SETTINGS permission
                        handleWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                    else {
                        // Requires the WRITE_SETTINGS permission
                        handleWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_REQUEST_CODE, index);
                    }
                    else {
                        // Requires the WRITE_SETTINGS permission
                        handleWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;

            case CONTEXT_SHARE:
                if (shareOptionEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                // Will use default station recommendation
                                message = getString(
                                    R.string.listening_to,
                                    StationNames.getName(this, fallbackStationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Downloads a non-live item and plays it when done: a PLAY intent for the player
            // service carrying track index, player type, playlist id, manager prefix and title is
            // wrapped in a PendingIntent that goes to the cache service with the download.
            case CONTEXT_DOWNLOAD_AUTOPLAY:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download the item and play it once it is ready.
                        int newRequestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item.title;

                        Intent fromIntent =
                            new Intent(
                                "com.dalroren.radio.al.alam.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        fromIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        fromIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

                        if (list != null) {
                            fromIntent.putExtra(
                                "com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                list.id);
                        }
                        fromIntent.putExtra(
                            "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio265011_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            fromIntent.putExtra(
                                "com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        // Pass an intent that reloads the playlist.
                        Intent loadIntent =
                            Radio265011_PlaylistManager.createLoadIntent(this, Constants.PLAYLIST_FILE);
                        fromIntent.putExtra(
                            "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent =
                            PendingIntent.getService(this, newRequestCode, fromIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri, false, true, playIntent);
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent(
                                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.dalroren.radio.al.alam.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(
                                Constants.EVENT_CATEGORY, Constants.EVENT_ACTION, Constants.EVENT_LABEL);
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queues the download on the bound cache service, or starts the service
                        // with a DOWNLOAD intent whose autoplay extra is false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent i = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra(
                                "com.dalroren.radio.al.alam.extra.FROM_URI",
                                item.uri);
                        i.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                break;

            case CONTEXT_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case CONTEXT_PLAY:
            case CONTEXT_PLAY_BACKGROUND:
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                    Constants.EVENT_CATEGORY, Constants.EVENT_ACTION, Constants.EVENT_LABEL);
                return true;

            case CONTEXT_PAUSE:
                // Pause and stop act only when the row is the current item of the list the service
                // holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;

            case CONTEXT_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;

            case CONTEXT_RESET_PROGRESS:
                // For the current item, playback stops before its saved progress is set to 0;
                // other items only get their progress reset, and only with the cache service
                // bound. Rows are redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Selected item is the current player item.
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE_CACHE_FILE:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // Deletes through the bound cache service, or starts it with a DELETE
                        // intent for the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent i = new Intent(
                            "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        i.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        startService(i);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the ids onCreate looks up, such as the recycler, the
        // control stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means no swatch color, leaving the controls background alone; the icon color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Example: title "Song", album "Best", artist "Band", year "1999" gives "Song (Best, Band,
     * 1999)"; only an artist gives "Song (Band)"; no metadata gives "Song"; no title gives the
     * uri. Titled remote items get a space and their uri appended, and the text always passes
     * through the listening_to format, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    // Show track, album and/or artist.
                    titleText += trackTitle;
                    titleText += " (";

                    if (hasAlbum) {
                        // Optionally show artist and/or year.
                        titleText += item.album;
                        if (hasArtist) {
                            titleText += ", ";
                            titleText += item.artist;
                        }
                        if (hasYear) {
                            titleText += ", ";
                            titleText += item.year;
                        }
                    }
                    else if (hasArtist) {
                        // Optionally show year.
                        titleText += item.artist;
                        if (hasYear) {
                            titleText += ", ";
                            titleText += item.year;
                        }
                    }
                    else if (hasYear) {
                        titleText += item.year;
                    }

                    titleText += ")";
                }
                else {
                    // Not showing album, artist, or year, so
                    // just show the track title!
                    titleText = trackTitle;
                }

                // Add the item's link, if it has one.
                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }

                    titleText += item.uri;
                }
            }
            else {
                // Show just the file name
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    titleText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Stores the pending action, then asks the user to open the write-settings screen; OK launches
     * it for this package with code 50, while cancel or the negative button clears the pending
     * pair.
     */
    private void handleWriteSettingsPermission(
            int contextItem,
            int menuIndex) {
        this.pendingRequestCode = contextItem;
        this.pendingPermissionValue = menuIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelHandler =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionValue = -1;
                }
            };
        DialogInterface.OnClickListener buttonHandler =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Start an intent to set the setting
                            Intent i = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            startActivityForResult(i, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Not changing it after all...
                            pendingRequestCode = -1;
                            pendingPermissionValue = -1;
                            break;
                    }
                }
            };

        showConfirmDialog(prompt, buttonHandler, cancelHandler);
    }

    /**
     * Stores the pending action; without storage permission it either explains first or requests
     * directly, using contextItem as request code, and the answer arrives in
     * onRequestPermissionsResult. With permission it sets the sound at once, e.g. code 2 maps to
     * TYPE_NOTIFICATION, then clears the pending pair.
     */
    private void handleStoragePermission(
            int contextItem,
            int menuIndex) {
        this.pendingRequestCode = contextItem;
        this.pendingPermissionValue = menuIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelHandler =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionValue = -1;
                        }
                    };

                DialogInterface.OnClickListener buttonHandler =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(
                                        Radio265011.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Not changing it after all...
                                    pendingRequestCode = -1;
                                    pendingPermissionValue = -1;
                                    break;
                            }
                        }
                    };

                showConfirmDialog(prompt, buttonHandler, cancelHandler);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    contextItem);
            }
        }
        else {
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (contextItem) {
                case RINGTONE_REQUEST_CODE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(menuIndex, ringtoneType);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(menuIndex, ringtoneType);
                    break;
                case ALARM_REQUEST_CODE:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(menuIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Permission results reuse pendingPermissionValue as the list position; the pending pair is
     * cleared after every result, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                        pendingPermissionValue,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                        pendingPermissionValue,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                        pendingPermissionValue,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Returning from the write-settings screen continues with the storage step only if access is
     * now granted and an action is still pending.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Continue setting the configuration
                if (pendingRequestCode != -1 && pendingPermissionValue != -1) {
                    handleStoragePermission(pendingRequestCode, pendingPermissionValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The playlist goes to the manager through a static setter before the save intent starts the
     * service, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i =
            new Intent(
                ACTION_SAVE_PLAYLIST,
                null,
                this,
                Radio265011_PlaylistManager.class);
        i.putExtra(EXTRA_PLAYLIST_FILENAME, Constants.PLAYLIST_FILE);

        Radio265011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to our list and to the service's list, then stores its name under
     * PLAYLIST_MODE in the getPrefs file, where getPlaylistMode looks first; commit writes
     * synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on our list, and stores its name under REPEAT_MODE in
     * the getPrefs file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for a non-null path that differs from the last URL that reported no info; a null path
     * gives false, and with nothing recorded any non-null path gives true.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and builds the dialog contents on the handler's thread: with
     * stream info, a status block of online state, listeners, peak, maximum and bitrate, plus the
     * stream's song title under the item title; otherwise the item title alone. Artist, album and
     * year stay blank here.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build track info dialog
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Shoutcast station status
                        String status = "";
                        status += getString(
                            info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline;
                        status += getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + newline;
                        status += getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners) + newline;
                        status += getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = status;
                    }
                    else {
                        // No shoutcast info, so use the track title only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Listener for getting shoutcast info. */
    class StreamInfoListener implements StreamInfoTask.TrackListener {

        private AudioItem item;

        public StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            // Always reports for the item captured at creation.
            showTrackInfo(this.item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Only codes -1 and -3 mean the server has no info for this stream, so it is not
            // asked again. onStreamInfo follows with the empty info.
            if (code == -1 || code == -3) {
                lastBadHtml = url;
            }
        }
    }

    /** Listener for getting asset or remote file info. */
    class AssetInfoListener implements TrackInfoListener {

        private AudioItem item;

        public AssetInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Always reports for the item captured at creation. A file has no stream info, so the
            // dialog shows the item's own texts with the file's artist, album and year.
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /** Returns whether the cached copy of a file exists. */
    private boolean isCachedFileAvailable(String path) {
        // False when the cache service is not bound or the name is empty; otherwise checks the
        // file at the path the service reports for that name.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's current
     * item on a background thread, and reports whether anything changed. All state is read through
     * activity, which must be assigned before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio265011 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist data = activity.playlist;
            boolean cacheChanged = false;

            if (data != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a player service, each row's cache record is corrected, queued downloads
                // are sent again when allowed, stale playing or streaming marks become STOPPED,
                // and the player's current item then gets PLAYING, STREAMING or PAUSED.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another list, the empty item matches no row, so no
                    // row is marked as playing.
                    AudioItem serviceItem =
                        (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean isPlayingItem = item.isSameAs(serviceItem);

                        if (activity.audioCacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                // A cached entry stays cached only when networkAvailable is true
                                // and its file exists; otherwise it is unmarked.
                                if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    // Cached file is gone, so mark as not cached.
                                    activity.audioCacheService.markCached(path, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached when its file is present,
                                // otherwise its state returns to NONE.
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // Make downloaded items into 'cached' items
                                    activity.audioCacheService.markCached(path, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isPlayingItem)) {
                                // No longer playing this item.
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        if (playingPlaylist && isPlayingItem) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                // A current item that is neither playing nor paused keeps its
                                // record unchanged.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(path, playState);
                            cacheChanged = true;
                        }
                    }
                }
                else {
                    // Without a player service only the cached and downloaded records are checked;
                    // entries that need no change are skipped and do not count as a change.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        if (activity.audioCacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.markCached(path, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.markCached(path, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeds the manager with a list built from the same path, source, modes and id that onCreate
     * uses but without the track arrays, which travel in the intent as resource ids; the receiver
     * later picks up the PLAYLIST_EXPANDED broadcast, and the refresh progress shows until then.
     */
    private void reloadPlaylist() {
        Intent intent =
                new Intent(
                    ACTION_EXPAND_PLAYLIST,
                    null,
                    this.getApplicationContext(),
                    Radio265011_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = Constants.PLAYLIST;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio265011_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio265011_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio265011_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio265011_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio265011_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, Constants.PLAYLIST_FILE);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        // Expand the playlist from resources
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age in ms; the
     * receiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent i = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                this,
                Radio265011_PlaylistManager.class);

        i.putExtra(EXTRA_PLAYLIST_FILENAME, Constants.PLAYLIST_FILE);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(i);
    }

    /**
     * Uses the saved PLAYLIST_MODE name first, then our list's mode, then the service's, and
     * SEQUENTIAL when none exists; e.g. a stored "SHUFFLE" gives SHUFFLE, while a stored name that
     * is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Lower-cases the "Radio" category to give "radio_event".
     */
    private static String buildEventName() {
        return Constants.EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        boolean doProgressImmediately = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doProgressImmediately = false;
        }

        progressWhenReady = doProgressImmediately;
    }

    /**
     * Collapses the item if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * True when the service's list matches ours by isSamePlaylist, whether or not anything is
     * playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds our list; then rewrites the title if the view was
     * reset, sets the time from the service position, restarts the updater after removing any
     * earlier post so only one chain runs, and sets the buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Ensure progress updater is running
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Adjust play/pause button visibility
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Example: a service playing another station's list still shows play here, because showPause
     * also requires the service to hold our list.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = (showPause && isServicePlayingPlaylist());

        if (playBtn == null) {
            playBtn = (ImageButton) findViewById(R.id.play);
        }
        if (playBtn != null) {
            if (showPause) {
                playBtn.setVisibility(View.GONE);
            }
            else {
                playBtn.setVisibility(View.VISIBLE);
            }
        }

        if (pauseBtn == null) {
            pauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseBtn != null) {
            if (showPause) {
                pauseBtn.setVisibility(View.VISIBLE);
            }
            else {
                pauseBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 derives the icon color from the toolbar theme's text color, keeping the previous color
     * when the theme attribute is missing; that color then tints the play, pause and stop buttons
     * and the title and time texts.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            // Compute icon color from the toolbar theme.
            int attrId = ThemeUtils.getThemeResId(
                    this,
                    R.attr.toolbar_theme);
            if (attrId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                toolbarIconColor = iconColor;
            }
        }
        else {
            toolbarIconColor = iconColor;
        }

        toolbarTextColor = toolbarIconColor;

        int attrId = ThemeUtils.getThemeResId(
                this,
                R.attr.toolbar_theme);
        if (attrId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), toolbarIconColor);
        }

        // Playback controls
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title and time text
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(toolbarIconColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(toolbarIconColor);
        }

        // Stop button
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Plays the specified audio index. */
    private void playTrack(int index) {    // 0-based
        // Sets the current index before reading the adapter item; playback starts only when the
        // adapter has an item at that index and audioService is set, and recyclerView must not be
        // null.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent i = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            i.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(i);

            // Reset so refreshPlaybackUi looks the title view up again and rewrites it from the
            // service.
            trackTitleView = null;
            // When not bound, the play intent also binds the service, and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /** Asks the ringtone service to set the item as the given sound type. */
    private void setAsRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and for ringtones a phone radio; each failure shows a toast and returns.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            int toastRes = R.string.unable_to_set_no_external_storage;
            Toast.makeText(
                    this,
                    getString(toastRes,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            int toastRes = R.string.error_no_playlist;
            Toast.makeText(
                    this,
                    toastRes,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;

        if (playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
        }

        if (track == null) {
            int toastRes = R.string.error_could_not_get_selected_item;
            Toast.makeText(
                    this,
                    toastRes,
                    Toast.LENGTH_LONG).show();
            return;
        }
        else if (track.type.isLiveStream()) {
            int toastRes = R.string.unable_to_set_live_stream;
            Toast.makeText(
                    this,
                    getString(toastRes,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            int toastRes = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, toastRes, Toast.LENGTH_LONG).show();
            return;
        }

        // Let the service set the sound.
        Intent i = new Intent(this, SetRingtoneService.class);

        // The service gets the item, the playlist folder and the sound type; its completion and
        // error broadcasts reach the receiver registered in onStart.
        AudioItem asset = track;
        i.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", asset);
        i.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(i);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameRes);
    }

    /**
     * Below Build.VERSION_CODES.M write-settings access is assumed; from that level on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Requires the WRITE_SETTINGS permission in the manifest
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
     * and current index when a list exists; refreshAdapter reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named shared preferences file separate from getPreferences, holding the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

}
