/*
 * Runs the radio playlist screen. It gets a playlist in one of two ways: it builds one directly
 * from the track resource arrays, or it asks the Radio265019_PlaylistManager service to load or
 * expand one. The playlist is shown in a RecyclerView, and playback is controlled by binding to
 * AudioService and sending it action intents. The playlist field and the audioService reference,
 * which onServiceConnected sets, are shared state that the handlers null-check before use. Local
 * broadcasts from the audio service, the playlist manager and the ringtone service come back
 * through receivers registered in onStart and unregistered in onStop, keeping the title, elapsed
 * time, buttons and rows current. Context menu entries open a track information dialog, set a
 * track as a ringtone, notification or alarm sound after permission checks, share a track, or act
 * on AudioCacheService downloads.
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls. It also serves as the list adapter's callback for row clicks and for building a
 * row's context menu, so the adapter needs no further wiring.
 */
public class Radio265019 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultShowShare = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onStop unbinds, so code that checks only for null may be using a service this activity is no
     * longer bound to.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass over the cached items; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track information dialog (id 2). fillTrackInfo and
     * the info callbacks write them, and onSaveInstanceState and onCreate carry them across
     * recreation, so a dialog open during rotation comes back with the same content and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated activity knows a lookup was in flight and loads the playlist with
     * a zero maximum age.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose information lookup failed with code -1 or -3.
     * isDifferentFromLastHtml compares against it so that stream is not queried again. Being
     * volatile, a write made on another thread is visible to the next read here.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources must go through the
     * manager. It selects loading over building in onCreate, lets onStop save the list, and lets
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or updateList first has both a playlist and a service consumes it and
     * clears it, so playback starts at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, or when the refresh entry was removed because
     * refreshNeeded is false. Both updateRefreshMenu and hideRefreshMenu tolerate that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu applies it once the item is found. It is also saved in the instance
     * state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track information dialog is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onSaveInstanceState uses it to decide whether to record the scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. The playlist manager broadcasts may replace it, and it may be
     * swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader adTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int colorIndex = -1;
    /**
     * A value of -1 means no ringtone request is pending. Otherwise pendingPermissionType is the
     * context menu group (1 to 3) and pendingTrackIndex is the playlist position waiting on a
     * permission answer.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive shuffle or repeat messages replace
     * the visible text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarTheme from the toolbar theme or the palette
     * swatch before they are applied to the control icons and text.
     */
    private int toolbarColorValue = -536870913;
    private int toolbarTint = -536870913;
    /**
     * audioServiceBound becomes true when the connection is made. bindPending marks a bindService
     * call that has been issued. onStop resets both after unbinding, so the next onStart binds
     * again.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and their handling
     * in onContextItemSelected, so both places must agree.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Current blink phase: true while the elapsed time view is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * The track info callbacks use it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh creation. A value of -1 means
     * none. It takes precedence over autoPlayOnStart, and the two are consumed together.
     */
    private int autoPlayIndex = -1;

    /**
     * On connection, it reconciles this screen's playlist with the one the service already holds,
     * then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object. The service is used in-process
            // directly rather than through messages.
            Radio265019.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio265019.this.audioServiceBound = true;
            // Refreshes the time, buttons and, if needed, the title from the live service as soon
            // as a reference exists.
            Radio265019.this.updateNowPlaying();
            // A pause of this same playlist from before the screen came back resumes the blinking
            // elapsed time that onStop turned off.
            if (Radio265019.this.audioService != null && Radio265019.this.isCurrentPlaylist() && Radio265019.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio265019.this.startBlinking();
            }
            // Nothing is reconciled or auto-played until both sides exist. If the playlist is
            // still loading, PlaylistManagerReceiver and updateList pick up the work later.
            if (Radio265019.this.playlist != null && Radio265019.this.audioService != null) {
                Playlist servicePlaylist = Radio265019.this.audioService.getPlaylist();
                // If the service holds a non-empty list and it is the same playlist, the screen
                // adopts the service's instance, so both share one current index and the adapter
                // shows it. A different list in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio265019.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio265019.this.playlist = servicePlaylist;
                        Radio265019.this.audioService.playerType = 3;
                        Radio265019.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Radio265019.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this screen's
                    // playlist without starting playback.
                    Radio265019.this.audioService.setPlaylist(Radio265019.this.playlist);
                    Radio265019.this.audioService.playerType = 3;
                    Radio265019.this.audioService.setAutoPlay(false);
                }
                // mayPlay is true when the service is stopped, or paused on a different list.
                // Example: if the service is paused on this same list, mayPlay is false, so
                // auto-play does not override the paused track.
                boolean sameAsService = Radio265019.this.playlist.isSamePlaylist(Radio265019.this.audioService.getPlaylist());
                boolean mayPlay = Radio265019.this.audioService.isStopped() || (Radio265019.this.audioService.isPaused() && !sameAsService);
                // The explicit index wins over autoPlayOnStart. Both are cleared even when mayPlay
                // is false, so a later rebind after onStop does not start playback.
                if (Radio265019.this.autoPlayIndex >= 0) {
                    if (mayPlay) {
                        Radio265019.this.playTrack(Radio265019.this.autoPlayIndex);
                    }
                    Radio265019.this.autoPlayIndex = -1;
                    Radio265019.this.autoPlayOnStart = false;
                    return;
                }
                // A plain fresh launch starts at track 0 under the same mayPlay rule.
                if (Radio265019.this.autoPlayOnStart) {
                    if (mayPlay) {
                        Radio265019.this.playTrack(0);
                    }
                    Radio265019.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService reference remains.
            Radio265019.this.audioServiceBound = false;
        }
    };

    /**
     * When connected, it selects "audio_cache.dat" on the cache service and then requests this
     * screen's own cache file. The selection comes first so the load applies to it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio265019.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio265019.this.cacheBound = true;
            Radio265019.this.audioCacheService.selectFile("audio_cache.dat");
            Radio265019.this.audioCacheService.requestLoad("Radio265019_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio265019.this.cacheBound = false;
            Radio265019.this.adTask = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeView stays null until setTimeText or another lookup has found it, so a blink
            // tick before then does nothing.
            if (Radio265019.this.timeView != null) {
                if (Radio265019.this.timeHidden) {
                    Radio265019.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio265019.this.timeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips after each tick, so successive runs alternate hidden and
                // visible.
                Radio265019.this.timeHidden = !Radio265019.this.timeHidden;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reschedules itself only when
     * isPlaying is true, so a pause or stop ends the chain. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio265019.this.audioService != null) {
                int position;
                // With a seek bar, both the bar and the text follow the position and the next tick
                // is posted on the bar. Without one, the text alone updates and the tick is posted
                // on timeView.
                if (Radio265019.this.seekBar != null) {
                    position = Radio265019.this.audioService.getPosition();
                    if (position != -1) {
                        Radio265019.this.seekBar.setProgress(position);
                        Radio265019.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio265019.this.seekBar.setProgress(position);
                        Radio265019.this.setTimeText("0:00");
                    }
                    if (Radio265019.this.audioService.isPlaying()) {
                        Radio265019.this.seekBar.postDelayed(Radio265019.this.progressRunnable, 1000L);
                    }
                } else {
                    position = Radio265019.this.audioService.getPosition();
                    if (position != -1) {
                        Radio265019.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio265019.this.setTimeText("0:00");
                    }
                    if (Radio265019.this.audioService.isPlaying()) {
                        Radio265019.this.timeView.postDelayed(Radio265019.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inflates the controls, wires the buttons and restores saved state before obtaining a
     * playlist. A playlist comes from one of three paths: a load or expansion the manager is
     * already running, a load of the saved file when the resources are expandable, or a direct
     * build from the resource arrays. showingTrackInfo and restoringTrackInfo must be known before
     * loadPlaylist picks its maximum age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        boolean restoringTrackInfo;
        // The local broadcast manager is needed by onStart to register the three receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265019_activity_title);
        // NO_ID leaves the inflated root with the id from radio_controls instead of the stub's id.
        // If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet cached, and each routes its clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter content
        // changes.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A non-null bundle means recreation, for example after rotation, so the dialog text,
        // status title and menu flags come back from the saved keys.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // "LastBad7Html" must match the key written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in flight counts as restoring track info, even if the dialog
            // itself was not yet showing.
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved status text is pushed back into the title view so the control bar shows it
            // before the service reconnects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read from the intent only on a fresh creation. A recreation
            // sets it to -1, so rotating the screen does not restart the chosen track.
            this.autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at start also requires a fresh creation, and it is skipped when the
        // notification opened the screen.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist.
        boolean isLoadingOrExpanding = Radio265019_PlaylistManager.isLoadingOrExpanding(this);

        if (isLoadingOrExpanding) {
            if (bundle == null) {
                // The expandable flag is computed here only on a fresh start; on recreation it was
                // already restored from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio265019_track_types, R.array.Radio265019_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion in progress shows refresh progress; if the menu does not exist yet,
            // updateRefreshMenu marks it pending.
            if (Radio265019_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio265019_track_types, R.array.Radio265019_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // When the track info dialog is shown or being fetched, the load is sent a maximum
                // age of 0 instead of 86400000 ms (one day). The manager replies with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays. It uses the stored shuffle mode, repeat OFF, and the class
                // name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265019/radio_playlist_1041433_437239_265019";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio265019_track_files, R.array.Radio265019_track_titles, R.array.Radio265019_track_descriptions, R.array.Radio265019_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is set to the class name, which is the same value expandPlaylist uses, so
                // both build paths produce the same id.
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                updateList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is placed in contentAdLayout here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 asks applyToolbarTheme to derive the text colour from the toolbar theme,
        // because no palette swatch exists yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means the swatch produced no background colour, so the controls keep their
     * current background. The text colour is forwarded either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // The controls bar is looked up by the stub's id; whether it is found depends on the id
        // inside radio_controls.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * If color is -1, the text colour is read from the toolbar_theme attribute. When that
     * attribute resolves to 0, toolbarColorValue keeps its earlier value. The chosen colour tints
     * the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is not set in the current theme.
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarColorValue = color;
            }
        } else {
            this.toolbarColorValue = color;
        }
        // toolbarTint starts as the text colour and is replaced by the theme's accent colour when
        // the toolbar theme exists.
        this.toolbarTint = this.toolbarColorValue;
        int accentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeResId), this.toolbarColorValue);
        }

        // SRC_IN keeps each icon's alpha shape and paints it entirely in the chosen colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColorValue);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColorValue);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the return from the system write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the user granted the setting and a request is still pending, the flow resumes
                // with the storage permission check for the same group and position.
                if (!(this.pendingPermissionType == -1 || this.pendingTrackIndex == -1)) {
                    checkRingtonePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                // A refusal clears the pending request, so nothing happens later.
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the menu from radio_list_options_menu and then trims it. Share is forced into the
     * action bar when showShare is set and removed otherwise. Refresh is kept only while
     * refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item gets the same action flag twice, with the icon added on the second pass.
        if (this.showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed, such as an expansion detected in
            // onCreate, shows its progress now that the item can be found.
            if (this.progressPending) {
                updateRefreshMenu();
            }
        } else {
            // Clearing refreshMenuItem makes later updateRefreshMenu calls mark progress as
            // pending instead of touching a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each branch sets handled. Unhandled items, and repeat choices made while no playlist exists,
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String text;
        boolean handled;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            // This screen has no current-track jump, so the entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // savePrefs runs first so the current scroll row is stored, and updateList scrolls
            // back to it once the expanded list arrives.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265019");
                handled = true;
                break;
            // The repeat entries act only when a playlist exists. A null message means no toast is
            // shown.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text is built from the live service when it has a track; otherwise it comes
            // from the playlist's current item through buildTrackLabel. Example: now playing
            // "Morning Show" on a remote item with uri U gives the listening_to text for "Morning
            // Show", then a space, then U.
            case R.id.share:
                Intent intent;
                text = "";
                // A missing service, or one with no track, falls back to this screen's playlist,
                // provided a current index is set.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated like an empty
                    // one.
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    // Remote items also share their URI, separated from the text by a space when
                    // the text is non-empty.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                // With nothing else to share, the station name looked up by colorIndex fills the
                // listening_to text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.colorIndex)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries switch the mode without a toast, because the message argument is
            // null.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is requested through the service's stop action intent rather than a direct
            // call.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Writes the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be separate objects, so the list and the player agree. It stores the enum name under
     * PLAYLIST_MODE, where getPlaylistMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so an immediate getPlaylistMode call sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message means no toast; the menu paths pass null, while the shuffle
        // indicator passes text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist through its field,
     * then is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence: the stored PLAYLIST_MODE name, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL. Example: a stored "SHUFFLE" returns SHUFFLE even if the current
     * playlist is sequential.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            // SEQUENTIAL is the fallback when there is no saved value, no playlist and no service.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Binds to the audio service and registers the three local receivers. Each receiver is created
     * only while its field is null, and onStop nulls the fields, so repeated start and stop cycles
     * register each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on each start so a change made elsewhere takes
        // effect.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first is still connecting.
        if (!(this.audioServiceBound || this.bindPending)) {
            this.bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type
            // extra travel with the bind intent.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver listens for the set and error results of SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        // The playlist receiver listens for loaded, not-loaded, saved, expanded and error results
        // from this screen's manager.
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls at once when a service reference is already held, for example
        // after a stop and restart.
        updateNowPlaying();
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
     * Applies the playlist manager's results. A loaded or expanded list becomes this screen's
     * playlist and is handed on to the service when safe. A failed load falls back to expansion
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameAsService is decided before the playlist is replaced. It is true when the
            // service has no list or holds this same one, so the service is never switched away
            // from a different list it is playing.
            boolean sameAsService = false;
            // The loaded playlist is published through the manager's static getCurrentPlaylist
            // rather than inside the intent.
            if ("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio265019.this.audioService != null
                        && (Radio265019.this.audioService.getPlaylist() == null || Radio265019.this.audioService.getPlaylist().isSamePlaylist(Radio265019.this.playlist))) {
                    sameAsService = true;
                }
                // Repeat is carried over from the old list, with OFF used when the old list or its
                // mode is null.
                Playlist.RepeatMode repeatMode = Radio265019.this.playlist != null && Radio265019.this.playlist.repeatMode != null
                        ? Radio265019.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio265019.this.getPlaylistMode();
                Playlist currentPlaylist = Radio265019_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio265019.this.playlist = currentPlaylist;
                    // Repeat is kept from the previous list on load, while the shuffle mode comes
                    // from getPlaylistMode.
                    Radio265019.this.playlist.repeatMode = repeatMode;
                    Radio265019.this.playlist.shuffleMode = playlistMode;
                    // syncPlaylist carries the service's current track over into the new list
                    // before the adapter redraws.
                    Radio265019.this.syncPlaylist(Radio265019.this.playlist);
                    Radio265019.this.updateList();
                    // After a load, the list is written straight back through the manager, so its
                    // saved copy matches the modes just applied.
                    Radio265019.this.savePlaylist();
                    // The service is given the new instance only when sameAsService holds.
                    if (sameAsService) {
                        Radio265019.this.audioService.setPlaylist(Radio265019.this.playlist);
                        Radio265019.this.audioService.playerType = 3;
                    }
                    // The controls refresh, and blinking resumes when the loaded list is the one
                    // the service is paused on.
                    Radio265019.this.updateNowPlaying();
                    if (Radio265019.this.audioService != null && Radio265019.this.isCurrentPlaylist() && Radio265019.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio265019.this.startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays through
            // the manager.
            if ("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio265019.this.expandPlaylist();
                return;
            }
            // The expanded list is applied like a loaded one, except that it is not saved from
            // here, because expandPlaylist asked the manager to save after expanding.
            if ("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio265019.this.audioService != null
                        && (Radio265019.this.audioService.getPlaylist() == null || Radio265019.this.audioService.getPlaylist().isSamePlaylist(Radio265019.this.playlist))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode repeatMode = Radio265019.this.playlist != null && Radio265019.this.playlist.repeatMode != null
                        ? Radio265019.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio265019.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio265019_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio265019.this.playlist = expandedPlaylist;
                    Radio265019.this.playlist.repeatMode = repeatMode;
                    Radio265019.this.playlist.shuffleMode = playlistMode;
                    Radio265019.this.syncPlaylist(Radio265019.this.playlist);
                    Radio265019.this.updateList();
                    if (sameAsService) {
                        Radio265019.this.audioService.setPlaylist(Radio265019.this.playlist);
                        Radio265019.this.audioService.playerType = 3;
                    }
                }
                // Refresh progress is hidden even when the manager returned no playlist.
                Radio265019.this.hideRefreshMenu();
                return;
            }
            // Save confirmations need no UI. For errors, only ERROR_EXPANDING changes anything: it
            // hides the refresh progress.
            if (!"com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio265019.this.hideRefreshMenu();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Broadcasts are ignored unless the service
     * is bound and playing this same playlist, so another screen's playback does not change this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio265019.this.isCurrentPlaylist()) {
                return;
            }
            int position;
            String extra;
            // The state extra holds a PlaybackState constant name.
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // Preparing shows the service's now-playing text, shows the pause button,
                    // stops blinking and zeroes the position.
                    case Preparing:
                        if (Radio265019.this.audioService != null) {
                            Radio265019.this.setTrackTitle(Radio265019.this.audioService.getNowPlayingText());
                        }
                        Radio265019.this.updatePlayPauseButtons(true);
                        Radio265019.this.stopBlinking();
                        if (Radio265019.this.seekBar != null) {
                            Radio265019.this.seekBar.setProgress(0);
                        }
                        Radio265019.this.setTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows the no_track string.
                    case Stopped:
                        Radio265019.this.resetSeekBar();
                        Radio265019.this.updatePlayPauseButtons(false);
                        Radio265019.this.stopBlinking();
                        if (Radio265019.this.statusText != null && !Radio265019.this.statusText.equals(Radio265019.this.getString(R.string.no_track))) {
                            Radio265019.this.setTrackTitle("");
                        }
                        break;
                    // Playing restarts the once-per-second progress polling through
                    // updateNowPlaying.
                    case Playing:
                        Radio265019.this.updateNowPlaying();
                        Radio265019.this.updatePlayPauseButtons(true);
                        Radio265019.this.stopBlinking();
                        break;
                    // Paused shows play and starts blinking the frozen elapsed time.
                    case Paused:
                        Radio265019.this.updatePlayPauseButtons(false);
                        Radio265019.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play-state markers follow the
                // service.
                RecyclerView.Adapter adapter = Radio265019.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is pushed by the service; the seek bar follows it when present, and the
            // text follows it in both cases.
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio265019.this.seekBar != null) {
                    position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio265019.this.seekBar.setProgress(position);
                    Radio265019.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                Radio265019.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty text shows the no_track string. While stopped, text other than no_track is
            // blanked so a finished track's title does not linger.
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (extra == null || extra.length() == 0) {
                    extra = Radio265019.this.getString(R.string.no_track);
                } else if (Radio265019.this.audioService != null && Radio265019.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio265019.this.statusText != null && !Radio265019.this.statusText.equals(Radio265019.this.getString(R.string.no_track))) {
                    extra = "";
                }
                Radio265019.this.setTrackTitle(extra);
                return;
            }
            // Track changes need no handling here; an error message replaces the title when
            // present.
            if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (extra != null) {
                    Radio265019.this.setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * The text is kept in statusText, which is saved across recreation and compared against the
     * no_track string. The title view is looked up again when it is null, which happens after
     * onStop or playTrack reset it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes the time and buttons from the service, but only for this playlist. The title is
     * set only while trackTitleView is null, meaning after onStop or playTrack.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // A position of -1 from the service is shown as "0:00".
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // removeCallbacks before posting keeps a single polling chain, so repeated calls
                // cannot make the time advance twice per second.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressRunnable);
                    this.timeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // updatePlayPauseButtons also checks isCurrentPlaylist, so pause shows only for this
            // list.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Play, pause and stop are sent to the service as intents. Previous and next go through the
     * service only when it plays this list; otherwise they move this playlist's index locally. The
     * shuffle and repeat indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The service receives this playlist and starts at its current index. The index is
                // 0 when no playlist exists.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // The track index and player type travel with the play intent.
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265019");
                        return;
                    }
                    return;
                // Pause and stop need a service reference; without one the click does nothing.
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // With the service on this list, the previous action goes to the service.
                // Otherwise the local index moves back and the rows redraw, and a toast appears
                // when there is no playlist.
                case R.id.prev:
                    if (isCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Next mirrors previous, using advance with the MANUAL reason for the local case.
                case R.id.next:
                    if (isCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Sequential becomes shuffle and shuffle becomes sequential, each with its own
                // toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
                    // missing playlist or a null mode counts as OFF.
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265019_activity_title);
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A shared preferences file named after AudioActivity, holding the PLAYLIST_MODE and
     * REPEAT_MODE values. It is separate from getPreferences, the per-activity store that
     * savePrefs and updateList use for scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to read Radio265019_playlist.json. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.action.LOAD", null, this, Radio265019_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265019_playlist.json");
        // The manager is given the maximum age in milliseconds; callers pass 0 or 86400000 (one
        // day).
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves this playlist to Radio265019_playlist.json through the manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.action.SAVE", null, this, Radio265019_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265019_playlist.json");
        // The playlist is handed over through the manager's static slot, which must be set before
        // the service starts so the save sees it.
        Radio265019_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays in the manager service. The static slot
     * is seeded with an empty list that already has path, modes and id. The manager fills it,
     * saves it and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The application context is used for this intent, while loadPlaylist and savePlaylist use
        // the activity.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265019_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265019/radio_playlist_1041433_437239_265019";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The seeded list uses the same path and id as the direct build in onCreate, so both paths
        // describe the same playlist.
        Radio265019_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265019_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265019_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265019_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265019_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265019_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress, or marks it pending until the menu exists.
        updateRefreshMenu();
    }

    /**
     * Cancels a running info lookup and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list, cancels the cache pass, unbinds, unregisters the receivers and stops the
     * timers. The view fields are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the playlist file do not overlap.
        if (this.playlistExpandable && !Radio265019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindPending is reset with the bound flag, letting the next onStart bind again.
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindPending = false;
        }
        // Unregistering and nulling each receiver lets onStart register fresh ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressRunnable);
        }
        // Cleared so updateNowPlaying and setTrackTitle look the views up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses refresh progress so a stopped screen does not come back showing a finished
        // refresh.
        hideRefreshMenu();
    }

    /**
     * Brings an expandable list up to date after a stop by reading the manager's last status.
     * EXPANDED leads to a new expansion. SAVED leads to a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists were built from resources in onCreate and need nothing here.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265019_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the scroll row and track state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        this.retainingInstance = false;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. Key names must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The in-flight item is saved only when set, and onCreate treats its presence as a running
        // lookup.
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read from its view, so onPrepareDialog can scroll back to
        // it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards. It restores the saved scroll row, then runs the same auto-play rules as
     * onServiceConnected when a service is available.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio265019));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex comes from the per-activity preferences that savePrefs writes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play waits until both a playlist and a service exist; onServiceConnected covers
            // the case where the service arrives later.
            if (this.playlist != null && this.audioService != null) {
                // The explicit index wins. Playback starts only when the service is stopped, or
                // paused on another list.
                if (this.autoPlayIndex >= 0) {
                    boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(this.autoPlayIndex);
                    }
                    this.autoPlayIndex = -1;
                } else if (!this.autoPlayOnStart) {
                    return;
                } else {
                    boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                }
                // Reached after either auto-play branch, so one attempt consumes both triggers.
                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in the per-activity preferences.
     */
    private void savePrefs() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, such as an empty list, gives -1, which is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the item does not exist yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Collapses the action view when it exists. The pending flag is cleared in both cases.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is looked up through the
     * adapter, so nothing is sent when the adapter has no row at that index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            // The service gets this playlist and has auto-play turned off before the play intent
            // names the index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the title from the
            // service.
            this.trackTitleView = null;
            // If not bound, the play intent is reused as the bind intent, and onServiceConnected
            // refreshes the controls.
            if (this.audioServiceBound) {
                updateNowPlaying();
            } else {
                this.bindPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True only when a service reference and a playlist exist and the service's list is the same
     * playlist as this one.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant write-settings access explicitly; on older versions it
     * counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending group and position, then asks the user to open the system screen that
     * grants write-settings access.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = position;
        // OK opens the write-settings screen for this package with request code 50, which
        // onActivityResult handles. Cancel, another button, or backing out clears the pending
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio265019.this.pendingPermissionType = -1;
                        Radio265019.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio265019.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio265019.this.pendingPermissionType = -1;
                        Radio265019.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio265019.this.pendingPermissionType = -1;
                Radio265019.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener; it tells them apart by the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null messages are ignored. The shared Toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Pause shows only while playing this same playlist. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * RecyclerView reports -1 when a row has no position, so negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio265019");
        }
    }

    /**
     * Produces the listening_to text for an item. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri. With no
     * title, the uri alone is used. With neither, the label is empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each part counts only when it is non-null and non-empty, and the parentheses
                // appear only if at least one part does.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in artist, album, year order, skipping the missing
                // ones.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                label = text;
                // For remote items the uri is appended, so shared text points at the stream.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    label = text + audioItem.uri;
                }
            } else {
                // Without a title, the label falls back to the uri when it is non-empty.
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        // The label is wrapped in the listening_to string even when it is empty.
        return getString(R.string.listening_to, label);
    }

    /**
     * Builds a row's context menu. The playlist position is used as each entry's item id, so
     * onContextItemSelected can read the index back from getItemId. Group ids select the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Invalid positions get no menu at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; otherwise the header shows a
                // generic title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Validates external storage, playlist, item, stream type and telephony in turn, showing a
     * toast for the first failure. It then hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        // Environment reports "mounted" when external storage is readable and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    String message;
                    // Live streams cannot become sounds, and the toast names the requested kind.
                    if (audioItem.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        // A phone ringtone (type 1) needs telephony; notification and alarm types
                        // do not.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        // A ringtone request on a device without telephony gets this toast.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)});
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the sound type passed to startSetRingtone to its display name: 1 ringtone, 2
     * notification sound, 4 alarm sound.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                // Other types throw; checkRingtonePermission turns menu group 3 into type 4 before
                // this is reached.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Routes a context entry by its group id, with the playlist index in the item id. When a
     * group's conditions are not met, the switch breaks and the final return still reports the
     * item as handled; only the default case goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The info entry stores the item and shows progress dialog 3. onPrepareDialog starts the
        // lookup for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.gettingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            // The sound groups need write-settings access first and storage permission second.
            // Without the first, requestWriteSettingsPermission stores the request and returns
            // here later through onActivityResult.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            // Shares buildTrackLabel text, falling back to the station name when the label is
            // empty.
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String trackLabel = buildTrackLabel(item);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.colorIndex)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a non-live, downloadable item and plays it when done. It hands
            // the cache service a PendingIntent for AudioService's PLAY action, which itself
            // carries a PendingIntent that reloads the saved playlist.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the
                        // system does not treat the play and reload intents as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager's action prefix and the playlist id let the service rebuild
                        // the right list when the download finishes.
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio265019_PlaylistManager.createLoadIntent(this, "Radio265019_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null PendingIntent is reported with a toast and no download.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download is
                        // requested with a DOWNLOAD intent that carries the play PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265019");
                        return true;
                    }
                }
                break;
            // Group 12 queues a download without auto-play, under the same downloadable and
            // non-live checks.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download and needs a bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265019");
                return true;
            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Group 18 resets the stored cache progress of the row to 0. If the row is the track
            // now playing in this list, playback stops first. The rows redraw when anything
            // changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly when the cache service is bound and
            // otherwise through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * pendingPermissionType and pendingTrackIndex (the playlist index) survive the permission
     * round trip and are cleared once it finishes or is declined.
     */
    private void checkRingtonePermission(int requestCode, int position) {
        // Stores the request again, because this method is also entered from onActivityResult and
        // the permission callbacks.
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = position;
        // Writing the sound file needs external storage write permission.
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog comes first,
            // and OK then starts the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio265019.this.pendingPermissionType = -1;
                                Radio265019.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending group is used as the request code, so
                                // onRequestPermissionsResult maps codes 1 to 3 back to sound
                                // types.
                                ActivityCompat.requestPermissions(Radio265019.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio265019.this.pendingPermissionType);
                                return;
                            default:
                                Radio265019.this.pendingPermissionType = -1;
                                Radio265019.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio265019.this.pendingPermissionType = -1;
                        Radio265019.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without the rationale, the request goes straight to the system with the group as its
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With permission granted, menu groups 1, 2 and 3 become sound types 1, 2 and 4, and the
        // pending state is cleared.
        switch (requestCode) {
            case 1:
                startSetRingtone(position, 1);
                break;
            case 2:
                startSetRingtone(position, 2);
                break;
            case 3:
                startSetRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Finishes a storage permission request started by checkRingtonePermission. Codes 1 to 3 are
     * the menu groups and map to sound types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform sends when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a later answer cannot reuse a
        // stale index.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is still present.
    private void syncPlaylist(Playlist playlist) {
        // Without a service or a playlist nothing is synced, and the service keeps what it has.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // When the service holds no list, it simply receives the new one with no current-track
            // lookup.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // If the service's current index is unset, or no longer points at the item the
                    // service is playing, the index is found again in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is matched first through indexOf and then by uri. Example:
                            // if the playing item moved from position 2 to position 5 after a
                            // reload, the new current index becomes 5.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that cannot be found stays -1 and is not applied.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list, so savePrefs stores it
                // with the current index.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name before checking the resolved path on
     * disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts toggling the time view; the blink runnable swaps its visibility on each tick.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            // Stopping also forces the time view visible, so a tick that hid it does not leave it
            // hidden. Nothing happens while timeView is null.
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar on first use, then zeroes the bar and the time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Runs each time showDialog is called. For dialog 2 it copies the stored trackInfo text into
     * the view. For dialog 3 it starts the lookup for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while the dialog is meant to be visible and its view has
            // been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, rule and text only when its value is non-empty, and hides all three
                // otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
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
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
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
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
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
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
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
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; an earlier scrollTo would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio265019.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The method returns after description handling, so the scroll restore
                        // runs only when a description exists.
                        return;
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
            // Dialog 3 is the progress spinner; preparing it launches the fetch for the stored
            // item.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams are asked for stream statistics unless this URL already failed with
                // code -1 or -3. A failed URL shows the dialog at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                Radio265019.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mean the server has no info for this
                                // stream, so it is not asked again.
                                if (code == -1 || code == -3) {
                                    Radio265019.this.lastBadHtml = url;
                                }
                            }
                        });
                        // The task is kept so onDestroy and the progress dialog's cancel can stop
                        // it.
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Files and remote tracks share one listener, which reads artist, album and year
                // from the returned TrackInfo.
                this.gettingTrackItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The task and item are cleared first, so a cancel arriving after the
                        // result finds nothing to stop.
                        Radio265019.this.trackInfoTask = null;
                        Radio265019.this.gettingTrackItem = null;
                        if (Radio265019.this.handler != null) {
                            Radio265019.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio265019.this.removeDialog(3);
                                    // fillTrackInfo blanks artist, album and year, so it must run
                                    // before the metadata values are copied in, or they would be
                                    // erased.
                                    Radio265019.this.fillTrackInfo(item, StreamInfo.empty());
                                    if (info != null) {
                                        Radio265019.this.trackInfoArtist = info.artist;
                                        Radio265019.this.trackInfoAlbum = info.album;
                                        Radio265019.this.trackInfoYear = info.year;
                                    }
                                    // A new dialog starts at the top instead of at a scroll offset
                                    // saved for an older one.
                                    Radio265019.this.trackInfoScrollY = 0;
                                    Radio265019.this.showingTrackInfo = true;
                                    Radio265019.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Packaged assets are opened as file descriptors; everything else goes to
                // RemoteInfoTask with the uri.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the uri when set. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the dialog still opens with the title and
                        // description from the item.
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio265019.this.removeDialog(3);
                                    Radio265019.this.fillTrackInfo(item, StreamInfo.empty());
                                    Radio265019.this.showingTrackInfo = true;
                                    Radio265019.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item stored, the spinner is removed and an error toast explains why.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio265019.this.removeDialog(3);
                        Toast.makeText(Radio265019.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Creates the dialogs on first use. Dialog 2 shows track information; dialog 3 is the spinner
     * shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio265019.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio265019.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running task and removes the dialog, so the
                // next showDialog(3) builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio265019.this.trackInfoTask != null) {
                            Radio265019.this.trackInfoTask.cancel(true);
                            Radio265019.this.trackInfoTask = null;
                            Radio265019.this.gettingTrackItem = null;
                            Radio265019.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Completes a stream lookup. The task state is cleared immediately, and then on the handler's
     * thread the spinner is removed, the fields are filled and dialog 2 is shown from the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio265019.this.removeDialog(3);
                    Radio265019.this.fillTrackInfo(item, info);
                    Radio265019.this.trackInfoScrollY = 0;
                    Radio265019.this.showingTrackInfo = true;
                    Radio265019.this.showDialog(2);
                    Radio265019.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream statistics. Artist, album and year
     * are reset to empty here, so values from an earlier track do not carry over.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, and that shared value means no statistics
        // are available.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added under the item title after a blank line. Example:
            // "Station", two line separators, then "Song".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // The statistics text lists, one per line, the online or offline status (a non-zero
            // status means online), current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item whatever the lookup returned.
        this.trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL other than the one stored after a -1 or -3 failure; a null URL
     * counts as already failed.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Reconciles the cache state of every playlist item with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the background pass reads and updates.
         */
        Radio265019 activity;

        /**
         * Walks the playlist comparing each cache record with the disk and the player, and returns
         * true if any record was changed. isCancelled is checked before each item, so a cancel
         * from onStop stops the pass early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (playlist != null && this.activity.audioCacheService != null) {
                // A cached copy is trusted only while NetworkState.isWifi() holds and its file
                // exists. Downloads are requeued only while NetworkState.isDownloadAllowed()
                // holds.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real current item.
                    AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem streamItem = this.activity.playlist.getItem(i);
                        if (streamItem != null) {
                            String path = streamItem.uri;
                            boolean isCurrentItem = streamItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                // A record marked cached whose check fails loses the cached mark.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.markCached(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked cached when the check passes,
                                    // or reset to NONE when it does not.
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is queued again when downloads are allowed, if it
                                // is downloadable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(streamItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    // A record still marked playing or streaming that is not the
                                    // current item of the current list is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached marks are reconciled with the
                    // disk, and play states are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem streamItem = this.activity.playlist.getItem(i);
                        if (streamItem != null) {
                            String path = streamItem.uri;
                            if (this.activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.markCached(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The flag is returned boxed, because the task works with plain Object parameters.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass finished uncancelled and changed at least one
         * record.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
