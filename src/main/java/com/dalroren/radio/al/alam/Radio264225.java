/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback, and keeps the play, pause, title and time controls in step with that service through
 * local broadcasts. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by the Radio264225_PlaylistManager service. The manager passes its result
 * back through a static current-playlist slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast, and selectPlaylistForService then hands it to AudioService. Binding and the three
 * broadcast receivers are set up in onStart and released in onStop, so service and receiver state
 * is live only between those calls. The row context menu encodes its action in the group id,
 * covering track info dialogs, sharing, cache downloads and setting a ringtone after two
 * permission steps.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as its own button click listener and also as the adapter's item-click and context-menu
 * listener. refreshPlaylistAdapter passes this activity for all three roles when it first creates
 * the AudioListAdapter.
 */
public class Radio264225 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Looked up once in onCreate. Several handlers call recyclerView.getAdapter() without a null
     * check, so the audio_main layout must provide the recycler view.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaybackState to find the first fully visible row, and by
     * refreshPlaylistAdapter to scroll back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. The manager's loaded or expanded playlist can replace it.
     * onServiceConnected swaps in the service's own instance when both name the same playlist, so
     * the activity and AudioService may then share one object.
     */
    private Playlist playlist;
    /**
     * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and it survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set when the playlist is expandable;
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Track Info
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog body. It is captured only while showingTrackInfo
     * (above) is true, and is reset to 0 whenever new info is shown. showingTrackInfo itself is
     * set when dialog 2 opens and cleared by CancelAction.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo or AssetInfoLoader and read by
     * onPrepareDialog. An empty title shows the track_has_no_title text instead, and any other
     * null or empty value hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated body of dialog 2. It is kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The running info lookup, or null when none runs. It is cancelled in onDestroy and when the
     * progress dialog (id 3) is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; non-null marks a lookup in progress. Both loaders drop
     * their result once it has been cleared. It is saved as a parcelable, so a lookup under way
     * survives recreation.
     */
    AudioItem pendingTrackItem;
    private TrackInfoLoader pendingCacheRequest;
    /**
     * Uri of a stream whose remote lookup is skipped; isDifferentFromLastBad compares against it.
     * Being volatile, a write from one thread is seen by reads on another. It is saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Passed to StationNames.getName to build the fallback share text; nothing shown here changes
     * it from -1.
     */
    int stationId = -1;
    // Pending permission parameters
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType above, this records an action waiting on a permission.
     * The type is 1, 2 or 3 for ringtone, notification or alarm, or -1 for none, and this field
     * holds the playlist position. The type doubles as the request code given to
     * requestPermissions. Every permission callback resets both fields to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive messages replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value until applyToolbarTheme replaces it with the toolbar theme's text color or
     * the color passed from onToolbarSwatchReady.
     */
    private int controlColor = -536870913;
    /**
     * Accent color derived from the toolbar theme in applyToolbarTheme; it falls back to
     * controlColor when the theme attribute is missing.
     */
    private int controlTintColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true in onServiceConnected and false in onStop or on disconnect.
     * bindRequested covers the gap between bindService and the connection callback, so onStart
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    // context menu flags
    private boolean ringtoneAllowed = false;
    /**
     * These flags, with ringtoneAllowed above, decide whether each entry is added in
     * onCreateItemContextMenu and whether the matching selection is acted on. Ringtone
     * additionally needs a phone radio.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls the share action in the options menu; when false the item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped by the blinkTimer runnable on each tick, alternating the time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the UI thread. Loader callbacks and
     * dialog removals use it to reach that thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when the resource playlist has to be expanded through the manager service. It decides
     * whether onRestart and onStop talk to the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first auto-play attempt that finds both a playlist and a service.
     */
    private boolean shouldAutoPlay;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, or -1. It takes precedence over plain
     * auto play and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True only when the service exists and holds the same playlist as this screen, judged by
     * Playlist.isSamePlaylist. Most service-driven UI updates are gated on it, so another playlist
     * playing elsewhere leaves these controls alone.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share line for one item: the title, then any non-empty artist, album and year in
     * parentheses. For example, title Song, artist Ann and year 1999 give Song (Ann, 1999). With
     * no title the uri alone is used. The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String tempTitle = item.title;
            if ((tempTitle != null) && (tempTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    tempTitle += " (";
                    if (hasArtist) {
                        tempTitle += artist;
                        if (hasAlbum) {
                            tempTitle += ", " + album;
                        }
                        if (hasYear) {
                            tempTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tempTitle += album;
                        if (hasYear) {
                            tempTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        tempTitle += year;
                    }
                    tempTitle += ")";
                }
                title = tempTitle;
                // Remote items get their uri appended after a space.
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        uri = " " + uri;
                    }
                    title += uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Storage step of setting a ringtone. It records the pending type and index, then either acts
     * at once when WRITE_EXTERNAL_STORAGE is granted or asks for that permission. Types 1, 2 and 3
     * map to the ringtone, notification and alarm slots of RingtoneManager.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Handled in place, so nothing is left pending for onRequestPermissionsResult.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            return;
        }
        // When the platform asks for a rationale, the request waits on a confirm dialog. OK
        // requests the permission; cancel, back or any other button drops the pending action.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // pendingPermissionType still holds the type here, so the request code
                            // matches the cases in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Radio264225.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
        } else {
            // The type is the request code; onRequestPermissionsResult reads the track index back
            // from pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[] { permission }, type);
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every action is dropped unless this
     * screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name: a null or unknown STATE extra throws
                // here instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and sets the seek bar and time back to zero
                    // while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // On stop, any status other than no_track is blanked, so an old title or error
                    // message does not linger.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        restartTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        restartTimeBlink();
                        break;
                    }
                    // Paused stops the blink, so the time stays on screen.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        break;
                    }
                }
                // Rebinds every row after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing; the same value drives
                    // the seek bar and the formatted time.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and some other status is showing, the same rule the Stopped case
                // applies.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (AudioService.PlaybackState.Stopped == audioService.getState()) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title alone.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED both adopt the manager's current
     * playlist while keeping this screen's repeat and shuffle modes. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service exists and
                // holds either no playlist or the one this screen had; in that case the service is
                // also given the new playlist directly.
                boolean serviceAndCallerHaveNoPlaylists = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is taken from the old playlist, defaulting to OFF, and shuffle from
                // getPlaylistMode, so a reload keeps the user's modes.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Reads the static slot the manager fills. savePlaylist and expandPlaylist write
                // the same slot, so the value depends on which of them ran last.
                Playlist newPlaylist = Radio264225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistForService(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is written back through the manager, which also
                    // sets the shared slot to it.
                    savePlaylist();
                    if (serviceAndCallerHaveNoPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // When the service is paused on this playlist, the time is shown steady rather
                    // than blinking.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopTimeBlink();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist from resource arrays; the result arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without saving here, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean serviceAndCallerHaveNoPlaylists = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistForService(playlist);
                    refreshPlaylistAdapter();
                    if (serviceAndCallerHaveNoPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status is parsed by name, so the extra must hold a PlaylistStatus
                    // constant. Only ERROR_EXPANDING changes the UI, by ending the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Yields radio_event; the lowercase call works on a fixed literal.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264225_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing how old the file may be in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast, which only a registered receiver sees.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.action.LOAD", null,
            this, Radio264225_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264225_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the controls and the list, restores track-info and status state, and decides on auto
     * play. It then either starts a manager load or builds the playlist in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264225_activity_title);
        // With NO_ID the inflated root keeps the id from radio_controls instead of taking one from
        // the stub. onToolbarSwatchReady later looks the controls up by R.id.music_controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while still null, and this activity becomes their click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingOrGettingTrackInfo = false;
        // Restore track info dialog state
        if (savedInstanceState != null) {
            // Restored keys must match those written in onSaveInstanceState; a saved pending item
            // means an info lookup was under way.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling LastBad7Html is shared with onSaveInstanceState and must stay
            // identical in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the scroll offset only while the
            // dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back, so the restored value stays current.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean playIntent = false;
        Intent intent = getIntent();
        // A fresh create takes AutoPlayTrack from the launching intent. After recreation the extra
        // is ignored and stays -1, so the track is not started a second time.
        if (intent != null) {
            // Check for auto play track
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play applies only to a fresh launch that was not opened from a notification.
        shouldAutoPlay = (savedInstanceState == null) && (!playIntent);
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file. Any other playlist is built synchronously from resource arrays.
        if (!Radio264225_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio264225_track_types,
                R.array.Radio264225_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info is shown or being fetched, and one day
                // otherwise.
                loadPlaylist(showingTrackInfo || showingOrGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Built in place with the same path, id and modes that expandPlaylist uses, so
                // both routes give a playlist whose id is this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264225/radio_playlist_1041433_437239_264225";
                expander = expander.fromResources(this,
                    R.array.Radio264225_track_files,
                    R.array.Radio264225_track_titles,
                    R.array.Radio264225_track_descriptions,
                    R.array.Radio264225_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, only a fresh create recomputes the expandable flags. An
            // expansion already in progress shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                    R.array.Radio264225_track_types,
                    R.array.Radio264225_track_files);
                playlistIsExpandable = needRefreshAction;
            }
            if (Radio264225_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the control color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch of -1 leaves the background alone; any other value colors the controls bar. The
     * control color is applied either way, with -1 again meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int controlColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    /**
     * Picks the control color. -1 means read the text color of the toolbar theme; if that theme
     * attribute is missing, the previous controlColor stays. The tint becomes the theme's accent
     * color, falling back to controlColor.
     */
    private void applyToolbarTheme(int controlColor) {
        if (controlColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.controlColor = controlColor;
            }
        } else {
            this.controlColor = controlColor;
        }
        controlTintColor = this.controlColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.controlColor);
        }
        // SRC_IN recolors only the icon shape. The title and time text take the same color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured live from the dialog only
     * while it is showing; every other value is written as it stands, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // track info dialog
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here and clearing pendingTrackItem means any late loader callback finds no
        // pending item and does nothing.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The binding is released in onStop; here only the reference is dropped.
        audioService = null;
        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playlist state to the activity's preferences each time the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, the manager's stored status decides the follow-up. EXPANDED
     * triggers a fresh expansion and SAVED a reload of a file up to a day old; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio264225_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the mark.
        retainingInstance = true;
        Object custom = super.onRetainCustomNonConfigurationInstance();
        return custom;
    }

    /**
     * Re-reads the player type, binds once to AudioService with a START intent, registers the
     * three local receivers and refreshes the controls. Each registration is skipped while its
     * receiver exists, matching onStop, which unregisters the receivers and sets them to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The player type extra carries the same value 3 that is written to
            // audioService.playerType throughout this class.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the receivers and stops the progress updates.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Radio264225_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // bindRequested is reset together with serviceBound, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (seekBar != null) {
            // progressUpdater may be queued on either view, so both are cleared.
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Nulling these views makes setTrackTitle and resetProgress look them up again. It also
        // makes updateNowPlayingUi reload the title from the service on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Syncs the controls with the service when it holds this playlist. The title is fetched only
     * when no title view is cached, which is the case after onStop or playTrack has cleared it.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Removing before posting leaves a single pending progressUpdater, ticking once a
                // second.
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow isPlaying even when the service has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Clears the lookup state, then on the UI thread swaps the progress dialog (id 3) for the info
     * dialog (id 2). With stream info, the title gains the current song and trackInfoShoutcast
     * gets the status, listener counts, peak, maximum and bitrate, one per line. Artist, album and
     * year are cleared on both paths.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null or the shared empty info shows only the item title and hides the stream
                    // section.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // For example, item title Station and song title Song give Station, an
                        // empty line, then Song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status reads as online.
                        int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress dialog
     * shown while a lookup runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the AlertDialog hosts it. The view is kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new CancelAction()).
                    setOnCancelListener(new CancelAction()).
                    create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and clears the pending item, so
                // a late result is dropped.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, each section (heading, divider line, text) is shown only when its string is
     * non-empty. For id 3, the lookup for pendingTrackItem starts here, each time the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get a StreamInfoTask unless their uri equals lastBadHtml, in which case
            // empty info is shown at once. Assets get an AssetInfoTask on the opened asset, and
            // every other item gets a RemoteInfoTask.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        RemoteInfoLoader loader = new RemoteInfoLoader(audioItem);
                        StreamInfoTask task = new StreamInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                AssetInfoLoader loader = new AssetInfoLoader(audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(loader);
                    trackInfoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are resolved under the playlist folder when one is set: folder
                        // music with uri a.mp3 opens music/a.mp3, while a null or empty folder
                        // opens a.mp3.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and the progress
                        // dialog is removed by a posted runnable.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(loader);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the dialog is removed once this
            // prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * A null uri counts as not different, so it never starts a stream lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * The group id encodes the action and the item id the playlist position; onContextItemSelected
     * decodes both. Entries appear only for a valid position, and track info appears only when the
     * item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, per hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // result starts true, so a handled group that takes no action still consumes the
        // selection. Only the default and -1 cases reach the superclass.
        boolean result = true;
        int index = item.getItemId();
        // The item id carries the playlist position given in onCreateItemContextMenu and the
        // group id picks the action. An id of -1 does not belong to this menu, so it goes to the
        // superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int menuId = item.getGroupId();
        switch (menuId) {
            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for the item
            // stored here.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm share a two-step check: system settings write
            // access first, then storage permission inside setRingtoneWithPermission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    // The share text comes from buildNowPlayingText, with the station name as
                    // fallback. A missing item or playlist shows an error toast instead, and no
                    // chooser starts.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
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
                        result = true;
                    }
                }
                break;
            }
            // Queues a download of a downloadable, non-live item. It goes directly to the bound
            // cache service, or starts that service with a DOWNLOAD intent that does not auto
            // play.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable())) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                result = true;
                            } else {
                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(intent);
                                result = true;
                            }
                        }
                    }
                }
                break;
            }
            // Download then play: the PLAY intent for AudioService is wrapped in a PendingIntent
            // and handed to the cache service, which fires it when auto play is due. A second
            // PendingIntent lets the manager load this screen's playlist if the service needs it.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable())) {
                        if (!audioItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras count as the same. A fresh
                            // request code therefore keeps each track's play intent with its own
                            // index and title.
                            int nextRequestCode = RequestCodes.next();
                            // Create Intent that will request the track
                            Playlist playlistToPlay = playlist;
                            String trackTitle = audioItem.title;
                            Intent playTrackIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                            playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (playlistToPlay != null) {
                                playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlistToPlay.id);
                            }
                            playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264225_PlaylistManager.actionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                            }
                            // Create PendingIntent for PlaylistManager to load our playlist if needed
                            Intent loadIntent = Radio264225_PlaylistManager.createLoadIntent(this, "Radio264225_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, playTrackIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio264225");
                                result = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                result = true;
                            }
                        }
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service; without one nothing happens.
            case 13: {
                if ((playlist != null ) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        result = true;
                    }
                }
                break;
            }
            // Deletes a cached item, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            result = true;
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            result = true;
                        }
                    }
                }
                break;
            }
            // Resets saved progress. If the item is the service's current track on this playlist,
            // playback is stopped first. The list refreshes only when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean success = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            result = true;
                        }
                    }
                }
                break;
            }
            // Both play groups start the chosen track and log a play event.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264225");
                result = true;
                break;
            }
            // Stop and pause act only on the service's current track of this same playlist. Each
            // is sent as an intent to the service's own stop or pause action.
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    result = true;
                }
                break;
            }
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    result = true;
                }
                break;
            }
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A preferences file named after AudioActivity holds PLAYLIST_MODE and REPEAT_MODE. It is
     * separate from the activity-private preferences that hold listIndex.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * A saved shuffle mode wins; otherwise the current playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when there is none). With a playlist, it also stores
     * the player state name and current index. commit writes synchronously before this returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Ticks once a second while the service plays. It shows the position on the seek bar and time
     * text, then reposts itself on whichever view is present, and stops rescheduling once the
     * service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks the index as current, then asks the service to play it. The item comes from the
     * adapter, so an index with no row, or no service reference, moves the playlist cursor and
     * nothing more.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if ((audioService != null)) {
                // The service gets this playlist first, so TRACK_INDEX refers to positions in it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlayingUi fetch the new title.
                trackTitleView = null;
                // Without a live connection, binding with the same intent lets onServiceConnected
                // refresh the UI later instead.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service's playlist
     * neither matches the old one nor is the new one, nothing changes. Otherwise the service's
     * current track is located in the new playlist and its playback state is copied across.
     */
    private void selectPlaylistForService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only if it still points at the service's current
                    // item. Otherwise the item is searched by equality, then by uri. For example,
                    // index 4 pointing at another item, with the current item at 2 in the new
                    // list, gives 2.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist and saves it, so
     * getPlaylistMode returns it from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist, and is saved
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * An empty or null message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * One listener handles both buttons and tells them apart by which. Back or an outside touch
     * goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * The playlist travels through the manager's static slot, so that slot is set before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.action.SAVE", null,
                this, Radio264225_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264225_playlist.json");
        Radio264225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a playlist built from only the path, id and modes, and passes
     * the resource array ids for the manager to fill it. The manager saves after expanding and
     * answers with PLAYLIST_EXPANDED or ERROR, and both end the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264225.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264225/radio_playlist_1041433_437239_264225";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio264225_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264225_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264225_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264225_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264225_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264225_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches or updates the adapter and restores the saved scroll row. It then runs the one-shot
     * auto play once both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264225));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without both a playlist and a service, the auto-play fields stay set, so
        // onServiceConnected can act on them later.
        if ((playlist != null) && (audioService != null)) {
            // The requested track is played only while the service is stopped or is paused on a
            // different playlist, which leaves the service's own playback alone. The request is
            // cleared either way, so it is tried once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as auto play below: only a stopped service or one paused on another
                // playlist is started.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when the view is missing, so the text reaches the saved state and
     * the next lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Blinking restarts only once the time view has been looked up, and the view is forced visible
     * so an earlier toggle does not leave it hidden.
     */
    private void restartTimeBlink() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Pause is shown only while playing and when this playlist is the service's. Whenever both
     * buttons exist, exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback for stream lookups. The result is shown only while pendingTrackItem is set, so a
     * cancelled lookup is dropped.
     */
    private class RemoteInfoLoader implements StreamInfoTask.TrackListener {
        private final AudioItem item;

        RemoteInfoLoader(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onError(String url, int code) {
            // onStreamInfo follows with the empty info.
        }

        @Override
        public void onStreamInfo(final StreamInfo info) {
            if (pendingTrackItem != null) {
                Radio264225.this.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Callback for asset and remote lookups. Like RemoteInfoLoader, it drops results once the
     * lookup is cancelled; a null TrackInfo gives empty artist, album and year.
     */
    private class AssetInfoLoader implements TrackInfoListener {
        private final AudioItem item;

        AssetInfoLoader(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            if (pendingTrackItem != null) {
                // Cleared before posting, so a second callback for the same lookup is ignored.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items. The refresh item is
     * stored for startRefreshProgress, and a progress request made earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. False sends the item on to the superclass, which the shuffle
     * items do even after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean result = true;
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, then rebuilds the playlist from resources through
                // the manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264225");
                result = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text plus the remote uri. Without a service
                // track it uses the playlist's current item, and an empty result falls back to the
                // station name.
                String text = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        String uri = currentItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                // Send the stop action to the service if it exists
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            default:
                // Unknown menu item; pass it to the superclass
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Play hands the service this playlist and its current index. Prev and next go to the service
     * when it plays this playlist and otherwise only move the local cursor. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist the index sent is 0; with one, it is whatever
                    // getCurrentIndex returns.
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264225");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Either closing path of the info dialog clears showingTrackInfo, so later saves no longer
     * capture its scroll offset.
     */
    private class CancelAction implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        CancelAction() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    }

    /**
     * canWrite exists only from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Explains the need and, on OK, opens the system screen that grants this package settings
     * write access. The answer arrives in onActivityResult under request code 50, and cancel
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(settingsIntent, 50 /* requestCode */);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * After the settings screen returns, a granted permission resumes the pending action at the
     * storage step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Check to see if permission granted. If so, act on pending request.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step before SetRingtoneService. It requires mounted external storage, a playlist, a
     * valid index and a non-live item, and for the ringtone slot a phone radio. Each failure shows
     * a toast instead.
     */
    private void startSetRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isRingtone = (type == RingtoneManager.TYPE_RINGTONE);
                        if ((!hasTelephony()) && isRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager slot types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as
     * having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request codes 1 to 3 are the action types, and the track index comes from pendingTrackIndex.
     * The pending fields are reset whatever the outcome, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and the player. activity must be assigned before execute, since every step
     * reads through it. The result says whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264225 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean wifiAvailable = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays this playlist, its current item is compared against
                    // each row; otherwise AudioItem.empty() is compared instead.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An entry counts as cached only with Wi-Fi, a non-empty file
                                    // name and an existing file; for example, without Wi-Fi every
                                    // cached entry is unmarked here.
                                    boolean cached = wifiAvailable && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cached) {
                                        activity.audioCacheService.markCached(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // A downloaded entry without the cached mark is either marked
                                    // cached or reset to NONE, by the same check.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = wifiAvailable && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (cached) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again while downloads are allowed, for
                                // downloadable non-live items only. Otherwise a PLAYING or
                                // STREAMING entry that is not the service's current item is set
                                // back to STOPPED.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                            ((!samePlaylist) || (!isCurrentItem))) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file checks run, and no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = wifiAvailable && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cached) {
                                        activity.audioCacheService.markCached(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = wifiAvailable && (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (cached) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean doIt = (Boolean)result;
            if ((!isCancelled()) && (doIt)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Takes the service from the binder's reference, refreshes the controls and reconciles
     * playlists. A service with no or an empty playlist gets this one, while a service holding the
     * same playlist lends its instance to this screen and the adapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;
                updateNowPlayingUi();
                if ((audioService != null) && (isPlayingPlaylist())) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    }
                }
                if ((playlist != null) && (audioService != null)) {
                    // See if the playlist we can manipulate exists
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep our playlist in synch with the service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track requested through the "AutoPlayTrack" extra wins over the plain auto
                    // play of track 0. Both are cleared after one use, so a reconnect never plays
                    // again.
                    // As in refreshPlaylistAdapter, only a stopped service or one paused on another
                    // playlist is started.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        /**
         * On connection, points the cache service at its data file and asks it to load this
         * screen's cache file.
         */
        private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestLoad("Radio264225_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                pendingCacheRequest = null;
            }
        };

    /**
     * Each tick sets visibility from blinkVisible and then flips it, so the time alternates
     * between VISIBLE and INVISIBLE. restartTimeBlink and stopTimeBlink start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Toggle the visibilty of the current time
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Negative positions are ignored; any other position plays that track and logs a play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264225");
        }
    }
}
