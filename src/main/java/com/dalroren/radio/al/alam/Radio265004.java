/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService rather than playing audio itself. onCreate either
 * builds the playlist from resource arrays or asks Radio265004_PlaylistManager to load or expand
 * it. The manager answers with a local broadcast that swaps in its shared playlist and calls
 * refreshList. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service-driven UI updates arrive
 * only between those two calls. A pending auto-play request lives in autoPlayTrack and
 * autoPlayPending, and is consumed by whichever of onServiceConnected or refreshList first has
 * both a playlist and a service; long-clicked tracks lead to track info dialogs, a permission
 * chain for setting system sounds, sharing and cache actions.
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
 * The three listener interfaces let the same object receive toolbar button clicks (onClick), row
 * taps from AudioListAdapter (onItemClick) and the adapter's long-click menu requests
 * (onCreateItemContextMenu); refreshList passes this activity to the adapter for all three roles.
 */
public class Radio265004 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady only when a real primary color (not -1) arrives, and painted
     * onto the music_controls layout behind the playback buttons.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put in the track title view by setTrackTitle. It is saved and
     * restored across configuration changes, and compared against the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Obtained from the binder in onServiceConnected and null until then; onStop unbinds but keeps
     * this reference, and only onDestroy clears it, so methods reached between onStop and onStart
     * may still call the service.
     */
    private AudioService audioService;
    /**
     * Each of these receivers is created and registered in onStart and unregistered and set to
     * null in onStop, so a null field means the receiver is not currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection: set true in cacheServiceConnection.onServiceConnected
     * and false on disconnect.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache menu actions fall back to starting AudioCacheService with an
     * explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it cannot
     * outlive the visible activity's state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog writes the track info
     * fields into its child views each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, onPrepareDialog scrolls back to it, and every new
     * lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed the track info dialog; a null or empty value hides that
     * section's heading, divider line and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value survives rotation through the saved
     * Bundle, which makes onCreate treat the restart as "getting track info"; completion, cancel,
     * asset errors and onDestroy set it back to null.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value passed to the stream lookup's onError for codes -1 and -3; hasNewHtml compares a
     * stream's uri against it to decide whether to start a new lookup. Marked volatile so a write
     * made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Legacy showDialog ids: DIALOG_TRACK_INFO is the result dialog built from trackInfoView,
     * DIALOG_GET_TRACK_INFO the indeterminate progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It may be replaced by the service's copy in onServiceConnected
     * when the tracks match, or by the manager's shared playlist on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, so other code must not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Passed to StationNames.getName to build the share text fallback when nothing specific can be
     * shared.
     */
    int appIconId = -1;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding; such
     * playlists come from the playlist manager, are saved in onStop and are re-checked in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh start that did not come from the notification; it asks for track
     * 0 to be played once a playlist and the service are both available, and only when the service
     * is stopped or paused on another playlist.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, i.e. while the
     * activity is being torn down for a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Ringtone request carried across the permission dialogs and the system settings screen: the
     * type is the menu code 1 (ringtone), 2 (notification) or 3 (alarm), the track is a playlist
     * position, and -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader downloadDialogTask;
    /**
     * View references looked up lazily by the helper methods; onStop nulls seekBar and
     * trackTitleView so they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The Refresh action item, kept only when onCreateOptionsMenu finds refreshPending set; while
     * it is null, showRefreshProgress records progressPending instead of expanding it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Single Toast reused by showToast, so quick repeated mode changes replace the visible text
     * rather than queueing several toasts.
     */
    private Toast toast = null;
    /**
     * ARGB defaults with alpha 0xDF over white, used until applyToolbarTheme replaces them with
     * theme colors.
     */
    private int textColor = 0xDFFFFFFF; // theme-based text/icon color
    private int iconColor = 0xDFFFFFFF;
    /**
     * Refresh progress that was requested before the Refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across configuration changes.
     */
    private boolean progressPending;

    /**
     * Keeps the Refresh item in the options menu; set whenever the playlist is expandable, and
     * saved across configuration changes.
     */
    private boolean refreshPending;
    /**
     * audioBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested blocks a second bindService in onStart while the first connection is still
     * pending; onStop resets both only when the service was actually bound.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries in the track context
     * menu and their handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true; // causes the Share option in the track context menu to appear
    private boolean shareMenuEnabled = true; // causes the Share toolbar button to appear
    /**
     * True while the track info result dialog is showing; its OK button and cancel clear it. It is
     * saved across rotation so onPrepareDialog refills the recreated view, and so onCreate passes
     * a zero max age instead of the one-day cache age.
     */
    boolean showingTrackInfo;

    /**
     * Next visibility for the blinking time view; the blink runnable applies it and then flips it.
     */
    private boolean progressVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on that thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means no request. It is consumed once, by onServiceConnected or refreshList, whichever runs
     * with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands back a ServiceBinder whose serviceReference yields the
            // AudioService instance; the cast assumes that binder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // Show the current playback status
            updatePlaybackUi();
            // A paused service on this playlist makes the time display blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && (isPlayingThisPlaylist()) && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();

                // If the player has no playlist, give it this one; if the player's playlist has the same tracks, use the player's copy
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(nowPlaying)) {
                    playlist = nowPlaying;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(nowPlaying);
                    }
                }

                // If playback has been deferred to this point, do whatever it was we were waiting for
                // (as in refreshList, only if the player is stopped, or paused on another playlist)
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // starts; if the service is playing anything, or is paused on this same playlist,
                // nothing starts. Either way the request is cleared, so it fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265004_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared together with the cache connection.
            downloadDialogTask = null;
        }
    };

    // The time indicator, which is also a blinking icon
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each BlinkTimer tick applies progressVisible to the time view and then inverts it,
            // so successive ticks alternate visible and invisible; nothing happens until the time
            // view has been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service's playback position once a second while it plays. A position of -1 shows
     * "0:00"; once the service reports it is not playing, the runnable stops rescheduling itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself on the seek bar when one exists and
                        // otherwise on the time view, which is why onStop removes callbacks from
                        // both views.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receiver for the SetRingtoneService broadcasts. It takes no action.
     */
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
     * Broadcast receiver that handles whatever's happening in the AudioService, and does anything
     * that is required to keep the UI up to date.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Translates AudioService broadcasts into UI changes; registered only between onStart and
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored, as are all
            // broadcasts while either the service or the playlist is null.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state of the playback just changed
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the exact name of a PlaybackState constant: Enum.valueOf
                // throws for a null or unknown name.
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing: show the new track's text, switch to the Pause button, stop any
                    // blinking and reset the position display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the title is blanked unless it already reads no_track, so the "no
                    // track" message stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlaybackUi refreshes the title if needed and restarts the
                    // once-a-second position polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: show Play and blink the frozen time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so per-row playing or paused indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as position 0; the time text is
                    // updated whether or not a seek bar exists.
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped, unless the title currently reads no_track, which keeps a
                // stale title from reappearing after a stop.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message is
                // ignored.
                String error = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager, used to route implicit broadcast messages
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Use the correct title
        setToolbarTitle(R.string.Radio265004_activity_title);

        // The controls stub is replaced by the radio_controls layout; the resource has to be set
        // before inflate(), and NO_ID keeps whatever id the inflated layout's root already
        // declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls); // Must set the layout resource before inflating
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already found, and are wired only when the inflated
        // layout contains them.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size is allowed because adapter changes do not change the RecyclerView's own
        // dimensions.
        recyclerView.setHasFixedSize(true); // all list items are the same dimensions; allows optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean gettingTrackInfo;
        // The keys read here are the ones written in onSaveInstanceState; a restored track info
        // dialog counts as "getting track info" for the cache decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingTrack means a lookup was running when the configuration changed.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true; // this catches layout changes while Getting Track Info
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Auto-play only on a fresh start that didn't come from the notification
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is ignored after a configuration change, so rotating the screen
            // never replays the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launching from the playback notification never auto-plays, since playback is already
        // under way.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Make sure the list is up to date. If the playlist is already being updated in the background, look for the proper
        // broadcast.
        if (!Radio265004_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265004_track_types, R.array.Radio265004_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A cached playlist may be used unless track info is being shown
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
                loadPlaylist(maxAge);

            } else {
                // Non-expandable, just create a basic Playlist object
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265004/radio_playlist_1041433_437239_265004";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio265004_track_files,
                        R.array.Radio265004_track_titles,
                        R.array.Radio265004_track_descriptions,
                        R.array.Radio265004_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // If the playlist was being loaded when the phone rotated, it might need an automatic refresh.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265004_track_types, R.array.Radio265004_track_files);
                refreshPending = playlistExpandable;
            }

            // If it is being expanded, show the refresh progress indicator
            if (Radio265004_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Turn on the Volume Control buttons for this Activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up to detect orientation changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take text and icon colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Inflates the options menu and shows or removes the Share and Refresh items.
     *
     * @param menu The Menu object to be inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the Share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the progress indicator on the Refresh button if one is pending
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }

        } else {
            // Removing the item also drops the reference, so later showRefreshProgress calls only
            // set progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Called when the item in an options menu is selected.
     *
     * @param item The selected item.
     *
     * @return true if the selection was handled here or by the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {

            // Repeat modes
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the selection falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Shuffle modes; default processing still follows
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent as a start command with the service's stop action rather than a
                // direct call, so it follows the same path as the notification controls.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // There is no 'current track' for streams
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265004");
                break;

            case R.id.share:
                String shareString = "";
                // Share text prefers what the service is playing: listening_to wraps the
                // now-playing text (skipped when it is empty or no_track), then a remote item's
                // uri is appended after a space. Example: text "News" on a remote item with uri
                // "U" gives the formatted "News" message followed by " U".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " "; // adds a space
                        }
                        shareString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeNowPlaying(playlist.getCurrentItem());
                }

                // Fall back to the station name if there's no specific content to share
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, StationNames.getName(this, appIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                break;

            // Finally, do any default processing
            default:
                handled = false;
                break;
        }

        // If the action has been handled here, return true
        if (handled) {
            return true;
        }

        // Otherwise, do the default action.
        boolean result = super.onOptionsItemSelected(item);
        if (result) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Starts playing the clicked track.
     *
     * @param position The position of the clicked track
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265004");
    }

    /**
     * This menu is displayed when an item is long-clicked.
     *
     * @param menu The context menu to fill
     * @param pos  The position of the long-clicked track
     *
     * @see #onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Nothing is added for an invalid position or a missing playlist.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Every entry uses the track position as its item id and a group number as its action
            // code; onContextItemSelected decodes both. Group 6 is track info.
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone (group 1) also needs a telephony-capable device; notification (2), alarm (3)
        // and share (4) depend only on their flags.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param item The selected item
     *
     * @return Returns true if the selection was handled, otherwise the result of the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, so -1 marks an item that this activity did not
        // create.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int category = item.getGroupId();

        switch (category) {
            // Track info: storing the item and showing the progress dialog is enough, because
            // onPrepareDialog for DIALOG_GET_TRACK_INFO starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem musicItem = playlist.getItem(pos);
                    if (musicItem != null) {
                        musicItem.type.isLiveStream();
                        pendingTrack = musicItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound needs two grants in sequence: WRITE_SETTINGS first (checked here),
            // then storage access inside setRingtoneWithPermission. Without the first, the system
            // settings screen is requested and onActivityResult resumes the chain.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;

            // Share: the item's description is sent as plain text to any app that accepts
            // ACTION_SEND; a missing item or playlist shows an error toast instead.
            case 4:
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String shareString = describeNowPlaying(audioItem);

                            // Fall back to the station name if there's no specific content to share
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, StationNames.getName(this, appIconId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;

            // Download then play: a PLAY intent for this track is wrapped in a PendingIntent and
            // given to the cache service, which can fire it once the file is downloaded. Live
            // streams and non-downloadable items are skipped.
            case 11:
                // Download the track and play it once it's downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the playback PendingIntent and the
                        // playlist-load PendingIntent from being matched as the same pending
                        // intent by the system.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265004_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that runs the playlist
                        // manager's load of this activity's saved playlist file.
                        Intent loadIntent = Radio265004_PlaylistManager.createLoadIntent(this, "Radio265004_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be made, the error is shown and the selection
                        // still counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download is
                        // requested by starting AudioCacheService with the URI, the autoplay flag
                        // and the PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265004");
                    }
                }
                break;

            // Download only: queued directly when bound, or started through a DOWNLOAD intent with
            // autoplay false.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection is swallowed.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both codes simply play the track.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265004");
                break;

            // Pause and stop apply only when the service plays this playlist and the long-clicked
            // row is its current track, so a menu opened on another row cannot interrupt playback.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the stored progress of a track to 0; when it is the playing track, playback
            // is stopped first. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached copy, directly or through a DELETE intent.
            case 19:
                // Delete the cached copy of the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returning true keeps AndromoActivity.onContextItemSelected from also handling the
        // selection.
        return true; // selection was handled here, this stops AndromoActivity.onContextItemSelected from running
    }

    /**
     * Save state information with a collection.
     *
     * @param outState The Bundle to store the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup stores its track; onCreate treats a present "GettingTrackInfo"
        // entry as a lookup that must be restarted.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming pause as part of a configuration change; onPause clears it again.
        retainingInstance = true;
        Object custom = super.onRetainCustomNonConfigurationInstance();
        return custom;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are written to preferences on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written out whenever the activity leaves the screen, unless the
        // manager is already saving.
        if (playlistExpandable && !Radio265004_PlaylistManager.isSaving(this)) {
            savePlaylist(); // save tracks whenever being backgrounded
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only an established binding is undone. If a bind was requested but has not connected
        // yet, both flags stay set and onStart does not request another.
        if (audioBound) {
            unbindService(serviceConnection);
            audioBound = false;
            bindRequested = false;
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
        stopBlinking();
        // The position runnable may be queued on either view, so both are cleared.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Dropping these references makes the next title and seek bar updates look the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressPending.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not act on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Detect changes to the playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265004_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) { // playlist is already saved; just load from disk
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current setting for the player type from SharedPreferences
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 3 are carried on the bind intent.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers go through the LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them; each filter also requires CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's answers: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing until
        // onServiceConnected; on later starts the kept service reference lets the UI update
        // immediately.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // --------------------------------------------------------------------------------------------
    // External device request handling
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            // 50 is the request code used by requestWriteSettingsPermission. If WRITE_SETTINGS is
            // now allowed and a request is pending, the chain continues with the storage
            // permission step; otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone menu code passed to requestPermissions (1, 2 or 3),
        // mapped here to the RingtoneManager type. A denial does nothing further, and the pending
        // request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    // --------------------------------------------------------------------------------------------
    // Toolbar theming
    // --------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means no primary color was found, and the controls background is left unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    /**
     * Colors the playback controls. A color of -1 takes the color from the toolbar theme.
     */
    private void applyToolbarTheme(int textColor) {
        // -1 reads the text color from the toolbar theme, leaving the current value when the theme
        // attribute resolves to 0; any other value is used as given.
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.textColor = textColor;
        }

        // The icon color starts as the text color and becomes the theme's accent color when a
        // toolbar theme exists.
        this.iconColor = this.textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
        }

        // SRC_IN tinting keeps each icon's shape and alpha but replaces its color with the text
        // color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Clicks and contextual menus
    // --------------------------------------------------------------------------------------------

    /**
     * Listens for button presses.
     *
     * @param view The view that received the click.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts the playlist's current
            // index, or index 0 without a playlist; nothing happens before the service is
            // connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265004");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // While the service plays this playlist, Previous and Next are sent to the service;
            // otherwise they only move the activity playlist's current index and redraw the list,
            // without starting playback.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
            // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Click-related utilities
    // --------------------------------------------------------------------------------------------

    /**
     * Verifies permission to write external storage before trying to alter the ringtone, notification, or alarm settings.
     *
     * @param ringtoneType 1 for ringtone, 2 for notification, 3 for alarm; also the permission request code
     * @param position     The position of the track
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int position) {
        // The request is recorded first, because the permission dialog and
        // onRequestPermissionsResult need the type and track after this method returns.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If permission hasn't been granted yet.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Can we show a UI explanation of why permission is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio265004.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

        } else {
            // The permission has been granted
            switch (ringtoneType) {
                case 1:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default: // ignore anything else
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks SetRingtoneService to set the track at the given position as a ringtone, notification or alarm sound.
     *
     * @param position     The position of the track
     * @param ringtoneType The RingtoneManager type
     */
    private void setItemAsRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone for TYPE_RINGTONE; the first failure shows its toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file that could become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type are passed to
                    // SetRingtoneService, which does the work; its results come back to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name of a RingtoneManager type.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        // Accepts only RingtoneManager constants, not the 1 to 3 menu codes: the menu's alarm code
        // 3 matches none of the cases and throws, while TYPE_ALARM (4) returns the alarm sound
        // name.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Checks whether permission has been granted to write the system settings, because Android 6 requires it.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the setting at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if the device has a phone, or if that can't be determined.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as "has a phone", so only a reported
        // PHONE_TYPE_NONE hides or rejects the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From Android 6.0 onwards, an activity must explicitly be granted this permission, and launch the activity that controls it.
     *
     * @param ringtoneType 1 for ringtone, 2 for notification, 3 for alarm
     * @param position     The position of the track
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        // The request is kept in the fields while the user visits the system settings screen;
        // onActivityResult with code 50 picks it up.
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // itself.
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    /**
     * Displays a confirmation dialog, regardless of type.
     *
     * @param prompt         The message
     * @param changeListener Listener for both the OK and Cancel buttons
     * @param cancelListener Listener for cancelling the dialog
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener changeListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // tapping outside goes to the cancel listener.
        AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, changeListener)
                .setNegativeButton(android.R.string.cancel, changeListener)
                .setOnCancelListener(cancelListener);

        alert = builder.create();
        alert.show();
    }

    // --------------------------------------------------------------------------------------------
    // Dialogs
    // --------------------------------------------------------------------------------------------

    /**
     * Before the dialog displays, this updates the content, or starts loading the track info.
     *
     * @param id     The ID of the dialog
     * @param dialog The Dialog object itself
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog displays a dialog, including the automatic re-show after a
        // configuration change.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Shows the dialog with the details.
            case DIALOG_TRACK_INFO:
                // The view is filled only while the flag is set and the dialog view exists.
                // Showing a lookup's result or the restored state sets the flag.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // A missing or empty title shows track_has_no_title instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // For each optional field, the heading, divider and text are shown or hidden
                // together; this repeats for artist, album, year, status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the ScrollView has laid
                        // out its new text; it happens only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts loading the info of the pending track.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrack; // what we're getting info for
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable, after showDialog has finished with it.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                String url = item.uri;

                // Stream status page
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml gets no new lookup and shows an empty
                    // status at once; otherwise a StreamInfoTask fetches the stream status.
                    if (hasNewHtml(url)) {
                        pendingTrack = item;
                        StreamInfoTask.TrackListener streamCallback = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 mean the server has no info for it.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }
                        };
                        // The task is recorded before it starts so the progress dialog's cancel
                        // can stop it.
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(url);

                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                // Files use TrackInfoListener: the result is applied in a runnable posted to the
                // handler, which closes the progress dialog, fills the fields (null info gives
                // empty artist, album and year), resets the scroll and shows the result dialog.
                pendingTrack = item;
                TrackInfoListener fileCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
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
                };

                // File asset
                if (item.isAsset()) {
                    // Assets are read through an AssetFileDescriptor opened here and passed to the
                    // task.
                    AssetInfoTask downloadTask = new AssetInfoTask(fileCallback);
                    trackInfoTask = downloadTask;
                    try {
                        String assetName = url;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3", the path is "music/a.mp3". A null
                        // or empty folder, or a playlist still loading, uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                        downloadTask.execute(fileDescriptor);

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }

                    break;
                }

                // Remote file
                RemoteInfoTask downloadTask = new RemoteInfoTask(fileCallback);
                trackInfoTask = downloadTask;
                downloadTask.execute(url);
                break;

            default:
                break;
        }
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the info is loading.
     *
     * @param id The id of the Dialog to create.
     *
     * @return Dialog The Dialog that will be shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The legacy dialog API calls this once per id and reuses the dialog until removeDialog,
        // which is why the lookup paths remove DIALOG_GET_TRACK_INFO so the next request recreates
        // it.
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, clears the pending track and
                // removes the dialog; when no task is running the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Options and shared preferences
    // --------------------------------------------------------------------------------------------

    /**
     * A convenience method to return the SharedPreferences for this activity.
     *
     * @return SharedPreferences The Preferences for this activity.
     */
    private SharedPreferences getPrefs() {
        // Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values; list position
        // and player state go to the activity's own getPreferences file instead.
        SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the current playlist mode.
     *
     * @return SHUFFLE or SEQUENTIAL, depending on the current mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }
        return mode;
    }

    /**
     * Sets the Shuffle mode on the playlist and on the audio service's playlist, and stores it.
     *
     * @param shuffleMode     The new shuffle mode SHUFFLE or SEQUENTIAL
     * @param toastMessage    An optional message to display. Use null to disable.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The mode is set on both the activity's and the service's playlist, which may be the same
        // object after onServiceConnected adopts the service copy.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist nowPlaying = null;
        if (audioService != null) {
            nowPlaying = audioService.getPlaylist();
        }
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later
                // getPlaylistMode call.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saves the repeat mode to preferences and actually changes it in the AudioService.
     *
     * @param newRepeatMode the new repeat mode
     * @param message       An optional message to be toasted
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // The service's repeat mode is changed through its setter, and the activity playlist's
        // field is updated as well.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a toast with the given message. The Toast object is reused.
     *
     * @param message The message to be toasted.
     */
    private void showToast(String message) {
        // Empty messages are ignored; the toast is created once with empty text and then reused.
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

    // --------------------------------------------------------------------------------------------
    // Playback controls and updating UI
    // --------------------------------------------------------------------------------------------

    /**
     * Plays the track with the given index through the audio service, binding to it if not yet bound.
     *
     * @param index The index of the track within the playlist
     */
    private void playTrack(int index) {
        // The current index is set before any check, so even when the adapter has no item or the
        // service is not connected, the list's current track has moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service receives this playlist before the PLAY command so TRACK_INDEX refers to
        // these tracks.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Start the service, and provide it the index of the track to play
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
        startService(intent);

        // Make the track title get refreshed
        trackTitleView = null;

        // When not yet bound, the same PLAY intent is used to bind; onServiceConnected then
        // refreshes the UI.
        if (!audioBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Sets the toolbar track title and stores the text for next time.
     *
     * @param text The title of the track
     */
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text is saved and shown
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows the given text as the current playback time.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Resets the seek bar and the time display.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts blinking the time display.
     */
    private void startBlinking() {
        if (blinkAnimator != null) {
            blinkAnimator.start();
        }
    }

    /**
     * Stops blinking the time display and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up; after stopping the timer the view
        // is left visible.
        if (blinkAnimator != null && timeCurrentView != null) {
            blinkAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The maximum age of a saved playlist that may be used, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it has no usable
        // saved copy no older than maxAge milliseconds.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.LOAD", null, this, Radio265004_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265004_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves this track collection to a playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.SAVE", null, this, Radio265004_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265004_playlist.json");
        // The playlist reaches the manager through its static shared slot, which must be filled
        // before the SAVE command starts.
        Radio265004_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces this activity to begin expanding a new playlist, discarding the old one if it exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265004_PlaylistManager.class);
        // An expander with only the path, source, modes and id is placed in the shared slot; the
        // manager fills it from the four resource arrays, saves it afterwards and broadcasts
        // PLAYLIST_EXPANDED. The spinner shows until then or until ERROR_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265004/radio_playlist_1041433_437239_265004";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio265004_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265004_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265004_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265004_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265004_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265004_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the playlist in the list, restores the list position and starts any pending auto-play.
     */
    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps in the current playlist.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265004));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list index may have to be restored if the screen orientation changed
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Start any pending auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) { // request to play the first file
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is taken from the service
        // only when the title view has not been cached yet, i.e. first use, after playTrack or
        // after onStop.
        if (audioService != null && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionString = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(positionString);
                // Any earlier queued copy of the progress runnable is removed first, so only one
                // poll loop runs at a time.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the visibility of the Play and Pause buttons to match the service state.
     *
     * @param playing true if the service is playing music
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this playlist; playing another playlist still
        // shows Play here.
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the list position and the playback state.
     */
    private void savePlaybackState() {
        // NO_POSITION is saved as 0. The playback state and the current index are stored with the
        // list position, and the index is -1 when no track is current.
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION happens when no row is fully visible or the list is empty.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);

                if (playlist != null) {
                    // The current index is -1 when no track is current.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Determines if the audio service's playlist has the same tracks as this activity's playlist.
     *
     * @return true if the audio service is playing this audio list.
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing; otherwise the playlists' own
        // isSamePlaylist decides.
        if (audioService != null && playlist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            return playlist.isSamePlaylist(nowPlaying);
        }
        return false;
    }

    /**
     * Hands the given playlist to the audio service. If the service's playlist has the same tracks, the
     * playing track's index and the playback state are carried over; otherwise the service keeps its playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply takes the new one. Otherwise the new copy must hold
        // the same tracks as the service's copy, or nothing changes. Example: the service plays
        // the item at index 4 of its old copy; the new copy holds it at index 7 (found by item,
        // then by uri), so index 7 becomes current. If it is not found (-1), the index is left
        // alone. The service's playback state is copied over as well.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPlayingItem = currentPlaylist.getCurrentIndex();
                    if (currentPlayingItem == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPlayingItem), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentPlayingItem = newPlaylist.indexOf(playingItem);
                            if (currentPlayingItem == -1) {
                                currentPlayingItem = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentPlayingItem = -1;
                        }
                    }

                    // If the new playlist's track index is invalid, don't change the index.
                    if (newPlaylist.isValidIndex(currentPlayingItem)) {
                        newPlaylist.setCurrentIndex(currentPlayingItem);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the name of the analytics event for this activity type.
     */
    private static String getEventName() {
        // Always returns "radio_event".
        String eventName = "Radio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Creates a description of the track, for sharing activities
     *
     * @param item the track to describe
     */
    private String describeNowPlaying(AudioItem item) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; a remote item
        // appends a space and its uri; a missing title uses the uri alone. The result is always
        // wrapped in the listening_to string.
        String shareString = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareString = title;
                if (item.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " "; // adds a space
                    }
                    shareString += item.uri;
                }

            } else { // the title is missing
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareString);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is reported as the analytics title.
        return getString(R.string.Radio265004_activity_title);
    }

    /**
     * The type of events being tracked by this activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return The list of parent classes in array form.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true if the URL is not the one last stored as bad.
     */
    private boolean hasNewHtml(String lastHtml) {
        // False for a null uri or one equal to lastBadHtml; every other uri counts as new.
        if (lastHtml != null && !lastHtml.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Fills in the track info from the stream status and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task and pending track are cleared at once; dialog work is posted to the handler so
        // it runs on the activity's thread even when called from a task callback.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String playerStatus;
                    String endl = System.getProperty("line.separator");

                    removeDialog(Radio265004.DIALOG_GET_TRACK_INFO);
                    // Null info or the StreamInfo.empty() object gives only the item title and an
                    // empty status section. Otherwise a non-empty song title is added below the
                    // item title after a blank line (title "Station", song "Song" gives "Station",
                    // an empty line, then "Song"), and the status lists online state (status !=
                    // 0), listeners, peak, maximum and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + endl + endl + streamInfo.getSongTitle() : item.title);
                        playerStatus =   getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                         getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + endl +
                                         getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + endl +
                                         getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + endl +
                                         getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        playerStatus = "";
                    }
                    // The stream status fills the trackInfoShoutcast section, while artist, album
                    // and year stay empty for streams.
                    trackInfoShoutcast = playerStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio265004.DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    // Cache handling
    // --------------------------------------------------------------------------------------------

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        // Needs the bound cache service to map a cached file name to a path; a null or empty name
        // counts as absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's playback state, off the main thread. The activity field must be set before
     * execute, because doInBackground reads it without a null check; onPostExecute redraws the
     * list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio265004 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count as present only when Wi-Fi is reported; the mobile flag
                // decides whether queued downloads are re-submitted.
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so no row matches it.
                    AudioItem nowPlaying = (playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count; pos++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = (item.isSameAs(nowPlaying));
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A track marked cached stays so only if Wi-Fi is up and its file
                            // exists. A DOWNLOADED one becomes cached under the same test, and
                            // NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(wifi && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queued items are re-queued when downloads are allowed; a row still
                            // marked PLAYING or STREAMING that is not the service's current item
                            // is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            if (mobile && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                       state == CacheItem.CacheState.STREAMING) &&
                                       (!playlistsMatch || !isCurrentItem)) {
                                // It's not the item being played by the service
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Show the state of the track the service is playing
                        if (playlistsMatch && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        (activity.audioService.isStreaming() ?
                                         CacheItem.CacheState.STREAMING :
                                         CacheItem.CacheState.PLAYING));
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }

                } else { // audioService is not running, so only check if the cache files exist
                    // Without a service only the file checks run. Items whose cached file is still
                    // present, and items in any other state, are skipped without counting a
                    // change.
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count; pos++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean available = (wifi && activity.isCacheFilePresent(cacheItem.fileName));
                                if (!available) {
                                    activity.audioCacheService.markCached(uri, false);
                                } else {
                                    continue;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = (wifi && activity.isCacheFilePresent(cacheItem.fileName));
                                if (available) {
                                    activity.audioCacheService.markCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The flag is boxed because this raw AsyncTask returns Object.
            return (Boolean) changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled runs and runs without changes leave the list alone.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // -------------------------------------------------------------------------------------------
    // Refresh progress indication and playlist loaded status
    // -------------------------------------------------------------------------------------------

    /**
     * This broadcast receiver listens for {@link Radio265004_PlaylistManager} responses.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results; registered only between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean alreadyPlaying = false;

            // The playlist has been loaded from storage.
            if ("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service counts as already on this
                // playlist when it has none or has the same tracks.
                alreadyPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSamePlaylist(playlist)));

                // The user's repeat and shuffle modes are carried over onto the loaded playlist,
                // with repeat falling back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio265004_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's copy is synced first, then the list shows the new playlist and
                    // the playlist is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist makes the time display blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Saved but not expanded; expand it.
            else if ("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from resources.
                expandPlaylist();
            }

            // The playlist was freshly expanded.
            else if ("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED without saving, since the expansion request
                // already asked the manager to save; the spinner is hidden in every case.
                alreadyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sharedPlaylist = Radio265004_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the contained playlist, whether or not it's the one that's playing
                    refreshList();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }

            // The loading, saving or expanding task encountered an error.
            else if ("com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a present one must be a PlaylistStatus constant
                // name or valueOf throws. Only an expansion error hides the spinner.
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Without the Refresh item the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu; with it, expanding the action view shows the progress indicator.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the Refresh item's action view when it exists; the pending request is cleared
     * either way.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
