/*
 * Drives the screen for one radio playlist: it lists tracks in a RecyclerView, binds to
 * AudioService in onStart and unbinds in onStop, and follows playback through local broadcasts.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio264554_PlaylistManager, whose broadcasts hand the result back through
 * PlaylistManagerReceiver. Autoplay flags set in onCreate are used up by whichever of
 * onServiceConnected or refreshPlaylistView first has both the playlist and the service. Track
 * metadata runs from progress dialog 3 through a background task to info dialog 2. Setting a sound
 * passes from the WRITE_SETTINGS screen through the storage permission to SetRingtoneService.
 */
package com.dalroren.radio.al.alam;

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
 * Acts as the click listener for its own transport buttons, and as the item-click and context-menu
 * listener that refreshPlaylistView hands to AudioListAdapter, so list taps end in playTrack and
 * context-menu requests in onCreateItemContextMenu.
 */
public class Radio264554 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One ParentChecker shared by every instance; isParentReachable asks it with this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Station id given to StationNames.getName when share text falls back to the station name;
     * this class never assigns it after its initializer.
     */
    int sourceId = -1;
    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm sound) and track index carried
     * across the WRITE_SETTINGS screen, the rationale dialog and the system permission callback;
     * -1 in either means nothing is pending, and each outcome path puts both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyColorTheme, called at the end of onCreate and again from
     * onToolbarSwatchReady, can replace them.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when a bind is
     * requested, so onStart does not bind a second time while the connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Whether the track list comes from the playlist manager (load, expand, save) rather than
     * being built once from resources; decided in onCreate and saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean showShareAction = true;
    /**
     * Keeps the Refresh action in the options menu; set together with playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh launch not started from the notification; it asks for track 0 to start
     * once the service and the playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; it outranks autoPlayPending
     * and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Created with the activity, so its posts run on the UI thread; used to switch the track info
     * dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Remembers a request to show the refresh spinner made before onCreateOptionsMenu has supplied
     * refreshMenuItem; onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and shown again in onCreate.
     */
    private String statusText;

    // Blinking current time display
    private boolean blinkOn = false;
    /**
     * Each tick shows the time view if blinkOn is set and hides it otherwise, then flips blinkOn;
     * starting from false the view goes hidden, shown, hidden, and so on. stopBlinking forces the
     * view visible but leaves blinkOn as it is, so the next blink may start on either phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without a time view the tick does nothing and blinkOn is not flipped.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Fields shown by dialog 2, filled by setTrackInfo and saved and restored under the TrackInfo
     * keys so the dialog can be redrawn after recreation; a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose metadata dialog 3 is fetching; saved under "GettingTrackInfo", and a restored
     * value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching metadata; cancelled from dialog 3's cancel listener and in
     * onDestroy, and cleared when showTrackInfo runs or an asset fails to open.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's URI by isNewHtml before a station query starts; saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; onStop unbinds but keeps the
     * reference, so onStart's updatePlaybackUi can use it before the next connection arrives.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader trackLoader;
    private LocalBroadcastManager broadcastManager;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Refresh action found in onCreateOptionsMenu, or null when the menu lacks it;
     * showRefreshProgress expands its action view as the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask refreshTask;

    /**
     * Reconciles the bound service with this screen: refreshes the playback views, restarts the
     * pause blink, shares one playlist object between activity and service, then uses up any
     * pending autoplay request.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    audioService = (AudioService)binder.serviceReference.get();
                    serviceBound = true;

                    // Reconnect the state of any service or player.
                    updatePlaybackUi();

                    // onStop stopped the blink, so a reconnection to a service paused on this
                    // playlist starts it again.
                    if (audioService != null
                            && isPlaylistPlaying()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            // Animate the current time indicator.
                            startBlinking();
                        }
                    }

                    // Playlist hand-off: when the service already holds a non-empty copy of this
                    // same playlist, the activity adopts the service's object, keeping the
                    // service's position and state; when the service holds nothing or an empty
                    // list, the activity's playlist is given to it. A different non-empty playlist
                    // in the service is left alone.
                    if (playlist != null && audioService != null) {
                        Playlist serializedList = audioService.getPlaylist();
                        if (serializedList != null && serializedList.size() != 0) {
                            boolean sameList = playlist.isSamePlaylist(serializedList);
                            if (sameList) {
                                playlist = serializedList;
                                // Each hand-off to the service in this class sets playerType to 3
                                // and turns the service's own autoplay off; the flags below decide
                                // whether playback starts.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Points the adapter at the adopted object, so the rows and
                                // this.playlist refer to the same list.
                                AudioListAdapter adapter = (AudioListAdapter)
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serializedList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }

                        // An explicit track index from the launch intent takes precedence over the
                        // generic autoplay of track 0. Both flags are cleared, so
                        // refreshPlaylistView won't start playback a second time. As there,
                        // autoplay starts only when the service is stopped, or is paused on a
                        // different playlist.
                        boolean mayAutoPlay = audioService.isStopped()
                                || (audioService.isPaused()
                                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                        // Example: launched with AutoPlayTrack 4 while the service is paused on
                        // another playlist, track 4 plays; if it is paused on this same playlist,
                        // the paused track is kept and 4 is discarded; while the service is
                        // playing, nothing starts either.
                        if (autoPlayTrackIndex >= 0) {
                            if (mayAutoPlay) {
                                playTrack(autoPlayTrackIndex);
                            }
                            autoPlayTrackIndex = -1;
                            autoPlayPending = false;
                            return;
                        }
                        if (autoPlayPending) {
                            if (mayAutoPlay) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps pointing at the old service
                    // until onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * Cache service callback: on connection it picks the cache data file and asks for this
     * activity's own cache file to be loaded; on disconnection the track loader is dropped.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    audioCacheService = (AudioCacheService)binder.serviceReference.get();
                    cacheBound = true;
                    // File selection comes before the load request, so the load reads into the
                    // selected file.
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.requestLoad("Radio264554_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    trackLoader = null;
                }
            };

    /**
     * Refreshes the time label, and the seek bar when there is one, from the service position in
     * milliseconds, then reposts itself one second later while the service reports playing; once
     * playback stops the chain ends by itself. A position of -1 means none and shows "0:00".
     * onStop removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Sync the progress indicator and time elapsed display.
            if (audioService != null) {
                // Get the current position, in milliseconds.
                int position;
                // Reposted on the seek bar when there is one, otherwise on the time view, matching
                // the two views onStop clears.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { // Post it back again, in one second.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": "Radio" lowercased to "radio", then "_" and "event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264554_activity_title);

        // Initialize the Standard music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; View.NO_ID keeps the inflated root's own
        // id instead of replacing it with an inflated id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if absent and wired only if found, so a layout without one
        // still runs; updatePlayPauseButtons repeats the lookup later.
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

        // Initialize the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size doesn't depend on its content, which lets RecyclerView skip a relayout
        // of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keys here must match those written in onSaveInstanceState; a restored statusText is
        // shown again in the title at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean
                    ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Get info from intent extras
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch without the fromNotification extra asks for track 0; a launch
        // with fromNotification true, or any recreation, asks for nothing and leaves playback as
        // it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the playlist manager is not busy with the playlist, load the track list ...
        if (!Radio264554_PlaylistManager.isLoadingOrExpanding(this)) {

            // See if we should load and save the playlist or if it's static ...
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264554_track_types, R.array.Radio264554_track_files);
            // Expandable lists go through the manager: the receiver handles its PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED reply and expands on the latter. 1000 * 60 * 1440 is 86,400,000
            // ms, the same 24 hours onRestart passes, and it fits in an int.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a max age of 0 when the track info state is being restored.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && pendingTrack == null) {
                    // Use a max age of 24 hours
                    maxAgeMillis = 1000 * 60 * 1440;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Static playlist: build it from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static lists are built here from the four resource arrays, with repeat OFF, the
                // shuffle mode from getPlaylistMode and this class's name as the id.
                expander.path = "Radio264554/radio_playlist_1041433_437239_264554";
                expander = expander.fromResources(this,
                        R.array.Radio264554_track_files,
                        R.array.Radio264554_track_titles,
                        R.array.Radio264554_track_descriptions,
                        R.array.Radio264554_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // audioService is still null at this point, so the view is filled but no autoplay
                // starts.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is loading or expanding the playlist;
            // its broadcast delivers the result.
            if (savedInstanceState == null) {
                // On recreation the restored flags are kept; only a fresh start recomputes them
                // while the manager is busy.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264554_track_types, R.array.Radio264554_track_files);
            }
            // The options menu doesn't exist yet, so showRefreshProgress only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
            if (Radio264554_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Pass volume control keys to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the text color from the toolbar theme; the swatch
        // colors arrive later through onToolbarSwatchReady.
        applyColorTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264554_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means no background color came with the swatch, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    /**
     * Colors the transport buttons and the title and time text. A textColor of -1 derives the
     * color from the toolbar theme attribute; when no such theme resolves, themeColor keeps its
     * previous value. Any other value is used as given. Since -1 is also the ARGB int of opaque
     * white, a white swatch color takes the theme path too. accentColor starts as themeColor and
     * becomes the theme's accent when a theme resolves.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int activeTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (activeTheme != 0) {
                themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeTheme));
                textColor = themeColor;
            }
        } else {
            themeColor = textColor;
        }
        accentColor = themeColor;
        int activeTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (activeTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, activeTheme), themeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints themeColor through the icon's alpha, so the shape stays and only its
            // color changes.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system settings
     * screen; the result code isn't read, and the grant is checked directly with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The WRITE_SETTINGS permission is granted in the system settings screen.
        // Once granted, ask for the WRITE_EXTERNAL_STORAGE permission if needed.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                //
                // User has granted the WRITE_SETTINGS
                //
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                //
                // User didn't grant the WRITE_SETTINGS permission
                //
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, then starts the track
                    // at the playlist's current index, or 0 without a playlist, and logs a Play
                    // event.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    // Report the play command to analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264554");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                return;
            } else if (id == R.id.next) {
                // If this playlist is playing,
                // tell the service to play the next track.
                // Otherwise, if we have a playlist,
                // mimic the service and advance the current track.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and SHUFFLE or any other mode becomes
                // SEQUENTIAL, each with a toast; the saved preference wins over the playlist's own
                // mode in getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current mode, OFF without one.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Report the track play to analytics
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264554");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs its flag and a telephony-capable device; the other sound options need
            // only their flags.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    contextMenu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (canSetNotificationSound) {
                contextMenu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                contextMenu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                contextMenu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the menu selection that was made and run the selected command.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent;
            int titleRes;
            switch (groupId) {
                // The sound options need WRITE_SETTINGS before the storage permission: with it
                // already held (always, below API 23) the storage step runs now; otherwise the
                // settings dialog comes first and onActivityResult resumes the storage step.
                case 1: // ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;

                case 2: // notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;

                case 3: // alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;

                case 4: // share
                    if (canShare) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text comes from describeTrack, with the station name
                                // as fallback for empty text.
                                String track = describeTrack(audioItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to,
                                            StationNames.getName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                titleRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, titleRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            titleRes = R.string.error_no_playlist;
                            Toast.makeText(this, titleRes, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 6: // track info
                    // Both track types take the same path here; onPrepareDialog for dialog 3
                    // chooses the metadata task by the item's type.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingTrack = audioItem;
                                showDialog(3);
                            } else {
                                pendingTrack = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Download then play: a PLAY intent for AudioService carries the track index,
                // player type 3, playlist id, manager prefix and title, plus a PendingIntent that
                // loads the saved playlist file. The PLAY intent is wrapped as a PendingIntent and
                // given to the cache service with the download request. Live streams and items
                // that aren't downloadable fall through to break.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int nextCode = RequestCodes.next();
                            Playlist theList = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.dalroren.radio.al.alam.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (theList != null) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                        theList.id);
                            }
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264554_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Radio264554_PlaylistManager.createLoadIntent
                                    (this, "Radio264554_playlist.json");
                            // The load and play PendingIntents each take a request code from
                            // RequestCodes.next(); with flags 0 a PendingIntent matching an
                            // existing one, request code included, is returned as it was, keeping
                            // its old extras.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadPlaylistIntent,
                                    0);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, nextCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise an
                                // equivalent DOWNLOAD intent with AUTOPLAY true is sent, which
                                // also starts the cache service if needed.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio264554");
                                return true;
                            }
                            // getService returned null: the failure is reported, and the menu item
                            // still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Queue only: the same eligibility as case 11, but no play intent, and AUTOPLAY
                // false on the intent path.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queue the track for download.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    playTrack(index);

                    // Report the track play to analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264554");
                    return true;

                case 16: // pause
                    // Pause and stop act only on the row that is the current track of this same
                    // playlist in the service; for any other row they break, which still returns
                    // true.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                // Clears the saved resume position. The current track is stopped even without a
                // bound cache service, then its progress set to 0 when the cache service is there;
                // any other row only gets progress 0, which needs the cache service. The list
                // redraws when something changed.
                case 18: { // clear the resume position
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy of the track, directly or by a DELETE intent when the
                // cache service isn't bound.
                case 19: // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the options menu from resources
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Handle the Refresh action item.
            case R.id.refresh: {
                // Re-expand the playlist from the track resources.
                savePlaybackState();
                // The scroll position and track are saved first; the expansion replaces the
                // playlist when PLAYLIST_EXPANDED arrives.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264554");
                result = true;
            }
            break;
            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Handle shuffle menu items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Handle repeat menu items.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share: {
                // Share text: the service's now-playing text unless it is the no_track
                // placeholder, plus the URI of a remote current item; without a service track, the
                // local current item through describeTrack; if still empty, the station name.
                // Example: placeholder text and a remote stream give the stream URI alone, with no
                // leading space.
                String clause = "";
                String name;
                Intent shareIntent;
                if (audioService != null && audioService.hasTrack()) {
                    name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0) {
                        if (!name.equals(getString(R.string.no_track))) {
                            clause = getString(R.string.listening_to, name);
                        }
                    }
                    AudioItem webStream = audioService.getCurrentItem();
                    if (webStream != null) {
                        if (webStream.isRemote()) {
                            if (clause.length() > 0) {
                                clause += " ";
                            }
                            clause += webStream.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    clause = describeTrack(playlist.getCurrentItem());
                }
                if (clause.length() == 0) {
                    int titleRes = R.string.listening_to;
                    name = StationNames.getName(this, sourceId);
                    clause = getString(titleRes, name);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, clause);
                startActivity(shareIntent);
                result = true;
            }
            break;

            case R.id.stop:
                // Without a service reference the stop item does nothing but still counts as
                // handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }

        // Pass unhandled items to the default handling.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info dialog
                // Initialize the LinearLayout elements
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    TextView albumText = (TextView)trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    TextView yearText = (TextView)trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    TextView shoutcastText = (TextView)trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the newly visible views are laid out; a
                                // scroll made earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the scrolling position after making
                                        // text views visible on a screen rotation.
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
                break;

            case 3: // progress dialog
                // Dialog 3 starts the fetch for pendingTrack; without one the metadata state is
                // cleared through a posted runnable.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    // Live streams get their station info;
                    // asset and remote tracks get their file metadata.
                    if (item.type.isLiveStream()) {
                        // A station query starts only when the stream URI differs from lastHtml;
                        // otherwise an empty StreamInfo goes straight to showTrackInfo.
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            pendingTrack = item;
                            Radio264554StreamTrackListener listener = new Radio264554StreamTrackListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            // The station info isn't available.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        Radio264554TrackInfoResultListener resultListener =
                                new Radio264554TrackInfoResultListener(this, item);
                        // Assets open as file descriptors under the playlist folder when it has
                        // one; example: folder "music" and uri "a.mp3" open "music/a.mp3". Other
                        // tracks go to RemoteInfoTask by their URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultListener);
                            metadataTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                task.execute(fd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio264554ShowTrackInfoFailure(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(resultListener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio264554ClearMetadataState(this));
                    }
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 3: {
                // Show a progress indicator while loading metadata.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the subtask if it's running
                        if (metadataTask != null) {
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds a new one; this happens only when a task was running.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264554_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 3; BIND_AUTO_CREATE creates the service if it isn't
            // running.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to the playback service broadcasts.
        if (audioServiceReceiver == null) {
            // Playback receiver: state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter contentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            contentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            contentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            contentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            contentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, contentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter contentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            contentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, contentFilter);
            }
        }

        // Listen for playlist manager broadcasts.
        if (playlistReceiver == null) {
            // Playlist receiver: the manager's loaded, not loaded, saved, expanded and error
            // broadcasts.
            IntentFilter contentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            contentFilter.addAction("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            contentFilter.addAction("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            contentFilter.addAction("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            contentFilter.addAction("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.ERROR");
            contentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, contentFilter);
            }
        }

        // Reconnect the state of any service or player.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is busy with it.
        if (playlistExpandable) {
            if (!Radio264554_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding only when bound; the service reference itself is kept for the next onStart.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next updatePlaybackUi, which sets the title only
        // when trackTitleView is null, write the service's now-playing text again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Order: the PLAYLIST_MODE preference written by setShuffleMode, then the activity's playlist,
     * then the service, then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        String savedMode = appPrefs != null ? appPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getAppPreferences() {
        // App-level preferences for the modes (PLAYLIST_MODE, REPEAT_MODE); list position and
        // track go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither outcome is reported to the user.
            boolean ringtoneSet = "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET"
                    .equals(action);
            if (!ringtoneSet) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
         * current playlist, keeping the local repeat mode and the shuffle mode from
         * getPlaylistMode, then sync it to the service and redraw; LOADED also saves it back and
         * refreshes playback UI, EXPANDED hides the spinner. NOT_LOADED starts an expansion, SAVED
         * does nothing, and ERROR hides the spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean playlistLoaded = "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (playlistLoaded) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one; it is also true when the service holds no playlist.
                final boolean audioServiceSamePlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist serializedList;
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Repeat and shuffle are read before the swap, because the repeat mode comes from
                // the playlist being replaced.
                serializedList = Radio264554_PlaylistManager.getCurrentPlaylist();
                if (serializedList != null) {
                    // A loaded playlist keeps the repeat mode of the current playlist (OFF without
                    // one) and takes the shuffle mode from getPlaylistMode, whatever was
                    // serialized.
                    playlist = serializedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list back through the manager right away.
                    savePlaylist();

                    if (audioServiceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the pause blink if the service is paused on this list.
                    if (audioService != null
                            && isPlaylistPlaying()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            // Animate the current time indicator.
                            startBlinking();
                        }
                    }
                }
            } else {
                boolean playlistNotLoaded = "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action);
                if (playlistNotLoaded) {
                    // No saved playlist: expand it from the track resources.
                    expandPlaylist();
                } else {
                    boolean playlistExpanded = "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action);
                    if (playlistExpanded) {
                        final boolean audioServiceSamePlaylist =
                                (audioService != null)
                                        && ((audioService.getPlaylist() == null)
                                        ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                        Playlist serializedList;
                        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                        serializedList = Radio264554_PlaylistManager.getCurrentPlaylist();
                        if (serializedList != null) {
                            playlist = serializedList;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();

                            // Uses the flag computed before the swap, like the LOADED branch.
                            if (audioServiceSamePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }

                        // The spinner is hidden even when the manager had no playlist to give.
                        hideRefreshProgress();
                    } else {
                        boolean playlistSaved = "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action);
                        if (!playlistSaved) {
                            boolean error = "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.broadcast.ERROR"
                                    .equals(action);
                            if (error) {

                                String statusStr = intent
                                        .getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                                if (statusStr != null) {
                                    // The STATUS extra must be a PlaylistStatus constant name;
                                    // valueOf throws for any other string.
                                    PlaylistStatus status = PlaylistStatus
                                            .valueOf(statusStr);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshProgress();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } // error
                        } // not saved
                    } // not expanded
                } // not loaded
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback broadcasts matter only while the service holds this playlist; all others
            // are dropped before the action is read.
            if (!isPlaylistPlaying()) {
                return;
            }

            boolean stateChanged = "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED"
                    .equals(action);
            if (stateChanged) {
                // STATE must name an AudioService.PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                String state = intent
                        .getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:    // Stop blinking the time elapsed
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Example: a title of "Song A" is cleared to ""; a title equal to the no_track
                    // text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the one-second progress chain while playing.
                    case Playing:    // Stop blinking the time elapsed
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Animate the current time indicator.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                boolean positionChanged = "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED"
                        .equals(action);
                if (positionChanged) {
                    if (seekBar != null) {
                        // SEEK_POSITION is in milliseconds, 0 when absent.
                        int offset = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(offset);
                        String time = TimeFormatter.format(offset);
                        setTimeText(time);
                    } else {
                        final String time;
                        int offset = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        time = TimeFormatter.format(offset);
                        setTimeText(time);
                    }
                } else {
                    boolean nowPlayingTextChanged =
                            "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                    .equals(action);
                    if (nowPlayingTextChanged) {
                        String nowPlaying = intent
                                .getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track placeholder. Non-empty text arriving
                        // while the service is stopped is blanked unless the current title is the
                        // placeholder; example: title "Song A", service stopped, new text "Song B"
                        // gives "", while a placeholder title would show "Song B".
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if (audioService != null
                                    &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        boolean trackChanged = "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED"
                                .equals(action);
                        // TRACK_CHANGED needs no handling here; ERROR shows its message in the
                        // title when one is given.
                        if (!trackChanged) {
                            boolean error = "com.dalroren.radio.al.alam.broadcast.ERROR"
                                    .equals(action);
                            if (error) {
                                String errorMessage = intent
                                        .getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                } // not null
                            } // error
                        } // not track changed
                    } // not now playing text changed
                } // not position changed
            } // not state changed
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases have no runtime grant for
        // this, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records statusText even when the view is missing so it can be saved; the view is looked up
     * lazily, again after onStop or playTrack clear it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Returns the listening_to string filled with a description: title, then artist, album and
     * year in parentheses joined by ", ", then the URI for remote items. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the URI alone is
     * used, and a null item or empty URI fills in an empty string.
     */
    private String describeTrack(AudioItem item) {
        String infoText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String byArtist = item.artist;
                String onAlbum = item.album;
                String inYear = item.year;
                boolean hasArtist =
                        (byArtist != null && byArtist.length() > 0);
                boolean hasAlbum =
                        (onAlbum != null && onAlbum.length() > 0);
                boolean hasYear =
                        (inYear != null && inYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += byArtist;
                        if (hasAlbum) {
                            title += ", " + onAlbum;
                        }
                        if (hasYear) {
                            title += ", " + inYear;
                        }
                    } else if (hasAlbum) {
                        title += onAlbum;
                        if (hasYear) {
                            title += ", " + inYear;
                        }
                    } else if (hasYear) {
                        title += inYear;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                infoText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    infoText = item.uri;
                } // item has a URL
            } // item has no title
        } // item is not null

        return getString(R.string.listening_to, infoText);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view as the spinner; before the menu exists it only sets
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only for a playing service on this playlist; otherwise Play shows, so
        // exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isPlaylistPlaying();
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
     * A device without a TelephonyManager counts as a phone; one reporting PHONE_TYPE_NONE does
     * not.
     */
    private boolean hasTelephony() {
        // Restrict ringtone to phones
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing new toasts;
     * null or empty messages are skipped.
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view exists, leaving it visible so a blink stopped mid-cycle doesn't
     * leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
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
     * Needs a bound cache service and a non-empty path; the cache service maps the stored name to
     * a file path.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Creates the adapter on first call and swaps the playlist in afterwards, restores the row
     * saved as "listIndex" by savePlaybackState, and, once a service reference exists, uses up the
     * autoplay request by the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Update the Adapter if it has already been created;
        // otherwise, create a new one with the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_radio264554));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the playlist scrolling position
        // after updating the adapter.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null
                && audioService != null) {
            boolean sameList = false;
            if (autoPlayTrackIndex >= 0) {
                sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped()
                        ||
                        (audioService.isPaused()
                                &&
                                !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped()
                        ||
                        (audioService.isPaused()
                                &&
                                !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the local current index even without a service; playback starts only with an adapter
     * item at that index and a service reference. The title view cache is dropped so
     * updatePlaybackUi rewrites the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

                // Start the service playing the selected track.
                startService(playIntent);

                // Invalidate the title view so it is re-populated.
                trackTitleView = null;

                // If the connection was lost, bind again with the same intent; otherwise refresh
                // the views now.
                if (!serviceBound) {
                    serviceBinding = true;

                    // Bind to the service if not yet bound.
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    // Reconnect the state of any service or player.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
     * ringtones also on devices without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type; SetRingtoneReceiver listens for its actions.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the audio item at the menu index and set it
            // as a ringtone, notification or alarm sound.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony()
                            &&
                            ringtoneType == RingtoneManager
                            .TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else {
                        // Set the item as the sound
                        Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request, then either runs it at once when WRITE_EXTERNAL_STORAGE is held
     * (0 is PERMISSION_GRANTED), or asks for it, after a rationale dialog when the system suggests
     * one. The system answer arrives in onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermissionFor(int requestCode, int pendingIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = pendingIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        final String[] permissions = {permission};
        int prompt = R.string.file_save_permission_request;
        int index;

        int gotPermission = ContextCompat.checkSelfPermission(
                this, permission);

        if (gotPermission != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(prompt),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the WRITE_EXTERNAL_STORAGE permission.
                                        ActivityCompat.requestPermissions(Radio264554.this,
                                                permissions, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Don't ask for the WRITE_EXTERNAL_STORAGE permission.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Already granted: the stored request runs now and is cleared, as
            // onRequestPermissionsResult would do.
            index = pendingPermissionArg;
            switch (pendingPermissionRequest) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing to do
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Stores the pending request and explains WRITE_SETTINGS; the positive button opens this app's
     * write-settings page under request code 50, which onActivityResult handles. Negative and
     * cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = pendingIndex;
        int prompt = R.string.write_settings_permission_request;

        showPermissionDialog(getString(prompt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the WRITE_SETTINGS permission.
                                // The result comes to onActivityResult(),
                                // which then asks for WRITE_EXTERNAL_STORAGE.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.dalroren.radio.al.alam");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't ask for the WRITE_SETTINGS permission.
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, and the callers in this class pass only these three types.
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: // 1
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: // 2
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: // 4
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load the saved JSON file with the given max age; PlaylistManagerReceiver
     * handles the loaded or not-loaded reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.action.LOAD", null,
                        this, Radio264554_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264554_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Puts a playlist shell (path, source, modes, id) in the manager's shared current-playlist
     * slot before the intent is sent, then passes the four resource array ids and asks for a save
     * after expanding. Unlike onCreate's static path, fromResources is not called here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Radio264554_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264554/radio_playlist_1041433_437239_264554";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264554_PlaylistManager.setCurrentPlaylist(
                expander.build());
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264554_track_files);
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264554_track_titles);
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264554_track_descriptions);
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264554_track_types);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264554_playlist.json");
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Writes the mode into the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference that getPlaylistMode reads first; commit writes synchronously, before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist targetList =
                (audioService != null)
                        ? audioService.getPlaylist() : null;
        if (targetList != null) {
            targetList.shuffleMode = shuffleMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and to the local playlist, and persists it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes into the manager's shared slot first, since the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.dalroren.radio.al.alam.Radio264554.PlaylistManager.action.SAVE", null,
                        this, Radio264554_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264554_playlist.json");
        Radio264554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newList) {
        // With no service playlist the new list is handed over directly. If the service's list
        // matches the local playlist no index is remapped; a different playlist returns without
        // any hand-off. For the same playlist the service's current item is found in the new list:
        // by its index if that still points at the playing item, else by item, else by URI.
        // Example: service index 3 now holds another item and the playing item sits at 5 in the
        // new list, so the new list's current index becomes 5.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches((Object)playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so savePlaybackState records it.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time, progress chain and buttons, only while the service holds this
     * playlist. The title is written only when trackTitleView is null, so a title set by
     * broadcasts isn't overwritten on every call.
     */
    private void updatePlaybackUi() {
        if (audioService != null
                && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackName = audioService.getNowPlayingText();
                    setTrackTitle(trackName);
                }

                // A position of -1 means none and keeps "0:00".
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    // Listen for progress updates
                    if (timeCurrentView != null) {
                        // Removing first keeps a single one-second chain; each repeated call would
                        // otherwise add another.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves, in the activity's own preferences, the first fully visible row (0 when none, as
     * RecyclerView.NO_POSITION is -1), plus the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == RecyclerView.NO_POSITION) {
                offset = 0;
            }
            // Save a preference to return to this place in the playlist
            SharedPreferences pagePrefs = getPreferences(MODE_PRIVATE);
            if (pagePrefs != null) {
                SharedPreferences.Editor editor = pagePrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", offset);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for a non-null URI different from lastHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Called with the fetch result: clears the task state at once, then on the UI thread swaps
     * progress dialog 3 for info dialog 2 with a scroll offset of 0.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With station info, the title gains two line separators and the song
     * title when one is known, and the station field lists status, listeners, peak, maximum and
     * bitrate on five lines; a status of 0 reads offline. With null info or the object
     * StreamInfo.empty() returns, only the item title is used and the station field is empty.
     * Artist, album and year are blanked so their rows hide; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String metadata;
        if (info != null && info != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle =
                    (info.getSongTitle().length() > 0) ?
                            item.title + crlf + crlf +
                                    info.getSongTitle() : item.title;
            String status = getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));

            metadata = status + crlf +
                    currentListeners + crlf +
                    peakListeners + crlf +
                    maxListeners + crlf +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            metadata = "";
        }

        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Background reconciliation of cache entries with files on disk and with the service's current
     * item; it returns whether anything changed, and onPostExecute redraws the list only then.
     * Each loop checks isCancelled, so the cancel in onStop ends it early. It reads owner's fields
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio264554 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // A cached entry keeps its flag only when NetworkState.isDownloadAllowed() is true
                // and the file exists; a DOWNLOADED entry becomes cached under the same test, else
                // its state goes back to NONE.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                boolean wifiActive = NetworkState.isWifi();
                if (owner.audioService != null) {
                    boolean activeList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Off this playlist, items are compared with AudioItem.empty() rather than the
                    // service's item.
                    AudioItem item = activeList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count =
                            owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem clipItem = owner.playlist.getItem(i);
                        if (clipItem != null) {
                            // Get the cache item state
                            String url = clipItem.uri;
                            boolean playing = clipItem.isSameAs(item);
                            if (owner.audioCacheService.isAvailable(url)) {
                                CacheItem clipCacheItem = owner.audioCacheService.getItem(url);
                                if (clipCacheItem.cached) {
                                    // Reset the cached flag if the file is gone.
                                    if (!(networkAvailable && owner.cacheFileExists(clipCacheItem.fileName))) {
                                        owner.audioCacheService.markCached(url, false);
                                        changed = true;
                                    }
                                } else if (clipCacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && owner.cacheFileExists(clipCacheItem.fileName)) {
                                        // Mark it as stored in the cache
                                        // as soon as we realize it exists.
                                        owner.audioCacheService.markCached(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = clipCacheItem.state;
                                // On Wi-Fi a QUEUED downloadable non-stream item is queued again;
                                // a PLAYING or STREAMING entry that isn't the service's current
                                // item on this list is set to STOPPED.
                                if (wifiActive && state == CacheItem.CacheState.QUEUED) {
                                    if (clipItem.isDownloadable()
                                            && !clipItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(clipItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!activeList || !playing)) {
                                    owner.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service
                            // state; these set changed on every run, so the list redraws each time
                            // while this playlist is playing or paused.
                            if (activeList && playing) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService
                                            .isStreaming()) {
                                        owner.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService
                                        .isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            } // item is playing
                        } // item is not null
                    }
                } else {
                    // Get the cache item state
                    final int count = owner.playlist.size();
                    // Without a service only the cached and DOWNLOADED checks run; entries that
                    // pass unchanged are skipped with continue.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem clipItem = owner.playlist.getItem(i);
                        if (clipItem != null) {
                            String url = clipItem.uri;
                            if (owner.audioCacheService.isAvailable(url)) {
                                CacheItem clipCacheItem = owner.audioCacheService.getItem(url);
                                if (clipCacheItem.cached) {
                                    if (networkAvailable && owner.cacheFileExists(clipCacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.markCached(url, false);
                                } else {
                                    if (clipCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && owner.cacheFileExists(clipCacheItem.fileName)) {
                                        owner.audioCacheService.markCached(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        } // item is not null
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean data = (Boolean)result;
            // Skips the redraw when cancelled, unchanged, or when the list view is gone.
            if (!this.isCancelled()
                    && data && owner.recyclerView != null) {
                // Refresh the list to show the new cache states.
                RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
