/*
 * Drives a list screen for a playlist of audio tracks and live streams, with play, pause and stop
 * controls, a time display and per-track context actions. The activity binds to AudioService in
 * onStart and unbinds in onStop. Between those calls it listens on a LocalBroadcastManager for
 * playback, ringtone and playlist-manager broadcasts, and reflects them in the title, time text,
 * buttons and RecyclerView adapter. The playlist is built either straight from resource arrays or
 * by Radio264123_PlaylistManager, which loads, expands and saves it through a static hand-off slot
 * and reports back by broadcast. Playback commands go to the service as intents built from the
 * service's own action strings, and shuffle and repeat choices are stored in a private preferences
 * file. Track-info dialogs are filled by background tasks, and their contents survive recreation
 * through the saved instance state.
 */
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

import com.dalroren.radio.al.alam.AudioService.PlaybackState;
import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.AdvanceReason;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, so updateList passes this three times when it creates the
 * AudioListAdapter.
 */
public class Radio264123 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    ///
    /// Constants
    ///

    private static final String TAG = "Radio";

    /**
     * Used only to build the "package:" data URI for the system write-settings screen, so it must
     * match the installed package for that screen to open on this app.
     */
    private static final String APP_RES_NAME = "com.dalroren.radio.al.alam";


    ///
    /// Dialog and request constants
    ///

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Shown while a track's metadata is fetched; onPrepareDialog starts the fetch, and the task
     * callbacks remove this dialog before DIALOG_TRACK_INFO is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen; onActivityResult matches on it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each REQUEST_PERMISSION_* value does three jobs: it is stored in pendingPermissionRequest,
     * it is the request code for the storage-permission prompt, and onRequestPermissionsResult
     * switches on it to choose the RingtoneManager type to apply.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;

    /**
     * Shares the value 2 with DIALOG_TRACK_INFO, which does not clash because dialog ids and
     * permission request codes are matched in separate callbacks.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;

    private static final int REQUEST_PERMISSION_ALARM = 3;


    ///
    /// Context menu groups
    ///

    private static final int REL_SET_RINGTONE = 1;

    /**
     * Context-menu group ids: onCreateItemContextMenu adds an entry per group with the track
     * position as the item id, and onContextItemSelected switches on the group to choose the
     * action.
     */
    private static final int REL_SET_NOTIFICATION_SOUND = 2;

    private static final int REL_SET_ALARM_SOUND = 3;

    /**
     * Share entries are added only while shareAllowed is true; the handler checks the flag again
     * before sending.
     */
    private static final int REL_SHARE = 4;

    /**
     * Opens the track-info flow by storing the track in pendingTrack and showing
     * DIALOG_GETTING_TRACK_INFO.
     */
    private static final int REL_TRACK_DETAILS = 6;

    /**
     * The download groups below act on an item only when it is downloadable and not a live stream;
     * they go through the bound AudioCacheService when present, or otherwise through an intent to
     * that service.
     */
    private static final int REL_DOWNLOAD_AND_PLAY = 11;

    /**
     * Queues a download without autoplay.
     */
    private static final int REL_QUEUE_MEDIA_ITEM = 12;

    /**
     * Needs a bound cache service; without one the selection is consumed and nothing happens.
     */
    private static final int REL_CANCEL_DOWNLOAD = 13;

    /**
     * Play and resume share one branch that calls playTrack with the selected index.
     */
    private static final int REL_PLAY_MEDIA_ITEM = 14;

    private static final int REL_RESUME_MEDIA_ITEM = 15;

    /**
     * Pause and stop act only when the service is playing this same playlist and the index is
     * valid.
     */
    private static final int REL_PAUSE_MEDIA_ITEM = 16;

    private static final int REL_STOP_MEDIA_ITEM = 17;

    /**
     * Resets the item's stored progress to 0 in the cache service, stopping playback first if the
     * service plays this playlist.
     */
    private static final int REL_REVERT_MEDIA_ITEM = 18;

    /**
     * Deletes the cached copy of the item through the cache service.
     */
    private static final int REL_DELETE_MEDIA_ITEM = 19;


    ///
    /// Intent parameters
    ///

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * When this extra is true, onCreate leaves autoPlayPending false, so reopening from the
     * notification does not restart playback.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";


    ///
    /// Permissions
    ///

    private int pendingPermissionRequest = -1;

    /**
     * Together with pendingPermissionRequest it records which sound type and which track index a
     * permission flow is for; the track index is stored here. Both are -1 when nothing is pending,
     * and every confirm-dialog cancel, permission result and completed set resets both to -1.
     */
    private int pendingPermissionGroup = -1;


    ///
    /// Preferences file name
    ///

    private static final String PREFS_FILE = "com.dalroren.radio.al.alam.AudioActivity";


    ///
    /// Parent navigation
    ///

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    ///
    /// Runtime state
    ///

    private Playlist playlist;

    /**
     * Set in onCreate and assumed non-null afterwards; playTrack and the receivers read its
     * adapter without a null check on the view.
     */
    protected RecyclerView recyclerView;

    /**
     * Also read by savePlaybackState to store the first fully visible row, which updateList
     * scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * All three receivers are registered with this local manager, so only broadcasts sent
     * in-process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until onServiceConnected and set back to null in onDestroy; almost every use is
     * guarded, since broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;

    /**
     * serviceBound follows the connection callbacks, and serviceBinding blocks a second
     * bindService call from onStart or playTrack while a bind is in flight; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * True only on a fresh launch that did not come from the notification; it asks to start track
     * 0 once both the playlist and the service exist, and updateList or onServiceConnected clears
     * it.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the saved state.
     */
    private boolean refreshNeeded;

    /**
     * With the ringtone, notification and alarm flags false, onCreateItemContextMenu adds no
     * entries for those groups and onContextItemSelected ignores them.
     */
    private boolean shareAllowed = true;

    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; it switches
     * onCreate, onRestart and onStop to the manager-based load, refresh and save path.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the share item on the action bar with its icon; when false, the item is removed from
     * the menu.
     */
    private boolean showShareAction = true;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Passed to StationNames.getName to build share text when nothing more specific is known; it
     * stays -1 unless set elsewhere.
     */
    int stationId = -1;


    ///
    /// UI elements
    ///

    private MenuItem refreshItem;

    /**
     * titleView, timeView and seekBar are found lazily and cached; onStop nulls titleView and
     * seekBar so that the next use looks them up again.
     */
    private TextView titleView;

    private TextView timeView;

    /**
     * Flipped on every blinker tick, so the time text alternates between VISIBLE and INVISIBLE
     * while the blinker runs.
     */
    private boolean blinkOn = false;

    /**
     * The runnable only toggles the time view; the receiver and the connection callbacks decide
     * when the blinker starts and stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view is found do nothing, and they also leave blinkOn
            // unchanged.
            if (null != timeView) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Play and pause swap visibility in updatePlayPauseButtons; stop is only wired to onClick.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog from the
     * trackInfo* fields below.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description area, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog, so a recreated dialog opens at the same place.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo* strings are the dialog's content; a fetch callback or setStreamTrackInfo
     * writes them before showDialog, and they are saved and restored across recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while the track-info dialog should show content; the OK and cancel handlers clear it,
     * and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it; it
     * is cleared when a result arrives.
     */
    TrackInfoTask trackTask;

    /**
     * Track whose info is being fetched, saved as a Parcelable so a recreated activity can redo
     * the fetch; onPrepareDialog dismisses the progress dialog when it is null.
     */
    AudioItem pendingTrack;

    /**
     * Stream URL whose last info fetch failed with code -1 or -3; a matching URL is not fetched
     * again. It is volatile so a write made on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTitleText; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    private SeekBar seekBar;

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;


    ///
    /// Theme
    ///

    private int toolbarTextColor = -536870913;

    /**
     * Text color used for the control icons and labels; applyToolbarColor also derives toolbarTint
     * from it.
     */
    private int toolbarTint = -536870913;

    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * applies it once the refresh item is available.
     */
    private boolean progressPending;


    ///
    /// Receivers and tasks
    ///

    private AudioServiceReceiver audioReceiver;

    /**
     * Each receiver field is null while unregistered, which is what onStart tests to avoid
     * registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;


    ///
    /// Static data
    ///

    private static boolean enabled = true;

    /**
     * Set when the framework asks for a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;


    ///
    /// Support objects
    ///

    private TrackInfoLoader streamInfo;

    /**
     * Created with the activity on the main thread; dialog removal and display are posted through
     * it so they run from the message queue and not inside a dialog callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;


    ///
    /// AudioServiceReceiver
    ///

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another playlist's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state name must match a PlaybackState constant, because valueOf throws when the
            // extra is missing or unknown.
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing text right away and resets the seek bar and
                    // time to zero before any position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinker && null != timeView) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is found again here before being
                        // reset.
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinker && null != timeView) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text, which
                        // is kept so the user still sees that nothing is loaded.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the once-a-second progressUpdater, which
                        // keeps the time moving between broadcasts.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (null != blinker && null != timeView) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused is the only state that stops the blinker; Preparing, Stopped and
                        // Playing all start it and make the time visible.
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change, including unmatched states, ends with a full adapter refresh
                // so rows that depend on playback state are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position goes both to the seek bar and, through TimeFormatter, to the
                    // time text, so the two must use the same unit.
                    int value = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text while the
                // service is stopped becomes blank, unless the title already shows no_track,
                // mirroring the Stopped branch so a late text cannot revive the title after a
                // stop.
                if (value != null && value.length() != 0) {
                    if (null != audioService &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                } else {
                    value = getString(R.string.no_track);
                }
                setTitleText(value);
                return;
            }
            // Track changes make no visible change here; the following STATE_CHANGED broadcast
            // updates the screen.
            if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; the playback state is left to later
                // state broadcasts.
                String errorMessage =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }


    ///
    /// SetRingtoneReceiver
    ///

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the SetRingtoneService result and error actions and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    ///
    /// PlaylistManagerReceiver
    ///

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies: a loaded or expanded list replaces the current one, a
         * failed load triggers an expansion, and errors hide the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list; a service with no list counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list keeps the current list's repeat mode and the current shuffle
                // mode, whatever the file held.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                // Uses the stored preference first, then the current playlist, so a freshly loaded
                // list does not override the user's choice.
                ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the list over through this static slot, not in the intent.
                Playlist newList = Radio264123_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the new list the service's current index and player state before the
                    // adapter is rebound.
                    syncServicePlaylist(playlist);

                    updateList();
                    // The list is written back so the copy on disk holds the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    // If new playlist matches the playlist being played,
                    // transfer it
                    if (samePlaylist) {
                        // syncServicePlaylist may return early without handing the list over, so a
                        // list the service already plays is transferred here as well.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Redraws title, time and buttons against the new list, which may now match
                    // the service's playlist.
                    refreshPlaybackUi();

                    // refreshPlaybackUi does not stop the blinker, so a paused service stops it
                    // here to keep the paused display steady.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (null != blinker) {
                            blinker.stop();
                        }
                    }
                }
                return;
            } else if ("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, such as no saved copy or one older than the maximum age, falls
                // back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded branch, without the save, since expandPlaylist
                // asked the manager to save after expanding.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Radio264123_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    // If new playlist matches the playlist being played,
                    // transfer it
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the refresh spinner started by expandPlaylist.
                hideRefreshItem();
            } else if ("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for any other
                // name.
                String statusName =
                        intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only a failed expansion needs UI work here, because only expansion
                            // shows the refresh spinner.
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING: break;
                        case ERROR_LOADING: break;
                        default: break;
                    }
                }
            }
        }
    }


    ///
    /// AudioCacheServiceReceiver
    ///

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    ///
    /// cacheConnection
    ///

    private boolean cacheBound;

    private AudioCacheService cacheService;

    /**
     * Fills cacheService and cacheBound once a binding to AudioCacheService connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the result is cast to the
            // concrete cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before the load is requested, so the load reads into that
            // file's records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264123_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops the stream info loader, which is used together with the cache connection.
            cacheBound = false;
            streamInfo = null;
        }
    };


    ///
    /// serviceConnection
    ///

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Once bound, the screen is redrawn from the service, the two playlists are reconciled,
        // and any pending autoplay request is carried out.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service that is already paused on this list stops the blinker so the time does not
            // flash.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (null != blinker) {
                    blinker.stop();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, it is used only when it is the
                // same playlist; a different non-empty list is left playing untouched.
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later index and state changes are
                    // shared, instead of diverging between two copies.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // The service already plays this playlist,
                        // so take over its state
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no list, or an empty one, the service takes this activity's list, and
                    // its autoplay is switched off so nothing starts unasked.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track plays only if the service is stopped, or paused on a different
                // list. For example, with autoPlayTrack 3 and the service paused on this same
                // list, nothing plays, yet both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Same rule as above, starting at track 0.
                if (autoPlayPending) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    ///
    /// Toolbar colors
    ///

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 means no swatch color, so the controls bar keeps its current
        // background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout bounds = (LinearLayout)findViewById(R.id.music_controls);
            if (bounds != null) {
                bounds.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A textColor of -1 asks for the primary color of the toolbar theme; if that theme attribute
     * is missing, the previous toolbarTextColor is kept.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }

        // Set the text color
        toolbarTint = this.toolbarTextColor;
        // The tint falls back to the text color unless the toolbar theme provides an accent color.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarTextColor);
        }

        // SRC_IN replaces the icon's pixels with the text color while keeping their alpha, so the
        // icons take the toolbar text color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarTextColor);
        }

        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(this.toolbarTextColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the service position once a second while it is playing, posting itself on the seek bar
     * if one exists and otherwise on the time view; onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int newPos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows 0:00.
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setTimeText(TimeFormatter.format(newPos));
                    } else {
                        seekBar.setProgress(newPos);
                        setTimeText("0:00");
                    }
                    // The chain stops once playback stops; refreshPlaybackUi and the Playing
                    // broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int newPos = audioService.getPosition();
                    if (newPos != -1) {
                        setTimeText(TimeFormatter.format(newPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when a service is bound, this activity has a list, and the service's list is the
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Copies the playback state of the service's playlist into the new one
    // and hands the new playlist to the service.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (audioService != null && null != newList) {
            Playlist oldList = audioService.getPlaylist();
            if (null != oldList) {
                Playlist.prepare();

                // The comparison is with the activity's current list, not with newList. If the
                // service's list matches it, only the player state is copied; otherwise the index
                // is recovered, and a service list for a different playlist makes the method
                // return without handing anything over.
                if (!oldList.matches((Object) playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Try to get current track index
                    int idx = oldList.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // plays; otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: the service plays item X at old index 5 and X sits at
                    // 2 in the new list, so the index becomes 2.
                    if (idx == -1 ||
                            !AudioItem.areSame(oldList.getItem(idx),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            idx = newList.indexOf(item);
                            if (-1 == idx) {
                                idx = newList.indexOfUri(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(idx)) {
                        newList.setCurrentIndex(idx);
                    }
                }

                // Copies the service's state so the list rows and savePlaybackState see the live
                // state.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the cache service resolves for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    private void setTitleText(String text) {
        // statusText is recorded even when no view is found yet, so it is still saved and compared
        // later.
        statusText = text;
        if (null == titleView) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (null == timeView) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != timeView) {
            timeView.setText(text);
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; it is a different file from getPreferences(), which
     * holds the list position and track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE, then the activity's list, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode currentShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode mode = null != savedMode ? ShuffleMode.valueOf(savedMode) : null;
        if (null == mode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the mode to the activity's list, the service's list and the preferences; commit
     * writes synchronously, so the value is stored before the toast shows.
     */
    private void setShuffleMode(ShuffleMode value, String confirmation) {
        if (null != playlist) {
            playlist.shuffleMode = value;
        }
        Playlist svcList = null;
        if (null != audioService) {
            svcList = audioService.getPlaylist();
        }
        if (null != svcList) {
            svcList.shuffleMode = value;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (null != confirmation && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, and the activity's list and preferences
     * are updated directly.
     */
    private void setRepeatMode(RepeatMode value, String confirmation) {
        if (null != audioService) {
            audioService.setRepeatMode(value);
        }
        if (null != playlist) {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (null != confirmation && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    private void updateList() {
        // Without a RecyclerView there is nothing to bind, and autoplay waits for a later call.
        if (null == recyclerView) return;

        if (null == recyclerView.getAdapter()) {

            // The adapter is created once and later only rebound to a new list, which keeps the
            // RecyclerView's existing adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264123));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position savePlaybackState stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int scrollTo = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        // With no service yet, both autoplay flags stay set for onServiceConnected. With a
        // service, playback starts only if it is stopped, or paused on a different list;
        // otherwise the request is dropped but still cleared.
        if (null != playlist && null != audioService) {
            // autoPlayTrack is cleared once handled, but autoPlayPending is cleared only at the
            // end of this block, so an explicit track also ends any pending autoplay.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.getState() == AudioService.PlaybackState.Stopped ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending){
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.getState() == AudioService.PlaybackState.Stopped ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The list's current index moves first, even if the method then returns because there is no
     * adapter item or no service.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter, so an index outside its list ends the call.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(index);
        }
        if (null == item || null == audioService) {
            return;
        }
        // The service gets the activity's list before the play intent, so TRACK_INDEX indexes into
        // this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // startService delivers the play command and keeps the service running independently of
        // the binding.
        Intent intent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
        startService(intent);
        // refreshPlaybackUi sets the title only while titleView is null, so clearing it here makes
        // the new track's text appear.
        titleView = null; // Refresh
        // If the service was not bound, binding now makes onServiceConnected redraw the screen;
        // otherwise the screen is redrawn at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service plays this list; in every
     * other case play shows. For example, playing another playlist gives isCurrentPlaylist false,
     * so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A skeleton list built from the expander goes into the static slot first, then the manager is
     * started with the resource-array ids and asked to save after expanding; it answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264123_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264123/radio_playlist_1041433_437239_264123";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        // The class name doubles as the playlist id, which the DOWNLOAD_AND_PLAY intent later
        // passes to the service as PLAYLIST_ID.
        expander.id = getClass().getName(); // Use name of the activity for playlist ID
        Radio264123_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264123_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264123_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264123_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264123_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264123_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner now, or defers it until the menu exists.
        updateRefreshItem();
    }

    /**
     * Asks the manager to read the saved JSON, passing the maximum age through unchanged; it
     * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.LOAD", null,
                this, Radio264123_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264123_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.SAVE", null,
                this, Radio264123_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264123_playlist.json");
        // The manager saves whatever list sits in the static slot, so the slot is filled before
        // the service is started.
        Radio264123_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), the list's player state and its current
     * index in the activity's preferences; nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedItem == -1) {
                selectedItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedItem);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The spinner is the refresh item's expanded action view; without a menu yet, progressPending
     * carries the request to onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // progressPending is cleared even without a menu, so a later menu build does not start a
        // spinner.
        progressPending = false;
    }

    /**
     * A device without a TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
     * no cellular radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return null == telMgr || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request and asks the user before opening the system screen; the outcome
     * returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, final int id) {
        pendingPermissionRequest = type;
        pendingPermissionGroup = id;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for the package named by APP_RES_NAME.
                        String uri = "package:" + APP_RES_NAME;
                        intent.setData(Uri.parse(uri));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Negative and any other button clear the pending request, as a cancel does.
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionGroup = -1;
            }

        });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before the ringtone service can write the file. If it is
     * already granted, the sound is set at once; otherwise the system prompt is shown, preceded by
     * an explanation when the platform asks for one.
     */
    private void requestMediaPermission(final int type, final int id) {
        pendingPermissionRequest = type;
        pendingPermissionGroup = id;
        boolean isWriteGranted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;

        if (!isWriteGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending type is the request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio264123.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionGroup = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionGroup = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already granted, the sound is set directly and the pending fields
            // are cleared here, since no permission result will arrive.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionGroup = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a cellular radio. Each failure shows a toast and returns; otherwise
     * SetRingtoneService is started with the item, the list folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (null == item) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no finite file to copy, so it cannot become a ringtone, notification
        // or alarm sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds are allowed on
        // devices without one.
        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * With TAG "Radio" this yields "radio_event".
     */
    private static String getEventPrefix() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Builds the listening_to text as title plus a bracketed list of album, artist and year,
     * skipping empty parts, then the URI for remote items. Example: title "Song", album "A" and
     * year "1999" give "Song (A, 1999)". An item without a title falls back to its URI, and a null
     * item formats an empty string.
     */
    private String listeningToText(AudioItem item) {
        String title = "";
        if (null != item) {
            if (null != item.title && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                if (null != item.uri && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * True for a non-null URL that differs from the last URL whose info fetch failed; a null URL
     * gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }


    ///
    /// Activity results
    ///

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the permission is checked again; when granted, the pending
        // ringtone flow continues into the storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionGroup != -1) {
                        requestMediaPermission(pendingPermissionRequest, pendingPermissionGroup);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionGroup = -1;
                }
                break;
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }


    ///
    /// AndromoActivity overrides
    ///

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent activity can be navigated to is decided by the shared checker for the
        // "material" variant.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264123_activity_title);
    }


    ///
    /// AudioListAdapter.ItemClickListener
    ///

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        // Logs a fixed category, action and label for every play started from the list.
        Analytics.logEvent("Radio", "Play", "Radio264123");
    }


    ///
    /// AudioListAdapter.ContextMenuListener
    ///

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position goes in as the item id of each entry, which is how onContextItemSelected
        // recovers the track index.
        AudioItem item = null;
        if (null != playlist && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);

                menu.add(REL_TRACK_DETAILS, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                // A null item at a valid index gets the generic header and no details entry, but
                // the other entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the permission flag and a cellular radio, matching the check
            // setRingtone makes later.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(REL_SET_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REL_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REL_SET_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(REL_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }


    ///
    /// AndromoActivity callouts
    ///

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs used by the track-info flow; any other id goes to the base class.
        switch(id) {
            case DIALOG_TRACK_INFO:
                // A fresh view is inflated for each creation, and onPrepareDialog fills it from
                // the trackInfo* fields.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag means a recreated activity does not
                                        // reopen the dialog.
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
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog builds a new one.
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        // The base class prepares first, then the dialog is filled or its fetch started.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || null == trackInfoView) return;
                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    final String title =
                            (null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, divider line and text only when non-empty and
                // hides all three otherwise; album, year, stream stats and description repeat this
                // pattern below.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.album_heading);
                line =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.year_heading);
                line =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line =
                        trackInfoView.findViewById(R.id.description_line);
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would hit a view with no height yet.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // With no track, the progress dialog is removed by a posted runnable instead of
                // inside this callback.
                final AudioItem track = pendingTrack;
                if (null == track) {
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams are asked for stream info unless their URL failed before; a known
                // failing URL shows the dialog with empty info and no network call.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;

                        StreamInfoTask iTask =
                                new StreamInfoTask(new StreamInfoTask.TrackListener() {
                                    @Override
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(track, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Only error codes -1 and -3 mark the URL as failing;
                                        // other errors leave it eligible for another try.
                                        if (code == -1 || code == -3) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                        trackTask = iTask;
                        iTask.execute(track.uri);
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                pendingTrack = track;

                // Shared by the asset and remote tasks; a null info falls back to the item's own
                // title and leaves album, artist and year null.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        trackTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // An empty fetched title falls back to the playlist item's title.
                        trackInfoTitle = (null != title && title.length() > 0) ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Bundled tracks are read from the app's assets, prefixed by the playlist folder
                // when one is set, e.g. folder "Radio264123" and uri "a.mp3" open
                // "Radio264123/a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask aTask = new AssetInfoTask(callback);
                    trackTask = aTask;
                    try {
                        String fileName = track.uri;
                        final String fileFolder = null != playlist ? playlist.folder : null;
                        if (null != fileFolder && !"".equals(fileFolder)) {
                            fileName = fileFolder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        aTask.execute(afd);
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog removed; no info dialog is shown.
                        e.printStackTrace();
                        trackTask = null;
                        pendingTrack = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is not a live stream or an asset is fetched from its URI.
                RemoteInfoTask rTask = new RemoteInfoTask(callback);
                trackTask = rTask;
                rTask.execute(track.uri);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Clears the fetch state, then swaps the progress dialog for the info dialog in a posted
     * runnable on the main-thread handler.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackTask = null;
        pendingTrack = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Stream info is used only if it is not the shared empty instance (compared by identity). The
     * title gets the song title on its own line after a blank line, and the stats block lists
     * status, listeners, peak, maximum and bitrate. Artist, album and year are blanked, since
     * streams have none.
     */
    private void setStreamTrackInfo(AudioItem track, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            final String crLf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + crLf + crLf + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            String onlineMessage =
                    info.status != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
            shoutcast = onlineMessage + crLf +
                    (getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)) + crLf +
                    (getString(R.string.metadata_peak_listeners,
                            info.peakListeners)) + crLf +
                    (getString(R.string.metadata_max_listeners,
                            info.maxListeners)) + crLf +
                    (getString(R.string.metadata_bitrate,
                            info.bitrate));
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener onConfirm,
                                    DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }


    ///
    /// Android lifecycle
    ///

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its icon, or removed when
        // showShareAction is false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set; a spinner requested before the
        // menu existed is started now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task stops its callback from touching a destroyed activity's
        // dialogs.
        if (null != trackTask) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrack = null;
        // Later callbacks see no service.
        audioService = null;
        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unfinished fetch is saved so the recreated activity can fetch the same track again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh and expandable flags are saved so onCreate can skip recomputing
        // them while the manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An expandable list is refreshed on return: if the manager last expanded it, it is expanded
     * again, and if it was saved, it is reloaded when the saved copy is within the age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio264123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
                long maxAge = 86400000L; // Updates needed every 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change before delegating.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, list and playlist, restores any saved dialog and title state, works
        // out autoplay, and loads or builds the playlist.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264123_activity_title);

        // The controls bar is a ViewStub filled with the radio_controls layout;
        // setInflatedId(View.NO_ID) keeps the inflated root's own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (null == inflatedView) {
                stub.setVisibility(View.GONE);
            }
        }
        // The three controls are looked up once and routed to onClick.
        if (null == this.playButton) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }
        if (null == this.stopButton) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != this.stopButton) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;
        boolean sameTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track marks this as a recreation in the middle of a fetch, which
            // later forces a fresh load.
            if (null != pendingTrack) sameTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, before the service reports anything.
            if (null != this.statusText) {
                setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // The autoplay extra is honoured only on a fresh launch, so rotating does not start
            // the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Fresh launches not from the notification start the first track once the list and the
        // service are ready.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // The manager may already be working, for example after a recreation; only when it is idle
        // does the activity start a load or build the list itself.
        if (!Radio264123_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264123_track_types, R.array.Radio264123_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Restoring an info dialog or a fetch passes a maximum age of 0 instead of 24
                // hours.
                long maxAge = (showingTrackInfo || sameTask) ? 0L : 86400000L; // Updates needed every 24 hours
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the resource arrays and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264123/radio_playlist_1041433_437239_264123";
                expander = expander.fromResources(this,
                        R.array.Radio264123_track_files,
                        R.array.Radio264123_track_titles,
                        R.array.Radio264123_track_descriptions,
                        R.array.Radio264123_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName(); // Use name of the activity for playlist ID
                this.playlist = expander.build();
                updateList();
            }
        } else {
            // While the manager is busy, a saved state already holds the flags, so only a fresh
            // start recomputes them.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264123_track_types, R.array.Radio264123_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or defers it until the menu exists.
            boolean refresh = Radio264123_PlaylistManager.isExpanding(this);
            if (refresh) {
                updateRefreshItem();
            }
        }

        // Volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) rotation = display.getRotation();

        // -1 takes the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        // Binds the service, registers the receivers and redraws the controls; onStop undoes each
        // step.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Make sure the AudioService is running
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The receivers are created and registered only when their fields are null, so repeated
        // starts do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draw current state of controls
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and track are stored even if the process is
        // later killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved on stop only when the manager is idle, to avoid overlapping its
        // running work.
        if (playlistExpandable && !Radio264123_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding leaves audioService set, but serviceBound false makes the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable may be queued on either view, so both are cleared.
        if (null != seekBar) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (null != timeView) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Forces a fresh lookup of the title and seek bar after the activity comes back.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes from the service's now-playing text plus the remote URI, then from
            // the list's current item, and finally from the station name.
            case R.id.share:
                String title = "";
                if (null != audioService && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (null != current && current.length() > 0 &&
                            !current.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, current);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    title = listeningToText(playlist.getCurrentItem());
                }
                // An empty text after both sources falls back to the station name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are handled only when a playlist exists; otherwise they pass to the
            // base class.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first so the rebuilt list returns to the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264123");
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Empty grantResults, which the platform uses for an interrupted request, count as a
        // denial.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the result.
        pendingPermissionRequest = -1;
        pendingPermissionGroup = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the base class.
        if (-1 == trackIndex) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        AudioItem mediaItem;
        switch(groupId) {
            // Setting pendingTrack before showDialog lets onPrepareDialog start the fetch for this
            // item.
            case REL_TRACK_DETAILS:
                if (null != playlist) {
                    mediaItem = playlist.getItem(trackIndex);
                    if (null != mediaItem) {
                        pendingTrack = mediaItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case REL_SET_RINGTONE:
                // Write-settings access is obtained first when missing, then the storage
                // permission, then the sound is set.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestMediaPermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                    }
                }
                return true;
            case REL_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestMediaPermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            case REL_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestMediaPermission(REQUEST_PERMISSION_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, trackIndex);
                    }
                }
                return true;
            // A missing item or playlist shows an error toast, and no share intent is started.
            case REL_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (null != playlist) {
                        mediaItem = playlist.getItem(trackIndex);
                        if (null != mediaItem) {
                            String splitString = listeningToText(mediaItem);
                            if (splitString.length() == 0) {
                                splitString =
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, splitString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                return true;
            // Builds a play intent for this playlist and track, wraps it in a PendingIntent, and
            // asks the cache to download the item and fire that intent when done.
            case REL_DOWNLOAD_AND_PLAY:
                if (null != this.playlist) {
                    final AudioItem listItem = this.playlist.getItem(trackIndex);
                    if (null != listItem && listItem.isDownloadable() &&
                            !listItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because intents differing
                        // only in extras would otherwise match an existing PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = listItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (null != list) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264123_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        // The service also gets a PendingIntent that reloads the saved playlist,
                        // so it can rebuild the list when it needs it.
                        Intent loadIntent = Radio264123_PlaylistManager.createLoadIntent(this,
                                "Radio264123_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null == autoplayIntent) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is requested directly; otherwise
                        // an intent carries the URI, autoplay flag and play intent.
                        if (null != cacheService) {
                            cacheService.download(listItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", listItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264123");
                    }
                }
                return true;
            case REL_QUEUE_MEDIA_ITEM:
                if (null != this.playlist) {
                    final AudioItem listItem = this.playlist.getItem(trackIndex);
                    if (null != listItem && listItem.isDownloadable() &&
                            !listItem.type.isLiveStream()) {
                        // Queued downloads carry no autoplay intent.
                        if (null != cacheService) {
                            cacheService.queueDownload(listItem.uri);
                        } else {
                            Intent queueIntent =
                                    new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", listItem.uri);
                            queueIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                return true;
            case REL_CANCEL_DOWNLOAD:
                if (null != this.playlist && null != cacheService) {
                    final AudioItem listItem = this.playlist.getItem(trackIndex);
                    if (null != listItem) {
                        cacheService.cancelDownload(listItem.uri);
                    }
                }
                return true;
            case REL_PLAY_MEDIA_ITEM:
            case REL_RESUME_MEDIA_ITEM:
                playTrack(trackIndex);

                // Logs the same play event as a list tap.
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264123");
                return true;
            case REL_PAUSE_MEDIA_ITEM:
                if (null != audioService && null != playlist &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isValidIndex(trackIndex)) {
                    // The service's player type and autoplay are set as in the other play paths
                    // before it is paused.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case REL_STOP_MEDIA_ITEM:
                if (null != audioService && null != playlist &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isValidIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case REL_REVERT_MEDIA_ITEM:
                // Resets stored progress to 0. If the service plays this list, playback stops
                // first. Otherwise the reset happens only with a bound cache service, and the rows
                // are redrawn only when a reset was made.
                if (null != audioService && null != playlist) {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (null != cacheService) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        needsUpdate = true;
                    } else if (null != cacheService) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case REL_DELETE_MEDIA_ITEM:
                if (null != this.playlist) {
                    final AudioItem listItem = this.playlist.getItem(trackIndex);
                    if (null != listItem) {
                        // Without a bound cache service the delete goes out as an intent.
                        if (null != cacheService) {
                            cacheService.deleteItem(listItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", listItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this list and starts the list's current index, which may be
            // -1 when no track is current; that value is passed on unchanged.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264123");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // list's own index moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, so it flips what was last chosen even if
                // the list changed.
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is set only while titleView is
     * null, the time comes from the service position (0:00 when there is none or no track), and
     * progress polling restarts while playing.
     */
    private void refreshPlaybackUi() {
        if (null != audioService && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == titleView) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int newPos = audioService.getPosition();
                if (newPos != -1) {
                    setTimeText(TimeFormatter.format(newPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && null != timeView) {
                    // Removing before posting keeps a single progressUpdater chain instead of
                    // stacking one per call.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Uses the service's playing flag, so a paused or stopped service shows the play
            // button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    ///
    /// CacheSyncTask
    ///

    final class CacheSyncTask extends AsyncTask<Object[], Void, Object>
    {
        /**
         * Owning activity whose playlist, cache service and audio service the task reads and
         * updates.
         */
        Radio264123 activity;

        /**
         * Runs in the background and reconciles each cache record with the files on disk, the
         * network state and the current playback. It returns whether any record changed, so
         * onPostExecute can redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[]... params) {
            boolean modified = false;
            if (null != activity.playlist && null != activity.cacheService) {

                // Files count as available only when on Wi-Fi; re-queueing needs the download
                // permission from NetworkState.
                boolean wifiOk = NetworkState.isWifi();
                boolean onlineOk = NetworkState.isDownloadAllowed();
                if (null != activity.audioService) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // With another playlist playing, the empty item matches nothing, so no row is
                    // treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each item, so cancelling in onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem position = activity.playlist.getItem(i);
                        if (null == position) continue;

                        String url = position.uri;
                        boolean isCurrentItem = position.isSameAs(currentItem);
                        if (activity.cacheService.isAvailable(url)) {
                            CacheItem state = activity.cacheService.getItem(url);
                            if (state.cached) {
                                // A cached record is unmarked when off Wi-Fi or when its file is
                                // gone.
                                if (!(wifiOk && activity.isCachedFileAvailable(state.fileName))) {
                                    activity.cacheService.markCached(url, false);
                                    modified = true;
                                }
                            } else if (state.state == CacheState.DOWNLOADED) {
                                // A finished download becomes cached when its file is reachable,
                                // and otherwise falls back to NONE.
                                if (wifiOk && activity.isCachedFileAvailable(state.fileName)) {
                                    activity.cacheService.markCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheState cacheState = state.state;
                            // Queued items are queued again only when downloads are allowed and
                            // the item is downloadable and not live.
                            if (onlineOk && cacheState == CacheState.QUEUED) {
                                if (position.isDownloadable() &&
                                        !position.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(position.uri);
                                }
                            } else if ((cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The item being played gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; when the service is neither, the record is left unchanged.
                        if (samePlaylist && isCurrentItem) {
                            CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheState.STREAMING;
                                } else {
                                    playState = CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, playState);
                            modified = true;
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the cached and
                    // downloaded reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem position = activity.playlist.getItem(i);
                        if (null == position) continue;

                        String url = position.uri;
                        if (activity.cacheService.isAvailable(url)) {
                            CacheItem state = activity.cacheService.getItem(url);
                            if (state.cached) {
                                // A cached record with its file present on Wi-Fi stays as it is;
                                // any other cached record is unmarked.
                                if (wifiOk && activity.isCachedFileAvailable(state.fileName)) {
                                    continue;
                                }
                                activity.cacheService.markCached(url, false);
                            } else {
                                // Records that are neither cached nor DOWNLOADED are left
                                // untouched.
                                if (state.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiOk && activity.isCachedFileAvailable(state.fileName)) {
                                    activity.cacheService.markCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            // The result is boxed for the Object return type of the task.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean modified = (Boolean)value;
            // The rows are redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && modified.booleanValue() && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }

        /**
         * Cancellation needs no cleanup; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
