/*
 * Drives a radio station screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService, and mirrors the service's state in the play, pause and stop buttons, the title
 * text and the elapsed-time text. The playlist is either built directly from resource arrays or,
 * when Playlist.isExpandable says so, loaded and expanded by Radio264990_PlaylistManager, whose
 * local broadcasts reach PlaylistManagerReceiver and replace the local playlist. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so any work that needs the service waits for onServiceConnected.
 * Context-menu actions share a track, set it as a ringtone, notification or alarm sound after
 * settings and storage permission checks, show its details in dialogs filled by background tasks,
 * or drive cached downloads through AudioCacheService.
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

// Activity
public class Radio264990
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * A single Toast created on the first showToast call and then reused, so each new message
     * replaces the text of the same toast rather than making another one.
     */
    private Toast toast = null;
    /**
     * Station id passed to StationNames.getName to build the fallback "listening to" share text
     * when no track text is available.
     */
    int selectedStationId = -1;
    /**
     * Context-menu group id (1 ringtone, 2 notification, 3 alarm) of a sound action that is
     * waiting on a permission, or -1 when nothing is pending. It also serves as the
     * runtime-permission request code, which lets onRequestPermissionsResult map the answer back
     * to a sound type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1. Every path that finishes or
     * abandons the request resets it together with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    /**
     * True only on a fresh create that did not come from the notification. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, to start track 0.
     */
    private boolean startupAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType preferredMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local playlist shown by the adapter. It can be replaced by the service's equal copy in
     * onServiceConnected or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver, so do not hold references to an older instance.
     */
    private Playlist playlist;
    /**
     * Refresh action item, or null before the menu exists or when the menu has no refresh action.
     * While it is null, showRefreshProgress only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator should start as soon as onCreateOptionsMenu provides
     * refreshMenuItem. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Tint for the control buttons and the title and time text. The initial value stands until
     * applyToolbarColors replaces it.
     */
    private int primaryColor = -536870913;
    /**
     * Accent colour derived from primaryColor by applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Last toolbar swatch colour, used as the background of the controls layout.
     */
    private int toolbarColor;
    /**
     * Keeps the refresh item in the options menu. It is true when the playlist is expandable and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than static resources. It gates
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Used to register and unregister all three receivers, so they only hear broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Gates the ringtone entry in the track context menu and its handler in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Gates the notification-sound entry and its handler.
     */
    private boolean notificationSoundAllowed = false;
    /**
     * Gates the alarm-sound entry and its handler.
     */
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the per-track share entry and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Moves the toolbar share action into the toolbar when true; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * Receiver for player broadcasts. It is non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Service instance taken from the binder in onServiceConnected. Most handlers check it for
     * null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection has not arrived yet, so onStart does
     * not bind a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Cached title view. onStop and playTrack set it to null, and refreshPlaybackUi then re-reads
     * the now-playing text because the cache is empty.
     */
    private TextView trackTitleView;
    /**
     * Elapsed-time view, looked up lazily by setTimeText. The blinker and progressUpdater also use
     * it.
     */
    private TextView timeCurrentView;
    /**
     * Seek bar, looked up only on the Stopped broadcast and cleared in onStop. When it is null,
     * progressUpdater updates only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so runnables posted here run on the activity's thread. It is used
     * to move track-info results onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent on a fresh start, or -1. It waits until both
     * the playlist and the service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * Receiver for playlist manager broadcasts. It is registered in onStart and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is saved so the dialog
     * contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is non-null only
     * while a lookup is requested or running, and it is saved as a Parcelable.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Scroll offset of the info dialog's description, captured on save and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Title text shown in the info dialog. The other trackInfo fields are its artist, album, year,
     * stream status and description rows, and each row is hidden when its string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Blink phase. It flips on every blinker tick.
     */
    private boolean timeTextVisible = false;
    private TrackInfoLoader cacheLoader;
    /**
     * Cache service instance set by cacheServiceConnection. The download, cancel and delete
     * actions fall back to starting the service by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Running background lookup for the info dialog. It is kept so the progress dialog's cancel
     * and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last title passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Background reconciliation of cache state. onStop cancels it if it exists.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks about the "material" parent.
     */
    private static ParentChecker analyticsHelper = new ParentChecker();
    /**
     * URL that hasNewBadHtml compares against, restored from and saved to the bundle. It is
     * volatile so a write from another thread is seen by the activity's thread.
     */
    volatile String lastBadHtml;
    /**
     * Connection for AudioService. On connect it syncs the controls, reconciles the local and
     * service playlists, and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service, and get() may yield null, which is
            // why the later steps check audioService again.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Sync player UI
            refreshPlaybackUi();
            // onStop stops the blinker, so after a rebind with the service paused on this playlist
            // the blinking has to be restarted here.
            if (audioService != null && isServicePlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Initialize the local playlist
            if (playlist == null) {
                return;
            }
            if (audioService == null) {
                return;
            }
            // Share the playlist with the service, or adopt the service's copy of it
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service gets this playlist, with player type 3 and autoplay off, so the
            // service does not start by itself.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                AudioListAdapter episodeAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (episodeAdapter != null) {
                    episodeAdapter.setPlaylist(servicePlaylist);
                }
            }
            // Pending autoplay waits for this callback because playTrack returns early without a
            // service. An explicit track from the intent wins over the startup default of track 0.
            // As in refreshPlaylistView, it starts only when the service is stopped, or paused on a
            // different playlist. Both flags are cleared so a later rebind does not start playback
            // again.
            boolean samePlaylist =
                playlist.isSamePlaylist(audioService.getPlaylist());
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startupAutoPlay = false;
            } else if (startupAutoPlay) {
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                startupAutoPlay = false;
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it records the service and asks it to select
     * and load its cache files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache file is selected before requestLoad is called with the activity-specific
            // file name, in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264990_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };
    /**
     * Blinks the elapsed time while playback is paused. AudioServiceReceiver starts it on Paused
     * and stops it on Playing, Stopped and Preparing, onStop stops it, and onServiceConnected
     * restarts it.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // The time view may not have been looked up yet, in which case the tick does
                // nothing.
                if (timeCurrentView == null) {
                    return;
                }
                // The visibility comes from the old phase and then the phase flips. Starting from
                // false, the first tick hides the text and the next one shows it again.
                timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        });
    /**
     * Polls the player position once a second while the service is playing. It stops reposting
     * itself as soon as isPlaying() is false, and refreshPlaybackUi and onStop remove pending
     * posts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int playerTime = audioService.getPosition();
                // A position of -1 means the player has no position. The seek bar still receives
                // -1 while the text shows 0:00.
                if (playerTime != -1) {
                    seekBar.setProgress(playerTime);
                    setTimeText(TimeFormatter.format(playerTime));
                } else {
                    seekBar.setProgress(playerTime);
                    setTimeText("0:00");
                }
                // Reposting only while playing keeps the chain alive during playback, and a pause
                // or stop ends it after at most one more tick.
                if (audioService.isPlaying()) {

                    // Keep updating the seekbar
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar only the text is updated, and the repost goes through the
                // time view.
                int playerTime = audioService.getPosition();
                if (playerTime != -1) {
                    setTimeText(TimeFormatter.format(playerTime));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {

                    // Keep updating the time text
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Uses the audio_main layout for this activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by analyticsHelper for the "material" key.
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics report the screen under its localized activity title.
        return getString(R.string.Radio264990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics type is the fixed label "Radio".
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False leaves window colours to the base activity.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264990_activity_title);

        // Inflate the playback control buttons
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each control is looked up once and wired to onClick, which dispatches on the view id. A
        // control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        // The linear manager is kept for saveListPosition and for scroll restore.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // newStart is cleared when a saved state exists. gettingTrackInfo notes an interrupted
        // info lookup, which changes the playlist age accepted below.
        boolean newStart = true;
        boolean gettingTrackInfo = false;

        // These keys mirror onSaveInstanceState. A key missing from the bundle yields null, false
        // or the given default.
        if (savedInstanceState != null) {
            newStart = false;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the last title back right away keeps the title text from going blank until
            // the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's AutoPlayTrack is honoured only on a fresh start. For example, extra 2
            // gives autoPlayTrack 2 on the first create, and a recreate after rotation yields -1,
            // so playback is not restarted.
            autoPlayTrack = newStart ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Perform any actions triggered by the original intent only
        // the first time the activity is created
        startupAutoPlay = newStart && !fromNotification;

        // Populate the track list
        if (!Radio264990_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264990_track_types, R.array.Radio264990_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Accept any saved playlist while track info is involved
                    maxPlaylistAge = 0L;
                } else {
                    // Otherwise accept a saved playlist up to a day old
                    maxPlaylistAge = 86400000L;
                }
                // The manager answers with PLAYLIST_LOADED, which installs the playlist, or with
                // PLAYLIST_NOT_LOADED, which triggers expandPlaylist. Both are handled in
                // PlaylistManagerReceiver.
                startPlaylistManagerLoad(maxPlaylistAge);
            } else {
                // Otherwise just read the static list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264990/radio_playlist_1041433_437239_264990";
                Playlist.PlaylistExpander expander =
                    builder.fromResources(this, R.array.Radio264990_track_files, R.array.Radio264990_track_titles, R.array.Radio264990_track_descriptions, R.array.Radio264990_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // This attaches the adapter and restores the scroll position. The service is
                // normally unbound this early, so autoplay is left to onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start; after recreation, the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264990_track_types, R.array.Radio264990_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the status icon if the manager is doing something on our behalf
            if (Radio264990_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Get the display's current rotation
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme until a palette
        // swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    } // onCreate

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: // Track info popup
            // The inflated view is kept in a field because onPrepareDialog fills its rows and
            // onSaveInstanceState reads its scroll position.
            trackInfoView =
                LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the popup by OK or by cancel clears showingTrackInfo, so a later
                        // recreate does not rebuild it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case 3: // Progress while getting track info
            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // the next showDialog(3) builds a new dialog and onPrepareDialog starts a new lookup.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        // Any other id goes to the base activity.
        return super.onCreateDialog(id);
    } // onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The rows are filled only while the popup is meant to be visible and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title row is never blank.
                    String titleText = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                // Each detail row is a heading, a divider line and a text view. All three are
                // shown when the string is non-empty and set to GONE otherwise, so an artist of ""
                // hides the whole artist block.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album rows follow the same show-or-hide rule.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year rows follow the same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Stream status rows follow the same rule. showTrackInfo fills this text only when
                // stream metadata was found.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description rows follow the same rule, and the saved scroll offset is also
                // restored.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling immediately could find no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when hasNewBadHtml reports that the
                // stream URL differs from lastBadHtml. When it matches, the popup opens at once
                // with empty stream info.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The stream task reports through a listener built with this activity and
                        // the item, and the task is kept in trackInfoTask so it can be cancelled.
                        Radio264990StreamTrackListener streamListener = new Radio264990StreamTrackListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio264990TrackInfoCallback listener = new Radio264990TrackInfoCallback(this, item);
                    // Bundled assets are read through an AssetFileDescriptor, and other items are
                    // fetched by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio264990TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Showing dialog 3 with no pending item posts Radio264990ClearTrackInfoRunnable
                // instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio264990ClearTrackInfoRunnable(this));
                }
            }
        }
    } // onPrepareDialog

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position
        saveListPosition();

        retainingInstance = false;
    } // onPause

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the popup is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Saving this flag lets the refresh indicator restart after recreation, before the manager
        // reports completion.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate, so this only defers to the base class.
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    protected void onStart() {
        super.onStart();

        // Load the preferred player type
        preferredMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent =
                new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to get service status updates
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to get Playlist Manager status updates
        if (playlistManagerReceiver == null) {
            // The playlist manager's result broadcasts drive playlist replacement and the refresh
            // indicator in PlaylistManagerReceiver.
            IntentFilter filter =
                new IntentFilter("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the buttons and time text in line with the service. This matters after a restart
        // where audioService still refers to the service from the last binding.
        refreshPlaybackUi();
    } // onStart

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining this instance. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist according to the manager's status
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus status = Radio264990_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistManagerLoad(86400000L);
        }
    } // onRestart

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio264990_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Clean up the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clean up any broadcast receivers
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

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        // Removing the posts from both views ends the progress chain whichever view it was posted
        // through.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes the next refreshPlaybackUi re-read the now-playing
        // text.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress indicator
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make sure the share action gets into the toolbar if it's enabled
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload receives the inflater and menu along with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;

        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId()) {
        // This screen only reports that there is no current track.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(playlistMode, null);
            break;
        case R.id.shuffle_mode_on:
            playlistMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(playlistMode, null);
            break;
        // Repeat changes are handled only while a playlist exists, and they go through
        // setRepeatMode without a toast.
        case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
            }
            break;
        case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
            }
            break;
        case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
            }
            break;
        case R.id.refresh:
            {
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it afterwards.
                handled = true;
                saveListPosition();

                // Try expansion again
                expandPlaylist();

                // Track this user operation
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264990");
            }
            break;
        // Share text comes from the service's now-playing text plus the current item's URI when
        // that item is remote. For example, now playing "Song X" on remote item U gives the
        // listening_to text for "Song X" followed by a space and U. Without a service track, the
        // current playlist item's description is used.
        case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // When nothing describes the track, the station name is shared instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, selectedStationId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        // Stopping goes through a service intent with the service's stop action. The item counts
        // as handled even when no service is bound.
        case R.id.stop:
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        boolean result;
        // Unhandled items are left to the base class, whose answer becomes the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    } // onOptionsItemSelected

    @Override
    public void onDelayedAdLoad() {
        // When the delayed ad load fires, the content ad is reloaded into the same layout used in
        // onCreate.
        super.onDelayedAdLoad();

        // Execute activity- or fragment-specific logic for ad load
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    } // onDelayedAdLoad

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Give the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Tell the service to start playing
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            Intent intent =
                new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            startService(intent);

            // Track this user operation
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264990");
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause is sent as a service intent rather than a direct call.
            startService(
                new Intent(
                    audioService.getPauseAction(),
                    null, this,
                    audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(
                new Intent(
                    audioService.getStopAction(),
                    null, this,
                    audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // If the service plays this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the list redraws, without starting playback.
            if (isServicePlayingPlaylist()) {
                startService(
                    new Intent(
                        audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(
                    new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Advancing locally passes the MANUAL reason to Playlist.advance.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // repeat mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode =
                playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(
                    repeatMode,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(
                    repeatMode,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(
                    repeatMode,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    } // onClick

    // Methods implementing the AudioListAdapter.ItemClickListener interface
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Track this user operation
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264990");
    }

    // Methods implementing the AudioListAdapter.ContextMenuListener interface
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires that hasPhoneService reports a phone radio.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
        case 1: // Ringtone
            {
                if (!ringtoneAllowed) {
                    break;
                }

                // See if we have permission to change system settings
                if (canWriteSettings()) {
                    setRingtoneWithPermission(groupId, itemId);
                } else {
                    requestWriteSettingsAndSetRingtone(groupId, itemId);
                }

                return true;
            }
        case 2: // Notification
            {
                if (!notificationSoundAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(groupId, itemId);
                } else {
                    requestWriteSettingsAndSetRingtone(groupId, itemId);
                }
                return true;
            }
        case 3: // Alarm
            {
                if (!alarmSoundAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(groupId, itemId);
                } else {
                    requestWriteSettingsAndSetRingtone(groupId, itemId);
                }
                return true;
            }
        case 4: // Share
            {
                if (!shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                // Shares one track's description, with the station name as fallback, or shows a
                // toast when there is no playlist or no item at that index.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String shareText = describeTrack(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getName(this, selectedStationId));
                        }
                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }
        case 6: // Info
            {
                // Info stores the item and shows the progress dialog. onPrepareDialog then starts
                // the lookup, and showTrackInfo later swaps in the info popup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
        case 11: // Download and play
            {
                // Download-and-play applies only to downloadable items that are not live streams.
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                // Set up for autoplay
                int requestCode = RequestCodes.next();
                Playlist currentList = playlist;
                String title = item.title;
                Intent playIntent =
                    new Intent(
                        "com.dalroren.radio.al.alam.audio.action.PLAY",
                        null, Radio264990.this,
                        AudioService.class);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                if (currentList != null) {
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentList.id);
                }
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264990_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                }
                // The play intent carries a PendingIntent for the manager's load of the saved
                // playlist file, along with the playlist id and the manager's action prefix.
                Intent loadIntent =
                    Radio264990_PlaylistManager.createLoadIntent(this, "Radio264990_playlist.json");
                playIntent.putExtra(
                    "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {

                    // Start the download, playing the item when it is done
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    } else {
                        Intent cacheIntent =
                            new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }

                // Track this user operation
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264990");
                return true;
            }
        case 12: // Download
            {
                // Download applies to the same items as download-and-play, but it only queues the
                // file and sets no autoplay intent.
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }

                // Download the item into the cache
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(item.uri);
                } else {
                    Intent intent =
                        new Intent(
                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
        case 13: // Cancel download
            {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }

                return true;
            }
        case 14: // Play local
        case 15: // Play
            {
                // Play local and play both go through playTrack with the chosen index.
                playTrack(itemId);

                // Track this user operation
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264990");
                return true;
            }
        case 16: // Pause
            {
                // Pause and stop apply only when the service holds this playlist and the chosen
                // track is its current one; otherwise the action is ignored.
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (!samePlaylist || !playlist.isCurrentIndex(itemId)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Tell the service to pause
                startService(
                    new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass()));

                return true;
            }
        case 17: // Stop
            {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (!samePlaylist || !playlist.isCurrentIndex(itemId)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Tell the service to stop
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));

                return true;
            }
        case 18: // Reset listening progress
            {
                // For the current track, playback is stopped and the cached progress is set to 0.
                // For any other track, only the cached progress is reset, and only when the cache
                // service is bound. The list redraws only if something changed.
                if (audioService == null || playlist == null) {
                    break;
                }

                // If this is the current track, reset the player's position too
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = samePlaylist && playlist.isCurrentIndex(itemId);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        String uri = playlist.getUri(itemId);
                        audioCacheService.updateProgress(uri, 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    String uri = playlist.getUri(itemId);
                    audioCacheService.updateProgress(uri, 0);
                    handled = true;
                }

                // Update the listen time in the current item
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }
        case 19: // Remove downloaded file
            {
                // Deletes the cached copy of the item, directly through a bound cache service or
                // by starting its DELETE action.
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(itemId);
                if (item == null) {
                    break;
                }

                // Remove the item from the cache
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(item.uri);
                } else {
                    Intent intent =
                        new Intent(
                            "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                            null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                    startService(intent);
                }
                return true;
            }
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    } // onContextItemSelected

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            // See if we have permission to change system settings that we
            // requested through the ACTION_MANAGE_WRITE_SETTINGS intent
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {

                // Reset the pending actions
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset pending permission request/track
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    } // onRequestPermissionsResult

    /*
     * Wrappers
     */

    private boolean isServicePlayingPlaylist() {
        return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings grant does not exist, so it counts as held. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    } // canWriteSettings

    /**
     * Without a TelephonyManager this returns true. Only a reported PHONE_TYPE_NONE counts as
     * having no phone, which hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    } // hasPhoneService

    /**
     * Asks the playlist manager to expand the playlist. It builds a base playlist with the same
     * path, id and modes as the static one, stores it in the manager before starting the EXPAND
     * action with the resource array ids and file name, and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent schedulePlaylistIntent =
            new Intent(
                "com.dalroren.radio.al.alam.Radio264990.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio264990_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264990/radio_playlist_1041433_437239_264990";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264990_PlaylistManager.setCurrentPlaylist(builder.build());
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264990_track_files);
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264990_track_titles);
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264990_track_descriptions);
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264990_track_types);
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264990_playlist.json");
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Do it
        startService(schedulePlaylistIntent);
        // The indicator runs until PLAYLIST_EXPANDED or ERROR_EXPANDING calls hideRefreshProgress.
        showRefreshProgress();
    } // expandPlaylist

    /**
     * If the menu item exists, its action view is expanded as the progress indicator. If not, the
     * request is recorded and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    } // showRefreshProgress

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    } // hideRefreshProgress

    /**
     * Asks the manager to load the saved playlist file, accepting a copy no older than maxAge
     * milliseconds. onCreate passes 0 while track info is involved and 86400000 otherwise.
     */
    private void startPlaylistManagerLoad(long maxAge) {
        Intent schedulePlaylistIntent =
            new Intent(
                "com.dalroren.radio.al.alam.Radio264990.PlaylistManager.action.LOAD",
                null, this,
                Radio264990_PlaylistManager.class);
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264990_playlist.json");
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(schedulePlaylistIntent);
    } // startPlaylistManagerLoad

    /**
     * Second step of a sound action, reached once settings may be written. It checks
     * external-storage write permission; if that is missing, it asks with groupId as the request
     * code and returns, leaving onRequestPermissionsResult to finish. If granted, it maps the
     * group to a RingtoneManager type, sets the sound and clears the pending state.
     */
    private void setRingtoneWithPermission(int groupId, int itemId) {
        pendingPermissionRequest = groupId;
        pendingPermissionTrack = itemId;

        // See if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // See if we should show a rationale for the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why we need permission to write external storage
                String requestText =
                    getString(R.string.file_save_permission_request);
                showConfirmDialog(requestText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds groupId here, so the
                                // request code again identifies the sound type.
                                ActivityCompat.requestPermissions(
                                    Radio264990.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            } else {

                // Just request permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    groupId);
                return;
            }
        }
        // Groups 1, 2 and 3 map to the ringtone, notification and alarm types. Any other group
        // does nothing beyond clearing the pending state.
        int soundType = 0;
        switch (groupId) {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                setItemAsSound(itemId, soundType);
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setItemAsSound(itemId, soundType);
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                setItemAsSound(itemId, soundType);
                break;
            default:
                break;
        }

        // Reset pending permission request/track
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    } // setRingtoneWithPermission

    /**
     * Checks, in order, that external storage is mounted, that the index names a playlist item,
     * that the item is not a live stream, and that a ringtone target has a phone. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a toast and stops.
     */
    private void setItemAsSound(int itemId, int soundType) {
        // Confirm external storage exists
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(itemId)) {
            item = playlist.getItem(itemId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as sounds
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs a phone
        if (!hasPhoneService() &&
            soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the sound in a service
        Intent intent =
            new Intent(
                this,
                SetRingtoneService.class);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    } // setItemAsSound

    /**
     * Only the three RingtoneManager types used by the callers have a label; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int res = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    } // getSoundTypeLabel

    /**
     * Stores the pending action and offers to open the system write-settings screen for this
     * package. OK launches it with request code 50 for onActivityResult, and any other button or a
     * cancel drops the pending action.
     */
    private void requestWriteSettingsAndSetRingtone(int groupId, int itemId) {
        pendingPermissionRequest = groupId;
        pendingPermissionTrack = itemId;
        String requestText =
            getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    // Go to the write settings screen
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    // Clear pending request and action
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    } // requestWriteSettingsAndSetRingtone

    /**
     * Attaches an adapter for the current playlist or points the existing one at it, scrolls back
     * to the listIndex saved by saveListPosition, and, once both the playlist and the service
     * exist, performs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264990));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the last listIndex so we can restore the user's list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing if appropriate
        if (playlist == null ||
            audioService == null) {
            return;
        }
        // An explicit track wins. For example, autoPlayTrack 3 with the service stopped plays
        // track 3, while a service paused on this same playlist is left alone. In both cases the
        // request is consumed.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist =
                playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a startup request there is nothing to start.
            if (!startupAutoPlay) {
                return;
            }
            boolean samePlaylist =
                playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        startupAutoPlay = false;
    } // refreshPlaylistView

    /**
     * Sets primaryColor from the swatch text colour, or from the toolbar theme's text colour when
     * given -1, and derives secondaryColor from the theme accent. It then tints the play, pause
     * and stop buttons and colours the title and time text with primaryColor.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, primaryColor keeps its previous value.
            if (themeRes != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = swatchTextColor;
            }
        } else {
            primaryColor = swatchTextColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Text color for track title text view
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        // Text color for current time text view
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColors

    /**
     * Saves the first fully visible row (0 when none is fully visible), and with a playlist also
     * the player state name and current track index. These go into the activity's private
     * preferences with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            // Save the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int pos = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", pos);
                    }
                    editor.commit();
                }
            }
        }
    } // saveListPosition

    /**
     * Applies the shuffle mode to the local playlist and, when bound, to the service's playlist,
     * so a mismatch cannot appear after the service's copy is adopted. It also persists the mode
     * for getPlaylistMode and shows statusText as a toast when it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    playlistMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    } // setPlaylistMode

    /**
     * Takes the mode from the stored PLAYLIST_MODE name first, then from the local playlist, then
     * from the service, and SEQUENTIAL when none of them exists. A stored name that matches no
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode =
            savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    } // getPlaylistMode

    /**
     * Applies the repeat mode to the service and the local playlist, persists its name under
     * REPEAT_MODE, and shows statusText as a toast when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    } // setRepeatMode

    /**
     * The manager is given the playlist object before the SAVE action starts, and the action
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent schedulePlaylistIntent =
            new Intent(
                "com.dalroren.radio.al.alam.Radio264990.PlaylistManager.action.SAVE",
                null, this,
                Radio264990_PlaylistManager.class);
        schedulePlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264990_playlist.json");
        Radio264990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(schedulePlaylistIntent);
    } // savePlaylist

    // Hands a newly loaded playlist to the audio service, keeping the current track
    private void resetPlaylistPlayback(Playlist newPlaylist) {
        // The service keeps playing across a playlist swap. If the service's playlist does not
        // match the old local one, the new playlist must share its identity, or nothing is handed
        // over. The index of the service's current item is kept when it still points at that item;
        // otherwise the item is found in the new playlist by identity, then by URI. For example,
        // an item that moved from index 4 to 6 makes index 6 current.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // An index of -1 or out of range leaves the new playlist's current index as it
                // was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's playback state before it is given to the
            // service.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    } // resetPlaylistPlayback

    /**
     * Syncs the title, elapsed time and buttons with the service, but only when the service holds
     * this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService == null ||
            !isServicePlayingPlaylist()) {
            return;
        }

        // Update the time text if appropriate
        if (audioService.hasTrack()) {
            // The title is re-read only while no title view is cached. playTrack and onStop clear
            // the cache to force it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            String text = "0:00";
            if (pos != -1) {
                text = TimeFormatter.format(pos);
            }
            setTimeText(text);
            if (audioService.isPlaying()) {
                // The pending post is removed before a new one, so at most one progressUpdater
                // chain runs through this view.
                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {

            // Reset the time display
            setTimeText("0:00");
        }

        // Set the play/pause buttons appropriately
        updatePlayPauseButtons(audioService.isPlaying());
    } // refreshPlaybackUi

    private void setTrackTitle(String title) {
        // The text is stored before the view is touched, so it is saved and restored even when no
        // title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle

    /**
     * Marks the track as current, then hands the playlist to the service and starts it at that
     * index. It returns after only changing the index when the adapter has no item there or no
     * service is bound. After starting, it binds if needed or syncs the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioAdapter != null) {
            item = audioAdapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent =
            new Intent(
                audioService.getPlayAction(),
                null, this,
                audioService.getClass());
        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the next UI sync pick up the new track's text.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            // The play intent itself is reused for binding when the service is not bound yet, and
            // serviceBinding stops onStart from binding again.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    } // playTrack

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    } // setTimeText

    /**
     * Play shows only when this playlist is not playing, and pause shows only when it is. For
     * example, with the service playing another playlist, isPlaying is false, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean mediaPlayerIsPlaying) {
        boolean isPlaying =
            (mediaPlayerIsPlaying && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Toggle the play/pause button image appropriately
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // Toggle the play/pause button image appropriately
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    /**
     * Receives the stream metadata for a track, clears the lookup state at once, and posts the
     * dialog switch to the handler. On the posted run, the progress dialog is removed, the info
     * strings are filled and the info popup is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        // Metadata is treated as missing when it is null or is the very
                        // StreamInfo.empty() instance; the comparison is by reference.
                        if (streamInfo != null &&
                            streamInfo != StreamInfo.empty()) {
                            String eol = System.getProperty("line.separator");
                            // A song title is appended under the track title after a blank line.
                            // For example, "Station" and "Tune" give "Station", an empty line,
                            // then "Tune", using the platform line separator.
                            trackInfoTitle =
                                (streamInfo.getSongTitle().length() > 0) ?
                                    item.title + eol + eol + streamInfo.getSongTitle() :
                                    item.title;
                            // The stream block lists online or offline status (non-zero status
                            // means online), the current and unique listener counts, the peak and
                            // maximum listeners, and the bitrate, one per line.
                            trackInfoShoutcast =
                                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog(2) triggers onPrepareDialog, which fills the popup from the
                        // fields just set.
                        showDialog(2);
                        hasNewBadHtml(item.uri);
                    } // Runnable.run
                }); // Runnable
        }
    } // showTrackInfo

    /**
     * Lower-cases the fixed label and adds a suffix, giving "radio_event".
     */
    private static String getEventName() {
        String label = "Radio";
        return label.toLowerCase() + "_event";
    } // getEventName

    /**
     * Builds share text as the title with the artist, album and year that are present in
     * parentheses, followed by the URI for remote items, and wraps the result in the listening_to
     * string. For example, title "A", no artist, album "B" and year "1999" give "A (B, 1999)".
     * With no title, the URI is used instead.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Append the item's address when it is meant to be shared
                if (item.isRemote()) {
                    if (title.length() > 0) { title += " "; }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    } // describeTrack

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    } // showToast

    /**
     * Uses a named preferences file for the shuffle and repeat modes, unlike saveListPosition,
     * which uses the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dalroren.radio.al.alam.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    } // getAppPreferences

    /**
     * True when the URL differs from lastBadHtml, and false for a null URL. For example,
     * lastBadHtml null and URL "x" give true, so a stream lookup starts.
     */
    private boolean hasNewBadHtml(String url) {
        boolean newBad = false;
        if (url != null) {
            newBad = !url.equals(lastBadHtml);
        }
        return newBad;
    }

    // True if the cached copy at the given path exists on disk
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    } // cachedFileExists

    /**
     * One listener serves both buttons, and its which argument tells OK from cancel. The separate
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(
        String text,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    } // showConfirmDialog

    /*
     * Inner classes
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't do anything if the service isn't playing our playlist
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state name is turned back into a PlaybackState. A missing or unknown name
                // would make valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Playing restarts the progress chain through refreshPlaybackUi and makes the time
                // text steady.
                case Playing:
                    // Enable the playback UI
                    refreshPlaybackUi();

                    // Update the display
                    updatePlayPauseButtons(true);

                    // Stop the idle blinker
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused swaps the buttons and starts the time text blinking.
                case Paused:
                    // Update the display
                    updatePlayPauseButtons(false);

                    // Start the idle blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped zeroes the seek bar and time, stops the blinking, and blanks the title
                // unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                    // Update the display
                    updatePlayPauseButtons(false);

                    // Stop the idle blinker
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the now-playing text early and resets progress to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the display
                    updatePlayPauseButtons(true);

                    // Stop the idle blinker and reset the seek bar
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                default:
                    break;
                }
                // The list redraws after every state change, so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                // Update our now playing track text
                setTrackTitle(nowPlaying);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line when a message is present.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces the local one and
     * the playback state is carried over, a missing saved playlist triggers expansion, and
     * expansion errors stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if the playlist is loaded
            if ("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service receives the new playlist only if it had
                // none or held the old local one.
                boolean needResetPlaylist = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needResetPlaylist = true;
                }
                // The old playlist's repeat mode and the preferred shuffle mode are carried over
                // to the playlist the manager produced.
                Playlist.RepeatMode repeatMode =
                    playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio264990_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    // Update the playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The swap is applied in order: playback state moves into the new playlist,
                    // the list redraws and may autoplay, and the result is saved back to the file.
                    resetPlaylistPlayback(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // Give the playlist to the audio service
                    if (needResetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the playback display
                    refreshPlaybackUi();
                    // After a reload, a service paused on this playlist gets its blinking time
                    // text back.
                    if (audioService != null && isServicePlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            } else if ("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the manager is asked to expand one.
                expandPlaylist();
                return;
            } else if ("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, except nothing is saved here, since the
                // expand request asked the manager to save after expanding. The refresh indicator
                // stops either way.
                boolean needResetPlaylist = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needResetPlaylist = true;
                }
                Playlist.RepeatMode repeatMode =
                    playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio264990_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    // Update the playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    resetPlaylistPlayback(playlist);
                    refreshPlaylistView();

                    // Give the playlist to the audio service
                    if (needResetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            } else if ("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264990.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING changes the
                // screen, by hiding the refresh indicator.
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        } // PlaylistManagerReceiver.onReceive
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, on a background thread. Its activity field must be set before execute,
     * and onPostExecute redraws the list only if a record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio264990 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // File checks count a file as present only when NetworkState.isDownloadAllowed()
                // is true, and queued items are requeued only when NetworkState.isWifi() is true.
                boolean isNetworkAvailable = NetworkState.isDownloadAllowed();
                boolean allowDownloads = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the comparison item is empty, so
                    // no item counts as current.
                    AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem =
                            item.isSameAs(currentItem);
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            // An item marked cached whose file is not found is unmarked. An item
                            // in DOWNLOADED state that is not yet marked is marked if its file
                            // exists, and otherwise reset to NONE.
                            if (cachedItem.cached) {
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cachedItem.state;
                            // QUEUED items are queued again only when allowed, and only when they
                            // are downloadable non-stream items.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!serviceHasPlaylist || !isCurrentItem)) {
                                // Reset an item the service is no longer playing
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused.
                        if (serviceHasPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file-existence checks run. Items whose
                    // records are already correct are skipped without setting changed.
                    int cnt = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            if (cachedItem.cached) {
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.markCached(uri, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        } // doInBackground

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for a finished, uncancelled run that changed something and a screen
            // that still has its list.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute

        @Override
        protected final void onCancelled() {
        }
    } // CacheSyncTask

    /**
     * Listens for the ringtone service's success and error broadcasts. Neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // See if the ringtone was set or if we had an error
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        } // onReceive
    } // SetRingtoneReceiver
} // Radio264990
