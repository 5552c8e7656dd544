/*
 * Runs the radio station screen: a RecyclerView of the playlist's tracks, play/pause/stop controls
 * with an elapsed-time readout, and a context menu for each track. Playback is done by
 * AudioService, which the activity binds in onStart and unbinds in onStop. Commands go to the
 * service as startService intents. Its state, position, now-playing text and errors come back as
 * local broadcasts handled by AudioServiceReceiver. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio264232_PlaylistManager, whose results arrive through PlaylistManagerReceiver and replace
 * m_playlist. m_playlist and m_audioService are the state every handler reads; either may be null,
 * and when the service already holds the same playlist the activity adopts that instance.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the list adapter's row-click and
 * row-context-menu callbacks. Taps on controls, rows and menu entries all end in playTrack, a
 * service intent or a dialog.
 */
public class Radio264232 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Assigned to the expander before a list is built from resources, but a later assignment in
     * the same chain sets the id to this class's name. The class name is therefore the last id set
     * before build() runs.
     */
    private static final String PLAYLIST_ID = "Radio264232/radio_playlist_1041433_437239_264232";
    /**
     * Name of the saved playlist file. It is passed to the playlist manager for LOAD, SAVE and
     * EXPAND (which also asks for a save), and to the load intent attached to download-and-play
     * requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio264232_playlist.json";

    private static boolean s_enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker s_activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Palette colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int m_toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle, kept even when no title view exists. It is
     * saved as "StatusText", put back into the title on recreation, and compared with the no_track
     * string before the title is blanked on stop.
     */
    private String m_statusText;
    /**
     * Service instance taken from the binder; null before the first connection and after
     * onDestroy. Every use is guarded by a null check or by isPlayingThisPlaylist, which includes
     * one.
     */
    private AudioService m_audioService;
    /**
     * Each of the three receivers is non-null only between its registration in onStart and its
     * unregistration in onStop, which is how onStart avoids registering one twice.
     */
    private AudioServiceReceiver m_audioServiceReceiver;
    private boolean m_cacheBound;
    /**
     * Cache service from m_cacheConnection. The download, delete and progress menu actions and
     * CacheSyncTask read it, and each falls back to an intent or skips its work when it is null.
     */
    private AudioCacheService m_cacheService;
    private SetRingtoneReceiver m_ringtoneReceiver;
    private PlaylistManagerReceiver m_playlistReceiver;
    private LocalBroadcastManager m_broadcastManager;
    /**
     * Background reconciliation of cache states; cancelled and dropped in onStop.
     */
    private CacheSyncTask m_cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll position.
     */
    private View m_trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved across recreation and set back to 0
     * whenever fresh info is stored, so a new track opens at the top.
     */
    int m_trackInfoScrollY;
    /**
     * Values for the info dialog's sections. A null or empty value hides that section with its
     * heading and divider, and all six are saved and restored with the instance state.
     */
    String m_trackInfoTitle;
    String m_trackInfoAlbum;
    String m_trackInfoArtist;
    String m_trackInfoYear;
    String m_trackInfoShoutcast;
    String m_trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate treat the info dialog as in use.
     */
    AudioItem m_pendingTrack;
    /**
     * Running info lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     * Cleared once a result is delivered.
     */
    TrackInfoTask m_trackInfoTask;
    /**
     * Address of the last live stream whose lookup reported an error through onError. volatile
     * makes a write from any thread visible to the thread that reads it in hasNewHtml.
     */
    volatile String m_lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * It chooses the load path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean m_playlistIsExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist. Only a fresh
     * launch that is not from the notification sets it, and refreshPlaylistView or
     * onServiceConnected clears it after one attempt.
     */
    private boolean m_autoPlayPending;
    private boolean m_retainedInstance;
    protected RecyclerView m_recyclerView;
    protected LinearLayoutManager m_layoutManager;
    /**
     * Refresh entry of the options menu; non-null only when onCreateOptionsMenu ran with
     * m_needRefreshAction set.
     */
    private MenuItem m_refreshMenuItem;
    /**
     * Set when updateRefreshMenu is called before the menu exists; onCreateOptionsMenu then
     * repeats the call. It is saved with the instance state, so a deferred request survives
     * recreation.
     */
    private boolean m_startProgressWhenActionReady;
    /**
     * Whether the refresh entry stays in the options menu; only expandable playlists set it true.
     */
    private boolean m_needRefreshAction;
    /**
     * True from the moment fresh info is stored until the info dialog's OK button or cancel.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to choose the
     * playlist max age.
     */
    boolean m_showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the instance the service holds or by the
     * one the playlist manager delivers, so code must read the field each time rather than keep
     * the reference.
     */
    private Playlist m_playlist;
    private TrackInfoLoader m_cacheClient;
    private SeekBar m_seekBar;
    private TextView m_timeCurrentView;
    private TextView m_trackTitleView;
    private ImageButton m_playButton;
    private ImageButton m_pauseButton;
    private ImageButton m_stopButton;
    /**
     * Station index handed to StationNames.getName for the share-text fallback; -1 as declared.
     */
    int m_defaultStatusIndex = -1;
    /**
     * Sound action waiting for a permission outcome: 1 ringtone, 2 notification, 3 alarm, matching
     * the context-menu groups. -1 means none. The action also serves as the runtime permission
     * request code.
     */
    private int m_pendingPermissionAction = -1;
    /**
     * Playlist index of the track the pending action applies to; -1 means none. Both pending
     * values are cleared together on every outcome.
     */
    private int m_pendingPermissionItem = -1;
    private PlayerType m_playerType = PlayerType.STREAM;
    /**
     * One toast reused for shuffle and repeat messages, so a new message replaces the text on
     * screen instead of queueing behind it.
     */
    private Toast m_toast = null;
    /**
     * Colours applied to the control icons and texts. applyToolbarColor replaces them at the end
     * of onCreate and again when the toolbar swatch is ready.
     */
    private int m_toolbarBaseColor = -536870913;
    private int m_toolbarTint = -536870913;
    /**
     * m_serviceBound is true from onServiceConnected until onStop or a disconnect. m_bindRequested
     * marks a bind in flight, so onStart does not issue a second one.
     */
    private boolean m_serviceBound = false;
    private boolean m_bindRequested = false;
    /**
     * Gates for the sound and share context-menu entries and their handlers. With the values as
     * declared, rows offer at most track info and share.
     */
    private boolean m_ringtoneAllowed = false;
    private boolean m_notificationAllowed = false;
    private boolean m_alarmAllowed = false;
    private boolean m_shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry.
     */
    private boolean m_shareMenuVisible = true;
    /**
     * Phase of the elapsed-time blink: the next tick shows the text when this is true and hides it
     * when false.
     */
    private boolean m_blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler m_handler = new Handler();
    private int m_rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means none. It takes priority over m_autoPlayPending and is cleared after one attempt.
     */
    private int m_autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, updates the controls, settles
     * which playlist the service holds, and then runs any pending auto-play.
     */
    private ServiceConnection m_playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The reference it carries may yield
            // null, and the checks below allow for that.
            Radio264232.this.m_audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio264232.this.m_serviceBound = true;
            Radio264232.this.refreshNowPlaying();
            // A service paused on this playlist restarts the blink, which onStop had stopped.
            if (Radio264232.this.m_audioService != null && Radio264232.this.isPlayingThisPlaylist()
                    && Radio264232.this.m_audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio264232.this.startTimeBlink();
            }
            if (Radio264232.this.m_playlist != null && Radio264232.this.m_audioService != null) {
                Playlist playlist = Radio264232.this.m_audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list for the same
                // playlist, that instance is adopted and shown. If it holds a different non-empty
                // list, that list is left playing and untouched. If it holds nothing, it receives
                // m_playlist.
                if (playlist != null && playlist.size() != 0) {
                    if (Radio264232.this.m_playlist.isSamePlaylist(playlist)) {
                        // Sharing the service's object means the index and state changes the
                        // service makes are the ones the list draws.
                        Radio264232.this.m_playlist = playlist;
                        Radio264232.this.m_audioService.playerType = 3;
                        // Auto-play in the service is turned off whenever this screen gives it a
                        // playlist or adopts its playlist.
                        Radio264232.this.m_audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio264232.this.m_recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio264232.this.m_audioService.setPlaylist(Radio264232.this.m_playlist);
                    Radio264232.this.m_audioService.playerType = 3;
                    Radio264232.this.m_audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the default first track.
                // The return stops the default from also firing, and both requests are cleared so
                // they run once. As in refreshPlaylistView, playback starts only when the service
                // is stopped or paused on a different playlist.
                boolean isSame = Radio264232.this.m_playlist.isSamePlaylist(Radio264232.this.m_audioService.getPlaylist());
                // && binds tighter than ||. Traced: a stopped service gives true, paused on
                // another playlist gives true, paused on this playlist gives false so the paused
                // track is kept, and playing anything gives false.
                boolean canPlay = Radio264232.this.m_audioService.isStopped() || Radio264232.this.m_audioService.isPaused() && !isSame;
                if (Radio264232.this.m_autoPlayTrack >= 0) {
                    if (canPlay) {
                        Radio264232.this.playTrack(Radio264232.this.m_autoPlayTrack);
                    }
                    Radio264232.this.m_autoPlayTrack = -1;
                    Radio264232.this.m_autoPlayPending = false;
                    return;
                }
                if (Radio264232.this.m_autoPlayPending) {
                    if (canPlay) {
                        Radio264232.this.playTrack(0);
                    }
                    Radio264232.this.m_autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio264232.this.m_serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat" and then requests a
     * load of "Radio264232_cache.dat", in that order.
     */
    private ServiceConnection m_cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio264232.this.m_cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio264232.this.m_cacheBound = true;
            Radio264232.this.m_cacheService.selectFile("audio_cache.dat");
            Radio264232.this.m_cacheService.requestLoad("Radio264232_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and the info loader.
            Radio264232.this.m_cacheBound = false;
            Radio264232.this.m_cacheClient = null;
        }
    };

    // Toggles the visibility of the elapsed time text while playback is paused.
    private BlinkTimer m_blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so a tick before that finds
            // nothing to toggle.
            if (Radio264232.this.m_timeCurrentView != null) {
                // INVISIBLE keeps the text's space, so the controls do not shift while it blinks.
                if (Radio264232.this.m_blinkVisible) {
                    Radio264232.this.m_timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio264232.this.m_timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio264232.this.m_blinkVisible = !Radio264232.this.m_blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once and, while the service is playing, reposts itself
     * after 1000 ms, so the loop ends by itself when playback pauses or stops. It is posted on the
     * seek bar when one exists, otherwise on the time view, and onStop removes it from both.
     */
    private Runnable m_sourceUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio264232.this.m_audioService != null) {
                if (Radio264232.this.m_seekBar != null) {
                    int position = Radio264232.this.m_audioService.getPosition();
                    // -1 means the service reports no position, and the text then reads 0:00. Any
                    // other value is formatted by TimeFormatter.
                    if (position != -1) {
                        Radio264232.this.m_seekBar.setProgress(position);
                        Radio264232.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio264232.this.m_seekBar.setProgress(position);
                        Radio264232.this.setCurrentTimeText("0:00");
                    }
                    if (Radio264232.this.m_audioService.isPlaying()) {
                        Radio264232.this.m_seekBar.postDelayed(Radio264232.this.m_sourceUpdater, 1000L);
                    }
                } else {
                    int position = Radio264232.this.m_audioService.getPosition();
                    if (position != -1) {
                        Radio264232.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio264232.this.setCurrentTimeText("0:00");
                    }
                    if (Radio264232.this.m_audioService.isPlaying()) {
                        Radio264232.this.m_timeCurrentView.postDelayed(Radio264232.this.m_sourceUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return s_activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Screen title string, the same one set on the toolbar in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main holds the views onCreate looks up: the recycler, which is used without a null
     * check, the music_controls stub and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters. The broadcast manager is created before onStart needs it, the
     * controls stub is inflated before the buttons are looked up, and saved state is read before
     * the playlist path is chosen, because the restored flags decide the max age and the
     * expandable flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.m_broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264232_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the radio_controls layout, which supplies the play, pause and stop
            // buttons found next.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id given in its own layout rather than
            // taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // A failed inflation takes up no space.
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.m_playButton == null) {
            this.m_playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.m_playButton != null) {
            // All three buttons report to onClick, which tells them apart by view id.
            this.m_playButton.setOnClickListener(this);
        }
        if (this.m_pauseButton == null) {
            this.m_pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.m_pauseButton != null) {
            this.m_pauseButton.setOnClickListener(this);
        }
        if (this.m_stopButton == null) {
            this.m_stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.m_stopButton != null) {
            this.m_stopButton.setOnClickListener(this);
        }
        this.m_recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Changes to the rows do not resize the recycler itself, so adapter updates need not
        // trigger a full layout of its parent.
        this.m_recyclerView.setHasFixedSize(true);
        this.m_layoutManager = new LinearLayoutManager(this);
        this.m_recyclerView.setLayoutManager(this.m_layoutManager);
        boolean restoringTrackInfo;
        // On restore, the info dialog counts as in use when it was showing or when a lookup was
        // under way, which a saved pending track shows.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.m_showingTrackInfo = restoringTrackInfo;
            this.m_lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.m_pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.m_pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.m_statusText = savedInstanceState.getString("StatusText");
            if (this.m_statusText != null) {
                this.setTrackTitle(this.m_statusText);
            }
            this.m_startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.m_playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is taken only when there is no saved state, so a rotation does
            // not restart the track.
            this.m_autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Examples: a first launch from the launcher gives true; a launch with fromNotification
        // true gives false, leaving the service as it is; any recreation gives false.
        this.m_autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no new request is sent; PlaylistManagerReceiver
        // takes the list when it arrives.
        if (!Radio264232_PlaylistManager.isLoading(this)) {
            this.m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264232_track_types, R.array.Radio264232_track_files);
            if (this.m_playlistIsExpandable) {
                this.m_needRefreshAction = true;
                // The max age is 86400000 ms (one day) on a normal start and 0 when the info
                // dialog was showing or loading. The manager decides what each age means for the
                // saved file.
                this.loadPlaylistFile(!this.m_showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                // A non-expandable list is built synchronously from the four resource arrays, so
                // it can be shown right away.
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio264232_track_files, R.array.Radio264232_track_titles, R.array.Radio264232_track_descriptions, R.array.Radio264232_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from saved preferences through getDefaultShuffleMode, while repeat
                // starts OFF.
                loaded.shuffleMode = this.getDefaultShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.m_playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // While a load is running, both flags are recomputed only on a fresh start; after
                // recreation the saved values read above stand.
                this.m_needRefreshAction = this.m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264232_track_types, R.array.Radio264232_track_files);
            }
            // If the manager is expanding, the refresh entry shows its action view, or the request
            // is recorded until the menu exists.
            if (Radio264232_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is read once here.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.m_rotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Writes the same keys onCreate reads, so the two methods must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.m_pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.m_pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", this.m_lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.m_showingTrackInfo);
        // The scroll is captured only while the info dialog shows; otherwise the key is absent and
        // onCreate falls back to 0.
        if (this.m_showingTrackInfo && this.m_trackInfoView != null) {
            View view = this.m_trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.m_trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.m_trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.m_trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.m_trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.m_trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.m_trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.m_trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.m_trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.m_startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.m_needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.m_playlistIsExpandable);
        savedInstanceState.putString("StatusText", this.m_statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.m_retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time the activity becomes visible: binds the player service, registers the three
     * local receivers, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.m_playerType = PodcastPreferences.getPlayerType(this);
        // m_bindRequested stops a second bind while the first connection is still pending.
        if (!this.m_serviceBound && !this.m_bindRequested) {
            this.m_bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, and the START action and player type
            // extra travel in the bind intent. The connection result arrives later in
            // m_playerConnection.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.m_playerConnection, BIND_AUTO_CREATE);
        }
        if (this.m_audioServiceReceiver == null) {
            // Receives the player's state, now-playing text, position, track-change and error
            // broadcasts. LocalBroadcastManager keeps them within this app.
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.m_audioServiceReceiver = new AudioServiceReceiver();
            if (this.m_audioServiceReceiver != null) {
                this.m_broadcastManager.registerReceiver(this.m_audioServiceReceiver, intentFilter);
            }
        }
        if (this.m_ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.m_ringtoneReceiver = new SetRingtoneReceiver();
            if (this.m_ringtoneReceiver != null) {
                this.m_broadcastManager.registerReceiver(this.m_ringtoneReceiver, intentFilter);
            }
        }
        if (this.m_playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand requests, plus its errors.
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.m_playlistReceiver = new PlaylistManagerReceiver();
            if (this.m_playlistReceiver != null) {
                this.m_broadcastManager.registerReceiver(this.m_playlistReceiver, intentFilter);
            }
        }
        // Updates the controls at once when a service reference is already held; otherwise
        // onServiceConnected does it.
        this.refreshNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position, player state and current track are written every time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.m_retainedInstance = false;
    }

    /**
     * Tears down roughly in reverse order of onStart. It saves an expandable playlist unless a
     * save is already running, cancels the cache sync, unbinds and unregisters, stops the blink
     * and the position loop, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // isSaving prevents a second save request while the manager is still writing.
        if (this.m_playlistIsExpandable && !Radio264232_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.m_cacheSyncTask != null) {
            this.m_cacheSyncTask.cancel(true);
            this.m_cacheSyncTask = null;
        }
        // Clearing m_bindRequested together with the bound flag lets the next onStart bind again.
        if (this.m_serviceBound) {
            this.unbindService(this.m_playerConnection);
            this.m_serviceBound = false;
            this.m_bindRequested = false;
        }
        if (this.m_audioServiceReceiver != null) {
            this.m_broadcastManager.unregisterReceiver(this.m_audioServiceReceiver);
            this.m_audioServiceReceiver = null;
        }
        if (this.m_ringtoneReceiver != null) {
            this.m_broadcastManager.unregisterReceiver(this.m_ringtoneReceiver);
            this.m_ringtoneReceiver = null;
        }
        if (this.m_playlistReceiver != null) {
            this.m_broadcastManager.unregisterReceiver(this.m_playlistReceiver);
            this.m_playlistReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        this.stopTimeBlink();
        if (this.m_seekBar != null) {
            // The position loop may be posted on either view, so it is removed from both.
            this.m_seekBar.removeCallbacks(this.m_sourceUpdater);
        }
        if (this.m_timeCurrentView != null) {
            this.m_timeCurrentView.removeCallbacks(this.m_sourceUpdater);
        }
        // Nulling the title view makes the next refreshNowPlaying write the service's now-playing
        // text, because that method sets the title only when this reference is null. The seek bar
        // is looked up again by resetProgress.
        this.m_trackTitleView = null;
        this.m_seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        if (this.m_trackInfoTask != null) {
            this.m_trackInfoTask.cancel(true);
            this.m_trackInfoTask = null;
        }
        this.m_pendingTrack = null;
        this.m_audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists act here, and the manager's status picks the step. EXPANDED starts
     * a new expansion, SAVED reloads the saved file with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.m_playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264232_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved file, no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast by replacing m_playlist, and
     * PLAYLIST_NOT_LOADED by starting expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.LOAD", null, this, Radio264232_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager. An empty playlist with this screen's modes is
     * placed in the manager's static slot before the intent is sent. The intent names the resource
     * arrays to expand, and SAVE_AFTER_EXPANDING asks for the result to be written to
     * PLAYLIST_FILENAME. The receiver picks the result up on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The application context is used for the service intent. The four array ids are the same
        // ones onCreate uses for a direct build.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264232_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // This second id assignment is the one in force when build() runs.
        expander.id = this.getClass().getName();
        Radio264232_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264232_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264232_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264232_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264232_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows progress on the refresh entry, or defers it until the menu is created.
        this.updateRefreshMenu();
    }

    /**
     * Shows m_playlist in the list, then serves any auto-play request. The adapter is created on
     * first use and given the new playlist on later calls, and the scroll position comes from the
     * "listIndex" preference that savePlaylistState writes.
     */
    private void refreshPlaylistView() {
        if (this.m_recyclerView == null) {
            return;
        }
        if (this.m_recyclerView.getAdapter() == null) {
            this.m_recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.m_playlist, R.layout.audio_list_row_radio264232));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.m_recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.m_playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The default of 0 scrolls to the top when nothing was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.m_layoutManager != null) {
                this.m_layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service. Without the service, the requests
        // stay set for onServiceConnected.
        if (this.m_playlist != null && this.m_audioService != null) {
            if (this.m_autoPlayTrack >= 0) {
                boolean isSame = this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on another playlist.
                if (this.m_audioService.isStopped() || this.m_audioService.isPaused() && !isSame) {
                    this.playTrack(this.m_autoPlayTrack);
                }
                this.m_autoPlayTrack = -1;
            } else {
                // When nothing is pending, the method returns early and leaves the flags alone.
                if (!this.m_autoPlayPending) {
                    return;
                }
                boolean isSame = this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist());
                if (this.m_audioService.isStopped() || this.m_audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so the general request is dropped too once a specific
            // track was tried.
            this.m_autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named file. Scroll position and player state go to
     * getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the saved "PLAYLIST_MODE" name, then the current
     * playlist's mode, then the service's mode, then SEQUENTIAL. A saved name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        String saved = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (this.m_playlist != null) {
                return this.m_playlist.shuffleMode;
            }
            if (this.m_audioService != null) {
                return this.m_audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the name under "PLAYLIST_MODE" so getDefaultShuffleMode returns
     * it later; commit writes synchronously. A null or empty message shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.m_playlist != null) {
            this.m_playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.m_audioService != null) {
            playlist = this.m_audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and straight into m_playlist, then
     * is stored under "REPEAT_MODE". onClick cycles from the playlist's field, so m_playlist must
     * receive the mode for the next tap to advance.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.m_audioService != null) {
            this.m_audioService.setRepeatMode(repeatMode);
        }
        if (this.m_playlist != null) {
            this.m_playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key or a tap outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions take true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the action and track, then explains why system settings access is needed. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes the
     * action. Any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int action, int itemIndex) {
        this.m_pendingPermissionAction = action;
        this.m_pendingPermissionItem = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio264232.this.m_pendingPermissionAction = -1;
                        Radio264232.this.m_pendingPermissionItem = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio264232.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio264232.this.m_pendingPermissionAction = -1;
                        Radio264232.this.m_pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio264232.this.m_pendingPermissionAction = -1;
                Radio264232.this.m_pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * granted, the sound is set at once. Otherwise it is requested with the action as request
     * code, so onRequestPermissionsResult can map the answer back. The pending pair is cleared
     * here only on the immediate path.
     */
    private void requestSoundPermissionAndSet(int action, int itemIndex) {
        this.m_pendingPermissionAction = action;
        this.m_pendingPermissionItem = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation is shown first. Only its
            // positive button requests the permission. Negative, other buttons and cancel drop the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio264232.this.m_pendingPermissionAction = -1;
                                Radio264232.this.m_pendingPermissionItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio264232.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio264232.this.m_pendingPermissionAction);
                                return;
                            }
                            default: {
                                Radio264232.this.m_pendingPermissionAction = -1;
                                Radio264232.this.m_pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio264232.this.m_pendingPermissionAction = -1;
                        Radio264232.this.m_pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request goes out straight away; the pending pair
            // stays set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            return;
        }
        // Actions map to sound types 1, 2 and 4, the values getRingtoneTypeName accepts. Example:
        // action 3 (alarm) calls setSoundFromItem with type 4, which is named by the alarm_sound
        // string.
        switch (action) {
            case 1: {
                this.setSoundFromItem(itemIndex, 1);
                break;
            }
            case 2: {
                this.setSoundFromItem(itemIndex, 2);
                break;
            }
            case 3: {
                this.setSoundFromItem(itemIndex, 4);
                break;
            }
            default:
                break;
        }
        this.m_pendingPermissionAction = -1;
        this.m_pendingPermissionItem = -1;
    }

    /**
     * Request code 50 is the write settings screen, and on return the permission is checked again.
     * If it is now granted and a track is pending, the flow continues to the storage step;
     * otherwise the pending pair is dropped. Other codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.m_pendingPermissionAction != -1 && this.m_pendingPermissionItem != -1) {
                    this.requestSoundPermissionAndSet(this.m_pendingPermissionAction, this.m_pendingPermissionItem);
                }
            } else {
                this.m_pendingPermissionAction = -1;
                this.m_pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * An empty grantResults array counts as not granted.
     * The pending values are cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending action, so 1, 2 and 3 map to sound types 1, 2 and 4 as
        // in requestSoundPermissionAndSet. A denial just skips the call.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.m_pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.m_pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.m_pendingPermissionItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.m_pendingPermissionAction = -1;
        this.m_pendingPermissionItem = -1;
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is returned. It
     * hides the ringtone entry and makes setSoundFromItem refuse a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh entry's action view when the item exists, and otherwise sets
     * m_startProgressWhenActionReady. Example: expandPlaylist running from onRestart before the
     * menu is built leaves the flag set, and onCreateOptionsMenu later finds it and calls this
     * method again.
     */
    private void updateRefreshMenu() {
        boolean startLater;
        if (this.m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.m_refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.m_startProgressWhenActionReady = startLater;
    }

    /**
     * Collapses the refresh action and cancels any deferred expansion, so a later menu build does
     * not show it.
     */
    private void hideRefreshMenu() {
        if (this.m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.m_refreshMenuItem);
        }
        this.m_startProgressWhenActionReady = false;
    }

    /**
     * True only when the service is held, a playlist exists, and the service's playlist is the
     * same playlist. Broadcast handling and control updates are skipped otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return this.m_audioService != null && this.m_playlist != null && this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist());
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.m_toast == null) {
                this.m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.m_toast != null) {
                this.m_toast.setText(message);
                this.m_toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position, rebuilds the playlist through the manager, and logs
            // a Refresh event.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264232");
                handled = true;
                break;
            }
            // The shuffle entries pass a null message, so they show no toast.
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_single: {
                if (this.m_playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.m_playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.m_playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (this.m_audioService != null) {
                    this.startService(new Intent(this.m_audioService.getStopAction(), null, this, this.m_audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Traced: with a track in the service and now-playing text "Song", the share text is
            // listening_to("Song"), and a remote item adds a space and its uri. With no service
            // track but a current index, buildNowPlayingText describes that item. An empty result
            // falls back to listening_to with the station name.
            case R.id.share: {
                String text = "";
                if (this.m_audioService != null && this.m_audioService.hasTrack()) {
                    String nowPlaying = this.m_audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.m_audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.m_playlist != null && this.m_playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.m_playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.m_defaultStatusIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These are managed dialogs: id 2 is the track info dialog and id 3 is the progress dialog
     * shown while info loads. Each is created once and kept until removeDialog, and
     * onPrepareDialog runs before every show to do the filling and fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in m_trackInfoView because onPrepareDialog and
                // onSaveInstanceState need to reach its children.
                this.m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.m_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so onPrepareDialog stops filling the
                        // dialog and the saved state no longer marks it as shown.
                        Radio264232.this.m_showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264232.this.m_showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, because the lookups report only a result and no progress.
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, drops the pending
                        // track, and removes the dialog so it is built afresh next time. Without a
                        // running task nothing is done.
                        if (Radio264232.this.m_trackInfoTask != null) {
                            Radio264232.this.m_trackInfoTask.cancel(true);
                            Radio264232.this.m_trackInfoTask = null;
                            Radio264232.this.m_pendingTrack = null;
                            Radio264232.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 gets the stored info fields, and dialog 3 starts the lookup for m_pendingTrack.
     * Because m_pendingTrack is restored in onCreate, preparing dialog 3 again after recreation
     * starts the lookup again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.m_showingTrackInfo && this.m_trackInfoView != null) {
                    TextView textView = (TextView) this.m_trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = this.m_trackInfoTitle != null && this.m_trackInfoTitle.length() > 0 ? this.m_trackInfoTitle : this.getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = this.m_trackInfoView.findViewById(R.id.artist_heading);
                    View divider = this.m_trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.m_trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description follow one pattern. A
                    // non-empty value shows its text with heading and divider; an empty or null
                    // value hides all three with GONE, so no gap is left.
                    if (this.m_trackInfoArtist != null && this.m_trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.m_trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.m_trackInfoView.findViewById(R.id.album_heading);
                    divider = this.m_trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.m_trackInfoView.findViewById(R.id.album_text);
                    if (this.m_trackInfoAlbum != null && this.m_trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.m_trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.m_trackInfoView.findViewById(R.id.year_heading);
                    divider = this.m_trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.m_trackInfoView.findViewById(R.id.year_text);
                    if (this.m_trackInfoYear != null && this.m_trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.m_trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.m_trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = this.m_trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.m_trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.m_trackInfoShoutcast != null && this.m_trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.m_trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.m_trackInfoView.findViewById(R.id.description_heading);
                    divider = this.m_trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.m_trackInfoView.findViewById(R.id.description_text);
                    if (this.m_trackInfoDescription != null && this.m_trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.m_trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.m_trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio264232.this.m_trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // There are three lookups by item kind: live streams query stream info, assets are
                // read from the app's packaged assets, and anything else is fetched by uri. Each
                // path ends in showTrackInfo or in the listener below, both of which remove dialog
                // 3 and show dialog 2.
                final AudioItem audioItem = this.m_pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose address already failed skips the lookup and shows empty
                        // stream info at once.
                        if (this.hasNewHtml(audioItem.uri)) {
                            this.m_pendingTrack = audioItem;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // A null result is treated as empty info, which showTrackInfo
                                    // renders with the plain title.
                                    Radio264232.this.showTrackInfo(audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // When the stream lookup yields no info, its address is kept
                                    // in m_lastBadHtml. It is saved with the instance state under
                                    // "LastBad7Html".
                                    if (html != null) {
                                        Radio264232.this.m_lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.m_trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        this.showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                    this.m_pendingTrack = audioItem;
                    // Listener shared by the asset and remote lookups.
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The task and pending track are cleared at once. The dialog work is
                            // posted to m_handler so it runs on the UI thread whichever thread
                            // calls back.
                            Radio264232.this.m_trackInfoTask = null;
                            Radio264232.this.m_pendingTrack = null;
                            if (Radio264232.this.m_handler != null) {
                                Radio264232.this.m_handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Radio264232.this.removeDialog(3);
                                        Radio264232.this.m_trackInfoTitle = audioItem.title;
                                        // File tracks have no stream statistics, so that section
                                        // is hidden; a missing result leaves artist, album and
                                        // year empty and hidden.
                                        Radio264232.this.m_trackInfoShoutcast = "";
                                        Radio264232.this.m_trackInfoArtist = info != null ? info.artist : "";
                                        Radio264232.this.m_trackInfoAlbum = info != null ? info.album : "";
                                        Radio264232.this.m_trackInfoYear = info != null ? info.year : "";
                                        Radio264232.this.m_trackInfoDescription = audioItem.description;
                                        Radio264232.this.m_trackInfoScrollY = 0;
                                        Radio264232.this.m_showingTrackInfo = true;
                                        Radio264232.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.m_trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.m_playlist != null ? this.m_playlist.folder : null;
                            // Path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.m_trackInfoTask = null;
                            this.m_pendingTrack = null;
                            if (this.m_handler != null) {
                                this.m_handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Radio264232.this.showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any item that is neither a live stream nor an asset is looked up by uri with
                    // RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    this.m_trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // When there is no pending track, for example after a cancel, the progress dialog
                // is removed. The removal is posted so it happens after this prepare call returns.
                if (this.m_handler != null) {
                    this.m_handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Radio264232.this.removeDialog(3);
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
     * True for any non-null address other than the last one that failed. null gives false, which
     * sends a live stream straight to empty info.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.m_lastBadHtml);
    }

    /**
     * Fills the info fields from stream data and shows dialog 2. It is called from task callbacks,
     * so all dialog work is posted to m_handler. The task and pending track are cleared first, so
     * a cancel after this finds nothing to stop.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.m_trackInfoTask = null;
        this.m_pendingTrack = null;
        if (this.m_handler != null) {
            this.m_handler.post(new Runnable() {

                @Override
                public void run() {
                    Radio264232.this.removeDialog(3);
                    String shoutcastText;
                    // StreamInfo.empty() is compared by identity, so only the instance that method
                    // returns counts as no data. With data, the song title is added after a blank
                    // line: item "Station" and song "News" give "Station", two line separators,
                    // then "News".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        Radio264232.this.m_trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
                        // The stream section has five lines: online or offline (a status of 0 is
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(Radio264232.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(Radio264232.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                                .append(Radio264232.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
                                .append(Radio264232.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
                                .append(Radio264232.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    } else {
                        Radio264232.this.m_trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Radio264232.this.m_trackInfoShoutcast = shoutcastText;
                    // Streams carry no artist, album or year here, so those sections are hidden.
                    Radio264232.this.m_trackInfoArtist = "";
                    Radio264232.this.m_trackInfoAlbum = "";
                    Radio264232.this.m_trackInfoYear = "";
                    Radio264232.this.m_trackInfoDescription = audioItem.description;
                    Radio264232.this.m_trackInfoScrollY = 0;
                    Radio264232.this.m_showingTrackInfo = true;
                    Radio264232.this.showDialog(2);
                    Radio264232.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item. Traced: title "T", artist "A", album "B", year "Y" give
     * "T (A, B, Y)"; with only a year it gives "T (Y)"; with none of the three, just "T". A remote
     * item adds a space and its uri, and with no title the uri alone is used. The result always
     * goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only when at least one detail exists, and each
                    // detail after the first is preceded by ", ".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    // Keeps the service's playlist position in step with a newly loaded copy of this playlist.
    private void syncPlaylistWithService(Playlist playlist) {
        // Runs after the manager delivers a new copy. If the service holds a different playlist,
        // it is left alone. If the service holds this playlist as another object, the new copy
        // takes over its current index and player state before the service is given the new copy.
        if (this.m_audioService != null && playlist != null) {
            Playlist servicePlaylist = this.m_audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's own index is kept when it points at the item the service is
                // playing. Otherwise the playing item is searched for in the new copy, first as an
                // item and then by uri. Example: index -1 with the current item at position 5 of
                // the new copy sets index 5. An index that is not valid for the new copy is not
                // applied.
                if (!servicePlaylist.matches(this.m_playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.m_audioService.getCurrentItem())) {
                        AudioItem currentItem = this.m_audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // When the service has a playlist, the copy takes the service's playback state
                // even if the two lists match.
                playlist.playerState = this.m_audioService.getState();
            }
            // Also reached when the service has no playlist; it then simply receives the new copy.
            this.m_audioService.setPlaylist(playlist);
            this.m_audioService.playerType = 3;
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the path the service
     * resolves for it exists on disk.
     */
    private boolean hasCachedFile(String path) {
        return this.m_cacheService != null && path != null && path.length() > 0 && new File(this.m_cacheService.getFilePath(path)).exists();
    }

    /**
     * Stopping leaves the text visible, since the blink may stop on its hidden phase. Both the
     * stop and the reset are skipped while the time view has not been found.
     */
    private void stopTimeBlink() {
        if (this.m_blinker != null && this.m_timeCurrentView != null) {
            this.m_blinker.stop();
            this.m_timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.m_blinker != null) {
            this.m_blinker.start();
        }
    }

    /**
     * Sets the seek bar and time text back to zero. The seek bar is looked up again here, since
     * onStop dropped it.
     */
    private void resetProgress() {
        if (this.m_seekBar == null) {
            this.m_seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.m_seekBar != null) {
            this.m_seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Handles the transport and indicator buttons, keyed on view id. prev and next act on the
     * service when it plays this playlist; otherwise they only move the selection in m_playlist
     * and redraw the list, without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.m_audioService != null) {
                // Play first hands m_playlist to the service, then asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                this.m_audioService.setPlaylist(this.m_playlist);
                this.m_audioService.playerType = 3;
                Intent intent = new Intent(this.m_audioService.getPlayAction(), null, this, this.m_audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.m_playlist != null ? this.m_playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264232");
            }
        } else if (viewId == R.id.pause) {
            if (this.m_audioService != null) {
                this.startService(new Intent(this.m_audioService.getPauseAction(), null, this, this.m_audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.m_audioService != null) {
                this.startService(new Intent(this.m_audioService.getStopAction(), null, this, this.m_audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.m_audioService.getPreviousAction(), null, this, this.m_audioService.getClass()));
            } else if (this.m_playlist != null) {
                this.m_playlist.previous();
                RecyclerView.Adapter adapter = this.m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.m_audioService.getNextAction(), null, this, this.m_audioService.getClass()));
            } else if (this.m_playlist != null) {
                this.m_playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles against getDefaultShuffleMode: SEQUENTIAL becomes SHUFFLE, and any
            // other mode becomes SEQUENTIAL.
            if (this.getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A null playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.m_playlist != null && this.m_playlist.repeatMode != null ? this.m_playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Menu items carry the track position as item id and the action as group id. Group 6 opens
     * track info, 1 to 3 set a sound, and 4 shares. 11 to 19 cover download and play, queue
     * download, cancel download, play, pause, stop, reset and delete. An item id of -1 or an
     * unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean mayHaveChanges = false;
                // The exits differ. break outer leaves both switches and reaches the final return
                // true with no logging. A plain break inside the inner switch (groups 14 and 15,
                // and group 11 once a download is requested) reaches the Play analytics event
                // first.
                outer: switch (groupId) {
                    case 1:
                        // The sound groups need write settings access first, and with it they go
                        // on to the storage permission step. When a group is not allowed, break
                        // leads to return true with no action.
                        if (this.m_ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestSoundPermissionAndSet(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.m_notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestSoundPermissionAndSet(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.m_alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestSoundPermissionAndSet(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.m_shareAllowed) {
                            // Single-row share, with the same fallback as the options-menu share.
                            // If no intent could be built, a toast explains why and the method
                            // still returns true.
                            if (this.m_playlist != null) {
                                AudioItem audioItem = this.m_playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.m_defaultStatusIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.m_playlist != null) {
                                    AudioItem audioItem = this.m_playlist.getItem(itemId);
                                    // Download and play applies only to downloadable items that
                                    // are not live streams.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Builds a PLAY intent for this track index and playlist
                                        // id, with the manager's action prefix, the title, and a
                                        // pending LOAD of the saved playlist file, and wraps it
                                        // for the cache service. The two RequestCodes.next values
                                        // keep the two PendingIntents from matching each other.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlist = this.m_playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264232_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio264232_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With a bound cache service the download call goes to
                                            // it directly. Otherwise a DOWNLOAD intent starts the
                                            // service, carrying the same play intent with autoplay
                                            // set.
                                            if (this.m_cacheService != null) {
                                                this.m_cacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only if PendingIntent.getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            case 12:
                                if (this.m_playlist != null) {
                                    AudioItem audioItem = this.m_playlist.getItem(itemId);
                                    // Queues a download without autoplay, with the same
                                    // direct-or-intent choice as group 11.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.m_cacheService != null) {
                                            this.m_cacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                // Cancel needs a bound cache service; there is no intent fallback.
                                if (this.m_playlist != null && this.m_cacheService != null) {
                                    AudioItem audioItem = this.m_playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.m_cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // playlist the service holds; on other rows they do nothing.
                                if (this.m_audioService != null && this.m_playlist != null
                                        && this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist()) && this.m_playlist.isCurrentIndex(itemId)) {
                                    this.m_audioService.playerType = 3;
                                    this.m_audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.m_audioService.getPauseAction(), null, this, this.m_audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (this.m_audioService != null && this.m_playlist != null
                                        && this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist()) && this.m_playlist.isCurrentIndex(itemId)) {
                                    this.m_audioService.playerType = 3;
                                    this.m_audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.m_audioService.getStopAction(), null, this, this.m_audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 18:
                                // Reset stops playback when the row is the current track, and sets
                                // the cached progress of the row's uri to 0 if the cache service
                                // is bound. Either change redraws the list.
                                if (this.m_audioService != null && this.m_playlist != null) {
                                    if (this.m_playlist.isSamePlaylist(this.m_audioService.getPlaylist()) && this.m_playlist.isCurrentIndex(itemId)) {
                                        this.m_audioService.playerType = 3;
                                        this.m_audioService.setAutoPlay(false);
                                        this.m_audioService.stopPlayback();
                                        if (this.m_cacheService != null) {
                                            this.m_cacheService.updateProgress(this.m_playlist.getUri(itemId), 0);
                                        }
                                        mayHaveChanges = true;
                                    } else if (this.m_cacheService != null) {
                                        this.m_cacheService.updateProgress(this.m_playlist.getUri(itemId), 0);
                                        mayHaveChanges = true;
                                    }
                                    if (mayHaveChanges) {
                                        RecyclerView.Adapter adapter = this.m_recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                if (this.m_playlist != null) {
                                    AudioItem audioItem = this.m_playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        // Delete calls the bound cache service directly, or sends
                                        // a DELETE intent that starts it.
                                        if (this.m_cacheService != null) {
                                            this.m_cacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264232");
                        return true;
                    }
                }
            } else if (this.m_playlist != null) {
                AudioItem audioItem = this.m_playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.m_pendingTrack = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state name and current index.
     * When no row is fully visible the layout manager returns -1, which is stored as 0. Nothing is
     * saved when the layout manager is missing.
     */
    private void savePlaylistState() {
        if (this.m_layoutManager != null) {
            int listIndex = this.m_layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.m_playlist != null) {
                        editor.putString("playerState", this.m_playlist.playerState.name());
                        editor.putInt("currentTrack", this.m_playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as the recycler's -1 for a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264232");
    }

    /**
     * Adds entries for a valid row: the item id is the row position, and the group id names the
     * action handled in onContextItemSelected. Track info needs an item, the ringtone entry also
     * needs telephony, and the other entries follow their allowed flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.m_playlist != null && this.m_playlist.isValidIndex(position)) {
            AudioItem audioItem = this.m_playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.m_ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.m_notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.m_alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.m_shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects a track and asks the service to play it. The item is read from the adapter. Nothing
     * is sent when the adapter has no item at that index or no service is held, though the
     * playlist index is still updated. m_recyclerView must be set.
     */
    private void playTrack(int index) {
        if (this.m_playlist != null) {
            this.m_playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.m_recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(index) : null;
        if (audioItem != null && this.m_audioService != null) {
            this.m_audioService.setPlaylist(this.m_playlist);
            this.m_audioService.playerType = 3;
            this.m_audioService.setAutoPlay(false);
            Intent intent = new Intent(this.m_audioService.getPlayAction(), null, this, this.m_audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes refreshNowPlaying write the new track's title.
            this.m_trackTitleView = null;
            // Without a bound service, the play intent is also used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!this.m_serviceBound) {
                this.m_bindRequested = true;
                this.bindService(intent, this.m_playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.refreshNowPlaying();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the title, elapsed time and play/pause buttons from the service, only while it plays
     * this playlist. The title is written only when m_trackTitleView is null, as after onStop or
     * playTrack; other title changes come through broadcasts.
     */
    private void refreshNowPlaying() {
        if (this.m_audioService != null && this.isPlayingThisPlaylist()) {
            if (this.m_audioService.hasTrack()) {
                if (this.m_trackTitleView == null) {
                    this.setTrackTitle(this.m_audioService.getNowPlayingText());
                }
                int position = this.m_audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.m_audioService.isPlaying() && this.m_timeCurrentView != null) {
                    // Removing the callback first keeps a single position loop; without it, each
                    // call while playing would add another.
                    this.m_timeCurrentView.removeCallbacks(this.m_sourceUpdater);
                    this.m_timeCurrentView.postDelayed(this.m_sourceUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.m_audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.m_timeCurrentView == null) {
            this.m_timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.m_timeCurrentView != null) {
            this.m_timeCurrentView.setText(text);
        }
    }

    /**
     * Pause shows only while this playlist is playing; otherwise play shows, so when both buttons
     * exist exactly one is visible. The buttons are looked up again if the fields are empty.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.m_playButton == null) {
            this.m_playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.m_playButton != null) {
            if (showPause) {
                this.m_playButton.setVisibility(View.GONE);
            } else {
                this.m_playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.m_pauseButton == null) {
            this.m_pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.m_pauseButton != null) {
            if (showPause) {
                this.m_pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.m_pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist is present, the index is
     * valid and has an item, the item is not a live stream, and, for a ringtone (type 1), that the
     * device has telephony. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.m_playlist != null) {
                AudioItem audioItem = this.m_playlist.isValidIndex(itemIndex) ? this.m_playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.m_playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4; anything else throws IllegalArgumentException. Case 4 is last, so
     * it needs no break.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
            }
        }
        return this.getString(resId);
    }

    /**
     * The text is stored before the view lookup, so saved state and the Stopped handling see it
     * even when no title view exists.
     */
    private void setTrackTitle(String title) {
        this.m_statusText = title;
        if (this.m_trackTitleView == null) {
            this.m_trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.m_trackTitleView != null) {
            this.m_trackTitleView.setText(title);
        }
    }

    /**
     * The refresh item is kept only for expandable playlists; a pending progress start is applied
     * once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays as an always-visible action with a share icon; when it is not wanted, it is
        // removed.
        if (this.m_shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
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
        if (this.m_needRefreshAction) {
            this.m_refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.m_startProgressWhenActionReady) {
                this.updateRefreshMenu();
            }
        } else {
            this.m_refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A swatch of -1 means none, so the controls keep their background. The text colour is passed
     * on, where -1 selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.m_toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.m_toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    /**
     * Sets the base colour from the argument, or from the toolbar theme's text colour when the
     * argument is -1. If there is no toolbar theme and the argument is -1, the previous base
     * colour stays. The base colour is then applied to the play, pause and stop icons with SRC_IN,
     * which keeps each icon's shape but replaces its colour, and to the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.m_toolbarBaseColor = color;
            }
        } else {
            this.m_toolbarBaseColor = color;
        }
        // m_toolbarTint starts as the base colour and becomes the theme's accent colour when a
        // toolbar theme exists.
        this.m_toolbarTint = this.m_toolbarBaseColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.m_toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.m_toolbarBaseColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.m_toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.m_toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.m_toolbarBaseColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.m_toolbarBaseColor);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.stop)) != null) {
            imageView.setColorFilter(this.m_toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves m_playlist through the manager; the list is placed in the manager's static slot before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.SAVE", null, this, Radio264232_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio264232_PlaylistManager.setCurrentPlaylist(this.m_playlist);
        this.startService(intent);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results and swaps m_playlist for the list it delivers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before m_playlist is replaced, since it compares against the old list.
                // The service is updated only when it has no playlist or holds this same one.
                if (Radio264232.this.m_audioService != null
                        && (Radio264232.this.m_audioService.getPlaylist() == null || Radio264232.this.m_audioService.getPlaylist().isSamePlaylist(Radio264232.this.m_playlist))) {
                    updateService = true;
                }
                // Every load keeps the current repeat mode and sets shuffle to the default mode,
                // whatever the file held. The list is then synced with the service, shown, and
                // saved straight back through the playlist manager.
                Playlist.RepeatMode repeatMode = Radio264232.this.m_playlist != null && Radio264232.this.m_playlist.repeatMode != null ? Radio264232.this.m_playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio264232.this.getDefaultShuffleMode();
                // The list is read from the manager's static slot, not from the broadcast. A null
                // slot leaves everything unchanged.
                Playlist playlist = Radio264232_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio264232.this.m_playlist = playlist;
                    Radio264232.this.m_playlist.repeatMode = repeatMode;
                    Radio264232.this.m_playlist.shuffleMode = shuffleMode;
                    Radio264232.this.syncPlaylistWithService(Radio264232.this.m_playlist);
                    Radio264232.this.refreshPlaylistView();
                    // Saving right after the load writes back the list with the modes just set.
                    Radio264232.this.savePlaylist();
                    if (updateService) {
                        Radio264232.this.m_audioService.setPlaylist(Radio264232.this.m_playlist);
                        Radio264232.this.m_audioService.playerType = 3;
                    }
                    Radio264232.this.refreshNowPlaying();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blink.
                    if (Radio264232.this.m_audioService != null && Radio264232.this.isPlayingThisPlaylist()
                            && Radio264232.this.m_audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264232.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file was not loaded, the list is rebuilt from the resource arrays.
                Radio264232.this.expandPlaylist();
                return;
            }
            // Same steps as a load, without savePlaylist, since the expand request already asked
            // the manager to save. The refresh progress is collapsed even when no list came back.
            if ("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio264232.this.m_audioService != null
                        && (Radio264232.this.m_audioService.getPlaylist() == null || Radio264232.this.m_audioService.getPlaylist().isSamePlaylist(Radio264232.this.m_playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Radio264232.this.m_playlist != null && Radio264232.this.m_playlist.repeatMode != null ? Radio264232.this.m_playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio264232.this.getDefaultShuffleMode();
                Playlist playlist = Radio264232_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio264232.this.m_playlist = playlist;
                    Radio264232.this.m_playlist.repeatMode = repeatMode;
                    Radio264232.this.m_playlist.shuffleMode = shuffleMode;
                    Radio264232.this.syncPlaylistWithService(Radio264232.this.m_playlist);
                    Radio264232.this.refreshPlaylistView();
                    if (updateService) {
                        Radio264232.this.m_audioService.setPlaylist(Radio264232.this.m_playlist);
                        Radio264232.this.m_audioService.playerType = 3;
                    }
                }
                Radio264232.this.hideRefreshMenu();
                return;
            }
            // Saved needs no action. For errors, the STATUS extra names a PlaylistStatus: an
            // expanding error collapses the refresh progress, while save and load errors change
            // nothing.
            if (!"com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio264232.this.hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored unless the
     * service is on this playlist, so playback of another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getAction();
            if (!Radio264232.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(value)) {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // zeroes the position.
                    case Preparing: {
                        if (Radio264232.this.m_audioService != null) {
                            Radio264232.this.setTrackTitle(Radio264232.this.m_audioService.getNowPlayingText());
                        }
                        Radio264232.this.updatePlayPauseButtons(true);
                        Radio264232.this.stopTimeBlink();
                        if (Radio264232.this.m_seekBar != null) {
                            Radio264232.this.m_seekBar.setProgress(0);
                        }
                        Radio264232.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the position, shows play, stops the blink, and blanks the
                    // title unless it is the no_track text. Example: "Song" becomes "", while the
                    // no_track text stays.
                    case Stopped: {
                        Radio264232.this.resetProgress();
                        Radio264232.this.updatePlayPauseButtons(false);
                        Radio264232.this.stopTimeBlink();
                        if (Radio264232.this.m_statusText != null && !Radio264232.this.m_statusText.equals(Radio264232.this.getString(R.string.no_track))) {
                            Radio264232.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio264232.this.refreshNowPlaying();
                        Radio264232.this.updatePlayPauseButtons(true);
                        Radio264232.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the time blink.
                    case Paused: {
                        Radio264232.this.updatePlayPauseButtons(false);
                        Radio264232.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Radio264232.this.m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(value)) {
                if (Radio264232.this.m_seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264232.this.m_seekBar.setProgress(position);
                    Radio264232.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264232.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(value)) {
                value = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while stopped becomes
                // blank unless the title currently shows no_track. Example: stopped with title
                // "Song" and new text "Other" sets "".
                if (value == null || value.length() == 0) {
                    value = Radio264232.this.getString(R.string.no_track);
                } else if (Radio264232.this.m_audioService != null && Radio264232.this.m_audioService.getState() == AudioService.PlaybackState.Stopped && Radio264232.this.m_statusText != null && !Radio264232.this.m_statusText.equals(Radio264232.this.getString(R.string.no_track))) {
                    value = "";
                }
                Radio264232.this.setTrackTitle(value);
            } else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(value) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(value) && (value = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE")) != null) {
                Radio264232.this.setTrackTitle(value);
            }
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

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services the task reads; it must be set before execute.
         */
        Radio264232 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.m_playlist;
            boolean changed = false;
            if (playlist != null && activity.m_cacheService != null) {
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.m_audioService != null) {
                    boolean isCurrentPlaylist = activity.m_playlist.isSamePlaylist(activity.m_audioService.getPlaylist());
                    // isCurrentItem is acted on only together with isCurrentPlaylist. So for
                    // another playlist, every PLAYING or STREAMING entry becomes STOPPED and none
                    // takes a live state.
                    AudioItem currentItem = isCurrentPlaylist ? activity.m_audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.m_playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.m_playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.m_cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.m_cacheService.getItem(uri);
                                // A cached entry is unmarked when its file is gone or
                                // storageAvailable is false. A DOWNLOADED entry that is not marked
                                // is marked cached if its file exists, and otherwise reset to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.m_cacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.m_cacheService.markCached(uri, true);
                                    } else {
                                        activity.m_cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when downloads are allowed.
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.m_cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.m_cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged through continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.m_audioService.isPlaying()) {
                                    if (activity.m_audioService.isStreaming()) {
                                        service = activity.m_cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.m_cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.m_audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.m_cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-file checks run. continue skips entries
                    // that need no change, so changed is set only after an update.
                    int count = activity.m_playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.m_playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.m_cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.m_cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.m_cacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.m_cacheService.markCached(uri, true);
                                    } else {
                                        activity.m_cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.m_playlist != null) {
                AudioCacheService service = activity.m_cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground. The list is redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.m_recyclerView != null) {
                RecyclerView.Adapter adapter = activity.m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
