/*
 * Shows a radio playlist as a list with play, pause and stop controls, playing through a bound
 * AudioService and downloading through AudioCacheService. The playlist is built at once from
 * resource arrays or, when they need expanding, loaded or expanded by Radio264113_PlaylistManager,
 * whose local broadcasts replace the playlist field and push it to the service. onStart binds the
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Track info runs from a context-menu choice through progress dialog 3 and a
 * background task to dialog 2. Shuffle and repeat choices go to preferences, and dialog and
 * refresh state survive recreation through the Bundle.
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
 * Serves as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so list rows and buttons all route into this class.
 */
public class Radio264113 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean logEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the parent screen under the key
     * "material".
     */
    private static ParentChecker helper = new ParentChecker();

    /**
     * Keys in this activity's own preferences file (getPreferences), written by savePlaybackState;
     * refreshTrackList reads the list index back to restore the scroll position.
     */
    private final static String PREF_INDEX = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * These two keys live in the app-wide file returned by getAppPreferences; the shuffle mode
     * stored under the first is read back by getPlaylistMode, and both are written by the mode
     * setters.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back when the
     * activity is recreated, for example after rotation.
     */
    private final static String STATE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private final static String STATE_TRACKINFO_DIALOG = "ShowingTrackInfo";
    private final static String STATE_BAD7HTML = "LastBad7Html";
    private final static String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Content of the track info dialog (id 2), filled by showTrackInfo or AudioInfoCallback and
     * read by onPrepareDialog; a null or empty value hides that section, except the title, which
     * falls back to a no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description area; captured in onSaveInstanceState, reapplied
     * in onPrepareDialog and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved to the Bundle so
     * a recreated activity knows a fetch was running, and cleared when the result arrives, the
     * fetch fails or the dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch; onDestroy and cancelling dialog 3 call cancel(true) on it, and
     * showTrackInfo clears it when a live stream result comes in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream uri equal to this value is not fetched; onPrepareDialog then shows the dialog
     * at once with StreamInfo.empty(). The value is carried across recreation in the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Root of the layout inflated for dialog 2; onPrepareDialog fills its children and
     * onSaveInstanceState reads the scroll view from it. It stays null until dialog 2 is first
     * created.
     */
    private View trackInfoView;

    /**
     * Passed to StationNames.getName to build the fallback share text when neither the service nor
     * the playlist supplies a description.
     */
    int stationColorId = -1;

    /**
     * Remember the sound action and the row that wait on a permission, so the action can resume in
     * onActivityResult or onRequestPermissionsResult; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even while the title view can't be found, so it can
     * be saved to the Bundle and shown again after recreation.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list shown on screen, null until built or loaded. It can be swapped for the service's
     * own instance in onServiceConnected, or for the manager's result on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, so other code must not hold on to an earlier reference.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list the playlist manager has to expand; it decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshTrackList first has both a playlist and a service consumes and
     * clears it, so at most one auto-start happens.
     */
    private boolean autoPlayOnStart;

    private boolean retainingInstance;
    /**
     * True while dialog 2 is showing or should be shown again; the dialog's OK button and cancel
     * clear it, and it is saved to the Bundle.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item is null until onCreateOptionsMenu keeps it; progressWhenReady records a
     * request to show refresh progress made before then, and needRefreshAction decides whether the
     * item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null value means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * toolbarColor is the background given to the controls bar by onToolbarSwatchReady;
     * primaryColor and accentColor are rewritten by applyThemeColor, and primaryColor keeps its
     * initial value only when applyThemeColor gets -1 and the toolbar theme can't be resolved.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * audioService is set when the binding connects; serviceBinding stops onStart from binding a
     * second time while a bind is pending, and onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until cacheServiceConnection connects; while it is null the context-menu actions send
     * DOWNLOAD or DELETE intents to AudioCacheService with startService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoLoader metadataLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio264113.CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the row context menu; each gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected, and the ringtone entry
     * also needs telephony. shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blinker tick so the current-time text alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; task
     * callbacks use it to reach the dialogs and views.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index from the AutoPlayTrack intent extra, read only on a fresh launch; -1 means none. It
     * takes priority over autoPlayOnStart and is cleared once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate; stays -1 if the window manager or display was
     * unavailable.
     */
    private int rotation = -1;

    /**
     * Runs on the main thread when the AudioService bind from onStart or playTrack completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The service object is reached through the binder's serviceReference; the checks
            // below allow it to be null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Shows the service's state at once, before the playlist hand-over below.
            updatePlaybackUi();

            // Restarts the blinking time that onStop stopped, when the service is paused on this
            // same playlist.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: a non-empty service playlist that isSamePlaylist as
            // ours replaces ours, so the list shows the service's current track and state; an
            // empty or absent one is replaced by ours; a different non-empty one is left alone and
            // ours stays local.
            if(playlist != null && audioService != null)
            {
                Playlist previousPlaylist = audioService.getPlaylist();
                if(previousPlaylist != null && previousPlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(previousPlaylist))
                    {
                        playlist = previousPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(previousPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only when the service is stopped or is paused on another playlist; for
                // example a service paused on this same playlist stays paused when the activity
                // reopens.
                boolean shouldPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over the plain auto-start; both flags are
                // cleared whether or not playback started, so each request acts once.
                if(autoPlayTrack >= 0)
                {
                    if(shouldPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(shouldPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // Points the cache service at its data file and asks it to load this activity's cache
            // file; both file names are fixed strings.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264113_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The metadata loader is dropped together with the cache binding.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Drives the paused-state blink of the time text; it is started when playback pauses on this
     * playlist and stopped on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is found lazily by setCurrentTime, so it can still be null on an
            // early tick.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once per run and writes the position to the seek bar and time text, then
     * reposts itself 1000 ms later while the service is still playing, so the chain ends on its
     * own after pause or stop. Because it can be posted on either the seek bar or the time view,
     * onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads audioService once so the whole run works on one reference even if the field
            // changes meanwhile.
            final AudioService service = audioService;
            if(service != null)
            {
                int position;

                if(seekBar != null)
                {
                    position = service.getPosition();
                    // getPosition gives -1 when there is no position; the time text then shows
                    // 0:00 instead of a formatted time.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(service.isPlaying())
                    {
                        // repeat by posting again to message queue so it's not executed immediately
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated and the repost goes through
                    // currentTimeView.
                    position = service.getPosition();
                    if(position != -1)
                    {
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if(service.isPlaying())
                    {
                        // repeat by posting again to message queue so it's not executed immediately
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Delegates to the shared ParentChecker under the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264113_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // In-process broadcast bus on which the service and playlist manager receivers are
        // registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio264113_activity_title);

        // The controls stub is replaced by radio_controls; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and reports clicks to onClick, which dispatches on the
        // view id; a layout without that button simply leaves it without a listener.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler: the view is used without a null check here, in
        // playTrack and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size doesn't depend on its contents, so adapter changes don't
        // make it re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when the track info dialog or its loading has to be restored
        boolean restoringTrackInfo = false;

        // Restores what onSaveInstanceState wrote; on a fresh launch all these fields keep their
        // defaults.
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACKINFO_DIALOG);
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_BAD7HTML);

            // A fetch that was in flight counts as restoring track info even if dialog 2 wasn't
            // showing, which keeps the playlist load below from using the one-day age.
            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            if(gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL, 0);

            // The saved status text is shown again right away; setTrackTitle also stores it back
            // into statusText.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE_PLAYLIST);
        }

        // The AutoPlayTrack extra is honoured only when there is no saved state, so a recreated
        // activity doesn't restart the requested track.
        Intent intent = getIntent();
        boolean fromNotification = false;

        if(intent != null)
        {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true; a launch carrying
        // fromNotification=true, or any recreation, gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager isn't already loading, the playlist is either requested from the
        // manager (expandable arrays) or built here synchronously from the resource arrays.
        if(!Radio264113_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264113_track_types, R.array.Radio264113_track_files);

            // The max age is 86400000 ms, that is 24 hours, on a normal start and 0 when track
            // info is showing or being restored; the result arrives later through
            // PlaylistManagerReceiver.
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Builds the list directly from the four parallel resource arrays with the saved
                // shuffle mode, repeat off and this class name as id, the same id expandPlaylist
                // gives its template.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264113/radio_playlist_1041433_437239_264113";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264113_track_files, R.array.Radio264113_track_titles, R.array.Radio264113_track_descriptions, R.array.Radio264113_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                // The playlist exists now, so the adapter can be attached at once.
                refreshTrackList();
            }
        }
        else
        {
            // A load is already running, for example one started before recreation: expandability
            // is recomputed only on a fresh launch, since otherwise it came from the Bundle, and
            // the refresh progress is shown again if the manager is expanding.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264113_track_types, R.array.Radio264113_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio264113_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null)
        {
            Display display = windowManager.getDefaultDisplay();
            if(display != null)
            {
                rotation = display.getRotation();
            }
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme; onToolbarSwatchReady
        // may later apply a swatch colour.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned to the toolbar with its icon when shareMenuEnabled is set and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a progress request made
        // before the menu existed (progressWhenReady) is replayed now that the item can be found.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onPause()
    {
        // Persists the scroll position, player state and current index each time the screen leaves
        // the foreground.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info fetch and forgets its item before the activity goes away.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once: serviceBinding is cleared only by onStop after a completed bind.
        // BIND_AUTO_CREATE creates the service if it isn't running, and the START action and
        // player type extra go with the bind intent.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startServiceIntent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);

            startServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if the previous onStop cleared it, so repeated starts
        // don't register twice; through LocalBroadcastManager only broadcasts sent inside this app
        // process arrive.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the outcome of the manager's LOAD, EXPAND and SAVE requests.
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the service if a reference is already held.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back to their JSON file through the manager unless a
        // save is already running.
        if(playlistExpandable && !Radio264113_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loop checks isCancelled on each track.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed bind, then clears both flags so the next onStart binds
        // again.
        if(serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();

        // progressUpdater may be queued on either view, so it is removed from both.
        if(seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes them be looked up again; with trackTitleView null,
        // updatePlaybackUi sets the title from the service on the next update.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any stored progress request.
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart: the ad is refreshed and the manager's
        // saved status picks the next step, EXPANDED starting a new expansion and SAVED a load
        // with a 24-hour max age; any other status does nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio264113_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again once the base class reports the delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // for Context Menus
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the list row, since onCreateItemContextMenu adds each entry with the
        // row index as its id, and the group id selects the action; an id of -1 goes to the base
        // class.
        int index = item.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // set when a playback or download action was started, to report it to analytics
        boolean trackPlay = false;

        switch(item.getGroupId())
        {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without the
            // write-settings grant the request waits in the pending fields until the settings
            // screen returns to onActivityResult; with it, setAsSoundWithPermission still checks
            // the storage permission.
            case 1:
            {
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestSettingsPermission(1, index);
                    }
                }

                break;
            }

            case 2:
            {
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestSettingsPermission(2, index);
                    }
                }

                break;
            }

            case 3:
            {
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        setAsSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestSettingsPermission(3, index);
                    }
                }

                break;
            }

            // Shares the row's description as plain text; a missing playlist or item shows an
            // error toast and nothing is shared.
            case 4:
            {
                if(shareEnabled)
                {
                    int errorResourceId = 0;
                    String shareText = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String title = buildTrackDescription(audioItem);

                            // Falls back to a listening-to line naming the station when the
                            // description is empty.
                            if(title.length() == 0)
                            {
                                title = getString(R.string.listening_to, StationNames.getName(this, stationColorId));
                            }

                            shareText = title;
                        }
                        else
                        {
                            errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResourceId = R.string.error_no_playlist;
                    }

                    Intent shareIntent = null;
                    if(shareText != null)
                    {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else if(errorResourceId != 0)
                    {
                        Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Shows progress dialog 3; the fetch itself starts in onPrepareDialog, which reads the
            // item stored here.
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(3); // STREAM_TRACKINFO_DIALOG
                    }
                }

                break;
            }

            // Group 11 downloads a non-live track and plays it when done. The play request is
            // prepared as a PendingIntent for AudioService carrying the row index, player type,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the
            // playlist file, and is handed to the cache service as its autoplay intent.
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent takes its own request code from RequestCodes.next();
                        // with flags 0, two PendingIntents that differ only in their extras and
                        // share a request code would resolve to the same one.
                        int requestCode = RequestCodes.next();
                        Playlist context = playlist;

                        String recentTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        if(context != null)
                        {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", context.id);
                        }

                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264113_PlaylistManager.getPrefix());

                        // A null or empty title is left out of the intent.
                        if(recentTitle != null && !recentTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", recentTitle);
                        }

                        Intent loadPlaylistIntent = Radio264113_PlaylistManager.createLoadIntent(this, "Radio264113_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is started, and the event still counts
                        // as handled.
                        if(pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes to it as a DOWNLOAD intent with autoplay on.
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);

                            this.startService(cacheIntent);
                        }

                        trackPlay = true;
                    }
                }

                break;
            }

            // Group 12 queues a download of a non-live track without playing it, through the bound
            // service or a DOWNLOAD intent with autoplay off.
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);

                            this.startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Group 13 cancels a download; it needs the bound cache service and does nothing
            // without it.
            case 13:
            {
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
            {
                playTrack(index);

                trackPlay = true;
                break;
            }

            // Groups 16 and 17 pause or stop only when the service holds this playlist and the row
            // is its current track; for any other row nothing happens.
            case 16:
            {
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 17:
            {
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Group 18 resets a track's saved progress to 0. If the row is the service's current
            // track on this playlist, playback is stopped first; the progress is only reset while
            // the cache service is bound, but the stop alone still triggers a redraw.
            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    boolean refresh = false;

                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if(audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }

                        refresh = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if(refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Group 19 deletes the cached copy, directly or through a DELETE intent.
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Playback started from groups 11, 14 and 15 is logged as a Radio Play event.
        if(trackPlay)
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264113");
        }

        // Every listed group consumes the event, even when its feature switch was off and nothing
        // happened.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that a configuration change is under way; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so onCreate can tell a running
        // fetch from none.
        if(gettingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }

        outState.putString(STATE_BAD7HTML, lastBadHtml);

        outState.putBoolean(STATE_TRACKINFO_DIALOG, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the key
        // is absent and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLL, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_PROGRESS_ACTION, progressWhenReady);
        outState.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE_PLAYLIST, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        // Managed dialogs: each id is created once and cached by the activity, while
        // onPrepareDialog runs before every showing.
        Dialog dialog = null;

        switch(dialogId)
        {
            case 3: // STREAM_TRACKINFO_DIALOG
            {
                // Dialog 3 is the indeterminate progress shown while track info is fetched.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and removes the cached dialog, so the next
                        // showDialog(3) builds a fresh one; this only happens while a task is set.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case 2: // TRACKINFO_DIALOG
            {
                // Dialog 2's view is inflated here and kept in trackInfoView; onPrepareDialog
                // fills it each time the dialog is shown.
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both dismissals clear showingTrackInfo so the dialog isn't
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs before each showing of a managed dialog, so the content always reflects the current
        // trackInfo fields.
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId)
        {
            case 2: // TRACKINFO_DIALOG
            {
                // Only filled while showingTrackInfo is set and the view exists. Artist, album,
                // year, the trackInfoShoutcast text and description each have a heading, a divider
                // line and a text view that are shown together when the value is non-empty and set
                // to GONE otherwise.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        titleTextView.setText(title);
                    }

                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if(artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadingTextView != null)
                        {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if(artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if(artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if(albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeadingTextView != null)
                        {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if(albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if(albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if(yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeadingTextView != null)
                        {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if(yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if(yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeadingTextView != null)
                        {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeadingTextView != null)
                        {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if(shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out; before
                            // layout the content height isn't known and the offset would be
                            // clamped.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeadingTextView != null)
                        {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if(descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                // Dialog 3 starts the fetch for the stored item, choosing the task by item kind: a
                // stream-info task for live streams, an asset task for bundled files and a remote
                // task otherwise.
                final AudioItem audioItem = gettingTrackInfoItem;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        String html = audioItem.uri;

                        // A uri matching lastBadHtml skips the request and shows the dialog with
                        // empty stream info.
                        if(isNewHtml(html))
                        {
                            gettingTrackInfoItem = audioItem;

                            // The task is kept in trackInfoTask so cancelling the dialog or
                            // destroying the activity can stop it.
                            StreamInfoCallback callback = new StreamInfoCallback(audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = audioItem;

                        final AudioInfoCallback callback = new AudioInfoCallback(audioItem);

                        if(audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                // Asset paths are prefixed with the playlist folder when it is
                                // set, for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String file = audioItem.uri;

                                String path = playlist != null ? playlist.folder : null;
                                if(path != null && !"".equals(path))
                                {
                                    file = path + "/" + file;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(file);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch(final IOException ex)
                            {
                                // On a failed open the fetch state is cleared and, on a later
                                // main-thread turn, the progress dialog is removed and the
                                // callback runs with null, which shows dialog 2 with the item's
                                // own title and description.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            callback.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no stored item there is nothing to fetch, so the dialog is removed on a
                    // later main-thread turn, after this call returns.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch(item.getItemId())
        {
            case R.id.share:
            {
                // Share text prefers the service: its now-playing text wrapped in the listening_to
                // string, unless empty or equal to the no_track text, followed by the item's uri
                // when the current item is remote. Without a service track the playlist's current
                // row is described, and an empty result falls back to the station name.
                String shareText = "";

                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0  && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote())
                    {
                        // A space separates the uri from any preceding text; with no title the uri
                        // stands alone.
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    String title = buildTrackDescription(audioItem);

                    shareText = title;
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationColorId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.refresh:
            {
                //user wants the latest list
                savePlaybackState();
                // Saves the scroll position before asking the manager for a newly expanded list;
                // the refresh progress shows until PLAYLIST_EXPANDED or an expanding error
                // arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264113");

                result = true;
                break;
            }

            // The shuffle items change the mode without a toast but leave result false, so the
            // item is also passed to the base class.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat items need a playlist; without one the item falls through to the base
                // class.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                {
                    result = false;
                }

                break;
            }

            // This item always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        // Anything not handled above goes to the base class.
        if(!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(int listIndex)
    {
        // Negative positions are ignored.
        if(listIndex < 0)
        {
            return;
        }

        playTrack(listIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264113");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        // Each entry is added with the row index as its item id and the action as its group id,
        // which onContextItemSelected decodes. Invalid rows get no entries; a null item still gets
        // the feature entries but no track info entry.
        if(playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem audioItem = playlist.getItem(listIndex);

            if(audioItem != null)
            {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs the device to have telephony as well as the feature switch.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == null)
        {
            return;
        }

        int id = v.getId();

        switch(id)
        {
            case R.id.play:
            {
                // Play gives the service this playlist, replacing whatever it held, and starts the
                // playlist's current row; without a playlist the index defaults to 0. Nothing
                // happens before the service is bound.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = 0;

                    if(playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264113");
                }

                break;
            }

            case R.id.pause:
            {
                if(audioService != null)
                {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            // Prev and next go to the service when it holds this playlist; otherwise only the
            // local selection moves and the list is redrawn, without starting playback.
            case R.id.prev:
            {
                if(isPlayingPlaylist())
                {
                    String action = audioService.getPreviousAction();
                    Intent previousIntent = new Intent(action, null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next:
            {
                if(isPlayingPlaylist())
                {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, with a toast naming the new state.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getPlaylistMode();

                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // with its own toast.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                break;
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The fetch state is cleared at once on the calling thread; the dialog work is posted to
        // the main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast;

                    // With real stream info the title gets the song on its own paragraph, as the
                    // item title, two line separators and then the song title, and the status text
                    // lists online state, listeners, peak, maximum and bitrate on separate lines.
                    // Empty info leaves only the item title.
                    if(info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        if(info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Stream info has no artist, album or year, so those sections are hidden.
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
    }

    private boolean isNewHtml(String html)
    {
        // Example: with lastBadHtml null every non-null uri counts as new; a null uri never does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a finished stream-info result to showTrackInfo for the item the fetch was started for.
     */
    private class StreamInfoCallback implements StreamInfoTask.TrackListener
    {
        private AudioItem item;

        private StreamInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int code)
        {
        }
    }

    /**
     * Receives tag info for an asset or remote file and fills the track info fields on the main
     * thread before showing dialog 2.
     */
    private class AudioInfoCallback implements TrackInfoListener
    {
        private AudioItem item;

        private AudioInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        if(info != null)
                        {
                            // Missing tag values become empty strings, which hides their sections.
                            String album = info.album;
                            if(album == null || album.length() == 0)
                            {
                                album = "";
                            }

                            String artist = info.artist;
                            if(artist == null || artist.length() == 0)
                            {
                                artist = "";
                            }

                            String date = info.year;
                            if(date == null || date.length() == 0)
                            {
                                date = "";
                            }

                            // The tags hold no description.
                            String description = item.description;

                            // A tag without a title falls back to the playlist item's title.
                            String title = info.title;
                            if(title == null || title.length() == 0)
                            {
                                title = item.title;
                            }

                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = date;
                            trackInfoShoutcast = "";

                            trackInfoDescription = description;
                        }
                        else
                        {
                            // A null result, as after a failed asset open, shows the item's own
                            // title and description only.
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                        }

                        // A new result always starts the description at the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        public void onDestroy()
        {
        }
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and the
     * service's playback state, off the main thread. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list if so and the task wasn't cancelled. radio must
     * be set to the activity before execute, since it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264113 radio;

        @Override
        protected Object doInBackground(Object... objects)
        {
            boolean updateUI = false;

            Playlist p = radio.playlist;
            if(p != null && radio.audioCacheService != null)
            {
                // Both flags are read once per run and used for every track.
                boolean externalStorageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                // With the service available, playback state is reconciled as well as files.
                if(radio.audioService != null)
                {
                    boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int numberOfTracks = radio.playlist.size();

                    // isCancelled is checked on each track, so cancelling in onStop ends the loop
                    // early.
                    for(int i = 0; i < numberOfTracks && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if(radio.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A cached record stays cached only while externalStorageAvailable
                                // holds and its file exists; a downloaded but unmarked record
                                // becomes cached if its file is there and is reset to NONE if not.
                                if(cacheItem.cached)
                                {
                                    if(!(externalStorageAvailable && radio.localFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.markCached(uri, false);
                                        updateUI = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(externalStorageAvailable && radio.localFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.markCached(uri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateUI = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again when networkAvailable holds,
                                // for downloadable non-live tracks only; a record still marked
                                // PLAYING or STREAMING for a track that isn't the one playing on
                                // this playlist is set to STOPPED.
                                if(networkAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if(!isPlayingPlaylist || !isPlayingItem)
                                    {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while it is paused.
                            if(isPlayingPlaylist && isPlayingItem)
                            {
                                if(radio.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;

                                    radio.audioCacheService.setItemStatus(uri, state);
                                    updateUI = true;
                                }
                                else if(radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; the continue statements skip
                    // records that need no change, so updateUI is set only when a record changed.
                    int numberOfTracks = radio.playlist.size();

                    for(int i = 0; i < numberOfTracks && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;

                            if(radio.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    if(externalStorageAvailable && radio.localFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    radio.audioCacheService.markCached(uri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(externalStorageAvailable && radio.localFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.markCached(uri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateUI = true;
                            }
                        }
                    }
                }
            }
            else if(radio.playlist != null)
            {
                AudioCacheService acs = radio.audioCacheService;
            }

            // The flag is returned boxed because the task is declared with raw Object types.
            return new Boolean(updateUI);
        }

        @Override
        protected void onPostExecute(Object value)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean updateUI = ((Boolean)value).booleanValue();

            // Skipped when cancelled or when nothing changed.
            if(!isCancelled() && updateUI && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private boolean localFileExists(String localUri)
    {
        // False without a bound cache service or with an empty name; otherwise checks the path the
        // cache service maps the name to.
        return audioCacheService != null && localUri != null && localUri.length() > 0
                && new File(audioCacheService.getFilePath(localUri)).exists();
    }

    private boolean isPlayingPlaylist()
    {
        // True when the service holds a playlist that isSamePlaylist as ours, whether or not it is
        // playing.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before VERSION_CODES.M writing system settings needs no runtime grant; from then on the
        // user grants it on a system settings screen, which Settings.System.canWrite reports.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            return Settings.System.canWrite(this);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; a device reporting
        // PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons, so callers switch on the button id;
        // cancelListener covers dismissal without a button, such as a back press.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestSettingsPermission(int permissionType, int trackIndex)
    {
        // The pending pair survives the trip to the system settings screen; onActivityResult
        // resumes it, and a negative answer or cancel clears it.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system page where the user lets this package write settings;
                        // the result returns under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                // The grant is checked again instead of using resultCode; with it the pending
                // action resumes, without it the pending pair is cleared.
                if(canWriteSettings())
                {
                    int permissionType = pendingPermissionType;
                    int trackIndex = pendingTrackIndex;

                    if(permissionType != -1 && trackIndex != -1)
                    {
                        setAsSoundWithPermission(permissionType, trackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the permissionType values setAsSoundWithPermission passed to
        // requestPermissions, so the code alone names the sound type; only the first result is
        // checked, since a single permission was requested.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch(requestCode)
        {
            case 1:
            {
                if(granted)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if(granted)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if(granted)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after any result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // permissionType 1, 2 and 3 set a ringtone, notification sound and alarm sound
    private void setAsSoundWithPermission(int permissionType, int trackIndex)
    {
        boolean granted;

        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Without storage permission the request goes out, after an explanation dialog when the
        // platform suggests one, and the action completes later in onRequestPermissionsResult;
        // only an existing grant proceeds immediately.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio264113.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

                granted = false;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);

                granted = false;
            }
        }
        else
        {
            granted = true;
        }

        if(granted)
        {
            // Maps the action number to the RingtoneManager type that setAsSound expects.
            switch(permissionType)
            {
                case 1:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The immediate path clears the pending pair itself.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The mode goes to our playlist and to the service's playlist, which may be the same
        // object, and is committed synchronously to the app-wide preferences so getPlaylistMode
        // returns it later.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if(p != null)
        {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Changes from the options menu pass null and show no toast.
        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service gets the mode through its setter and our playlist through its field, and the
        // choice is committed to the app-wide preferences.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Before handing a new playlist to the service, carries over the service's current track and
     * player state. If the service's playlist already matches ours no index is moved; if it isn't
     * the same playlist at all the method returns and the service keeps its own. Otherwise the
     * service's current index is kept while it still points at the playing item, and else the item
     * is searched for in the new list, first as an item and then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.prepare();

                if(!current.matches(playlist))
                {
                    if(!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // keep the track the service is playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    // Example: the service's list says row 4 but plays a track that sits at row 6
                    // of the new list; indexOf finds 6. Only an index that isValidIndex accepts is
                    // set on the new list.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if(playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        // Empty messages are ignored; one Toast is created and then reused with new text.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds this playlist.
        if(audioService != null && isPlayingPlaylist())
        {
            if(audioService.hasTrack())
            {
                // The title is only written when the view reference was dropped, by onStop or
                // playTrack, so text set by broadcasts isn't overwritten on every update.
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                String currentTime = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";

                setCurrentTime(currentTime);

                // The progress chain is removed before reposting so only one chain runs.
                if(audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // When both buttons are found exactly one is visible: pause only while playing this
        // playlist, play otherwise.
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist isn't in the intent; it goes to the manager through setCurrentPlaylist just
        // before the SAVE request.
        Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.SAVE", null, this, Radio264113_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264113_playlist.json");
        Radio264113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * An rgb of -1 means the color is derived from the toolbar theme as its text color. When the
     * theme attribute can't be resolved, primaryColor keeps its previous
     * value. SRC_IN tints each icon in the new color while keeping its shape from the drawable's
     * alpha.
     */
    private void applyThemeColor(int rgb)
    {
        if(rgb == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                rgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = rgb;
            }
        }
        else
        {
            primaryColor = rgb;
        }

        // The accent starts as the primary colour and is replaced by the theme's accent when the
        // toolbar theme resolves.
        accentColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause and stop icons are tinted and the title and time text coloured with
        // primaryColor; any view absent from the layout is skipped.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if(stopButton != null)
        {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, final int rgbColor)
    {
        // -1 means no status bar colour was given, leaving the controls background unchanged;
        // rgbColor is passed on as it is, so -1 there derives the colour from the theme.
        if(statusBarColor != -1)
        {
            toolbarColor = statusBarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(rgbColor);
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup so the text is kept even when the view is missing.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        // The view is looked up once and reused.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service holds this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingPlaylist())
            {
                return;
            }

            if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // Stopped resets the bar and time, shows play, stops blinking with the time
                    // left visible, and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the time.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    // Playing restarts the progress polling through updatePlaybackUi.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused starts the time blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra counts as 0.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            }
            else if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the no_track string; while the service is stopped,
                // non-empty text blanks the title instead, unless the title already shows
                // no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the results of the manager's load and expand requests; a PLAYLIST_NOT_LOADED result
     * starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: the service gets the new
                // list only if it has none or holds the same one. The modes are also read first,
                // so the new list inherits the old repeat mode and the saved shuffle mode.
                boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio264113_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The loaded list is synced to the service, shown, and written back to its
                    // file.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();

                    if(attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on the new list.
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, without the save, and the refresh progress is hidden even
                // if no playlist came back.
                boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio264113_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if(attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant; only an
                    // expanding error changes the UI, by hiding the refresh progress.
                    switch(PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        // The selection moves first; the adapter then supplies the item, so without an adapter or
        // a service nothing is played.
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if(audioItem != null && audioService != null)
        {
            // The service takes this playlist and receives a PLAY action with the row index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);

            startService(startServiceIntent);

            // Dropping the title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            // If the service isn't bound yet, it is bound with the same intent and
            // onServiceConnected updates the UI.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    // ringtoneType 1 is a ringtone, 2 a notification sound and 4 an alarm sound
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // External storage must be mounted ("mounted" is the value of Environment.MEDIA_MOUNTED);
        // live streams can't be used, and a ringtone also needs telephony. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String name = "";

        // Only the three RingtoneManager types have names and any other type throws; setAsSound is
        // only called with these three.
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    private void loadPlaylist(long expiryInMillis)
    {
        // Passes the file name and the maximum age to the manager's LOAD action;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
        Intent loadPlaylistIntent = new Intent("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.LOAD", null, this, Radio264113_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264113_playlist.json");
        loadPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInMillis);
        startService(loadPlaylistIntent);
    }

    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // A template playlist with path, source, modes and id is handed to the manager through
        // setCurrentPlaylist, while the intent carries the resource ids of the four track arrays,
        // the file name and a request to save after expanding.
        Intent expandPlaylistIntent = new Intent("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264113_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264113/radio_playlist_1041433_437239_264113";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist pl = expander.build();

        Radio264113_PlaylistManager.setCurrentPlaylist(pl);

        expandPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264113_track_files);
        expandPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264113_track_titles);
        expandPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264113_track_descriptions);
        expandPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264113_track_types);
        expandPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264113_playlist.json");
        expandPlaylistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // Refresh progress is shown until the receiver or onStop hides it.
        showRefreshAction();
    }

    private void showRefreshAction()
    {
        // If the menu isn't created yet, the request is stored in progressWhenReady and replayed
        // by onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            Radio264113.this.progressWhenReady = false;
        }
        else
        {
            Radio264113.this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears any stored request as well, so a later menu creation doesn't show progress again.
        Radio264113.this.progressWhenReady = false;
    }

    private void refreshTrackList()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter; later calls give it the new playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264113));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first row saved by savePlaybackState, or to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int firstVisibleItem = prefs.getInt(PREF_INDEX, 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Same auto-play rules as onServiceConnected, applied once when both the playlist and the
        // service are present.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingPlaylist);

                if(shouldPlay)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if(autoPlayOnStart)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingPlaylist);

                if(shouldPlay)
                {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    private String buildTrackDescription(AudioItem item)
    {
        // Example: title "Song", artist "Band" and year "1999" with no album give "Song (Band,
        // 1999)"; a remote item then adds a space and its uri. With no title the uri is used
        // alone, and the result is always wrapped in the listening_to string, also for a null
        // item, which gives an empty title.
        String title = "";

        if(item != null)
        {
            String currentTitle = item.title;
            String currentArtist = item.artist;
            String currentAlbum = item.album;
            String currentYear = item.year;

            if(currentTitle != null && currentTitle.length() > 0)
            {
                title = currentTitle;

                boolean isArtistAvailable = currentArtist != null && currentArtist.length() > 0;
                boolean isAlbumAvailable = currentAlbum != null && currentAlbum.length() > 0;
                boolean isYearAvailable = currentYear != null && currentYear.length() > 0;

                if(isArtistAvailable || isAlbumAvailable || isYearAvailable)
                {
                    title += " (";

                    if(isArtistAvailable)
                    {
                        title += currentArtist;

                        if(isAlbumAvailable)
                        {
                            title += ", ";
                            title += currentAlbum;

                            if(isYearAvailable)
                            {
                                title += ", ";
                                title += currentYear;
                            }
                        }
                        else
                        {
                            if(isYearAvailable)
                            {
                                title += ", ";
                                title += currentYear;
                            }
                        }
                    }
                    else
                    {
                        if(isAlbumAvailable)
                        {
                            title += currentAlbum;

                            if(isYearAvailable)
                            {
                                title += ", ";
                                title += currentYear;
                            }
                        }
                        else
                        {
                            if(isYearAvailable)
                            {
                                title += currentYear;

                                // reaching here also means isAlbumAvailable == false && isArtistAvailable == false
                            }
                        }
                    }

                    title += ")";
                }

                boolean appendUri = item.isRemote();
                if(appendUri)
                {
                    title += title.length() > 0 ? " " : "";
                    title += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // NO_POSITION, when no row is completely visible, is stored as 0.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
            {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(PREF_INDEX, firstCompletelyVisibleItem);

                    if(playlist != null)
                    {
                        // The player state name and current index are stored with the scroll
                        // position in one synchronous commit.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A named file shared by every activity that opens this name, unlike getPreferences, which
        // is private to this activity.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Repeat mode is read from the playlist, not from preferences; without one it is OFF.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        // A saved name must match a ShuffleMode constant, or valueOf throws; without a saved mode
        // the playlist's, then the service's, mode is used, and SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }
}
