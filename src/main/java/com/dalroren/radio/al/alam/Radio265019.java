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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio265019 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultShowShare = true;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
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
     * -1 means no ringtone action is waiting for a permission result.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColorValue = -536870913;
    private int toolbarTint = -536870913;
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    private boolean timeHidden = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service behind a reference that may be empty; the null checks
            // below cover that case.
            Radio265019.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio265019.this.audioServiceBound = true;
            Radio265019.this.updateNowPlaying();
            if (Radio265019.this.audioService != null && Radio265019.this.isCurrentPlaylist() && Radio265019.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio265019.this.startBlinking();
            }
            // When the playlist has not been built yet (still loading or expanding), nothing is
            // handed over here and auto-play waits for updateList.
            if (Radio265019.this.playlist != null && Radio265019.this.audioService != null) {
                Playlist servicePlaylist = Radio265019.this.audioService.getPlaylist();
                // If the service already has a non-empty list matching this one, its list is
                // adopted so the screen shows the service's current index. Otherwise this screen's
                // list is pushed to the service.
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
                    Radio265019.this.audioService.setPlaylist(Radio265019.this.playlist);
                    Radio265019.this.audioService.playerType = 3;
                    Radio265019.this.audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent wins over plain auto-play.
                // Both flags are cleared so playback starts only once per launch.
                boolean sameAsService = Radio265019.this.playlist.isSamePlaylist(Radio265019.this.audioService.getPlaylist());
                boolean mayPlay = Radio265019.this.audioService.isStopped() || (Radio265019.this.audioService.isPaused() && !sameAsService);
                if (Radio265019.this.autoPlayIndex >= 0) {
                    if (mayPlay) {
                        Radio265019.this.playTrack(Radio265019.this.autoPlayIndex);
                    }
                    Radio265019.this.autoPlayIndex = -1;
                    Radio265019.this.autoPlayOnStart = false;
                    return;
                }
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
            Radio265019.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache file names are set as soon as the service binds, before any cache call
            // from this screen.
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
            if (Radio265019.this.timeView != null) {
                if (Radio265019.this.timeHidden) {
                    Radio265019.this.timeView.setVisibility(0);
                } else {
                    Radio265019.this.timeView.setVisibility(4);
                }
                Radio265019.this.timeHidden = !Radio265019.this.timeHidden;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio265019.this.audioService != null) {
                int position;
                if (Radio265019.this.seekBar != null) {
                    position = Radio265019.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00.
                    if (position != -1) {
                        Radio265019.this.seekBar.setProgress(position);
                        Radio265019.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio265019.this.seekBar.setProgress(position);
                        Radio265019.this.setTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service is playing,
                    // so the loop ends on pause or stop. Starting it again is the job of
                    // updateNowPlaying.
                    if (Radio265019.this.audioService.isPlaying()) {
                        Radio265019.this.seekBar.postDelayed(Radio265019.this.progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar the loop runs on timeView. setTimeText runs before the
                    // repost and looks timeView up, so the postDelayed below finds it set whenever
                    // the layout has that view.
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

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        boolean z;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265019_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (bundle != null) {
            z = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = z;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A track-info fetch that was still running counts like an open info dialog when
            // choosing the playlist load age below.
            if (this.gettingTrackItem != null) {
                z = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch, not on recreation and not when opened from the
        // playback notification.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        boolean isLoadingOrExpanding = Radio265019_PlaylistManager.isLoadingOrExpanding(this);

        // While the manager is already loading or expanding, no second request is sent; the
        // playlist arrives later through PlaylistManagerReceiver.
        if (isLoadingOrExpanding) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio265019_track_types, R.array.Radio265019_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio265019_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio265019_track_types, R.array.Radio265019_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 0 while track info is being restored, otherwise one day: 24 × 60 × 60
                // × 1000 = 86400000 ms.
                loadPlaylist((this.showingTrackInfo || z) ? 0L : 86400000L);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays, with
                // no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265019/radio_playlist_1041433_437239_265019";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio265019_track_files, R.array.Radio265019_track_titles, R.array.Radio265019_track_descriptions, R.array.Radio265019_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                updateList();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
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

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // -1 means no colour is available; the control bar background is then left as it is.
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(i2);
    }

    /**
     * -1 means no swatch colour, so the colour falls back to the toolbar theme's foreground.
     * SRC_IN tints each icon fully in that colour.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int e = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (e != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, e));
                this.toolbarColorValue = i;
            }
        } else {
            this.toolbarColorValue = i;
        }
        this.toolbarTint = this.toolbarColorValue;
        int e2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, e2), this.toolbarColorValue);
        }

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

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // 50 is the request code used for the system write-settings screen in
        // requestWriteSettingsPermission. On return, the pending ringtone action is resumed only
        // if the permission is now granted.
        if (i == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingRequestCode == -1)) {
                    checkRingtonePermission(this.pendingPermissionType, this.pendingRequestCode);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingRequestCode = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShare) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; otherwise it is removed and
        // refreshMenuItem stays null.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshMenu();
            }
        } else {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String text;
        boolean z;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                z = true;
                break;
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265019");
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.share:
                Intent intent;
                text = "";
                // The shared text prefers the service's now-playing text plus the public URI of
                // its item. Without an active service it falls back to this list's current item,
                // and if that gives nothing it uses the station name.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.colorIndex)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                z = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        if (z) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The mode is applied to both the local and the service playlist and stored under
     * PLAYLIST_MODE. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The same pattern as setPlaylistMode, stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first is still connecting. 1 is
        // Context.BIND_AUTO_CREATE.
        if (!(this.audioServiceBound || this.bindPending)) {
            this.bindPending = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, 1);
        }
        IntentFilter intentFilter;
        // Each receiver is registered once per start and set back to null in onStop, so no
        // receiver is ever registered twice.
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

        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAsService = false;
            if ("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist is compared with the old playlist before it is replaced
                // below, so sameAsService means the service was playing this screen's list, or had
                // no list at all. Only then does the new list get pushed to the service.
                if (Radio265019.this.audioService != null
                        && (Radio265019.this.audioService.getPlaylist() == null || Radio265019.this.audioService.getPlaylist().isSamePlaylist(Radio265019.this.playlist))) {
                    sameAsService = true;
                }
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
                    Radio265019.this.syncPlaylist(Radio265019.this.playlist);
                    Radio265019.this.updateList();
                    // A loaded list is written back at once. The expanded branch below does not
                    // save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Radio265019.this.savePlaylist();
                    if (sameAsService) {
                        Radio265019.this.audioService.setPlaylist(Radio265019.this.playlist);
                        Radio265019.this.audioService.playerType = 3;
                    }
                    Radio265019.this.updateNowPlaying();
                    if (Radio265019.this.audioService != null && Radio265019.this.isCurrentPlaylist() && Radio265019.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio265019.this.startBlinking();
                    }
                }
                return;
            }
            // A failed load falls back to rebuilding the playlist from the bundled resource
            // arrays.
            if ("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio265019.this.expandPlaylist();
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio265019.this.audioService != null
                        && (Radio265019.this.audioService.getPlaylist() == null || Radio265019.this.audioService.getPlaylist().isSamePlaylist(Radio265019.this.playlist))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode repeatMode2 = Radio265019.this.playlist != null && Radio265019.this.playlist.repeatMode != null
                        ? Radio265019.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode2 = Radio265019.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio265019_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio265019.this.playlist = expandedPlaylist;
                    Radio265019.this.playlist.repeatMode = repeatMode2;
                    Radio265019.this.playlist.shuffleMode = playlistMode2;
                    Radio265019.this.syncPlaylist(Radio265019.this.playlist);
                    Radio265019.this.updateList();
                    if (sameAsService) {
                        Radio265019.this.audioService.setPlaylist(Radio265019.this.playlist);
                        Radio265019.this.audioService.playerType = 3;
                    }
                }
                Radio265019.this.hideRefreshMenu();
                return;
            }
            // Only ERROR_EXPANDING hides the refresh progress. The STATUS extra must be a
            // PlaylistStatus name, because valueOf throws IllegalArgumentException for anything
            // else.
            if (!"com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored while the service is playing a different
            // playlist, so another screen's playback never changes these controls.
            if (!Radio265019.this.isCurrentPlaylist()) {
                return;
            }
            int intExtra;
            String stringExtra;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for null or any
                // other text.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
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
                    // On stop the title is cleared only if it shows something other than the
                    // no-track text, so that message is never blanked.
                    case Stopped:
                        Radio265019.this.resetSeekBar();
                        Radio265019.this.updatePlayPauseButtons(false);
                        Radio265019.this.stopBlinking();
                        if (Radio265019.this.statusText != null && !Radio265019.this.statusText.equals(Radio265019.this.getString(R.string.no_track))) {
                            Radio265019.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio265019.this.updateNowPlaying();
                        Radio265019.this.updatePlayPauseButtons(true);
                        Radio265019.this.stopBlinking();
                        break;
                    case Paused:
                        Radio265019.this.updatePlayPauseButtons(false);
                        Radio265019.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // List rows show per-track playback state, so every state change redraws them.
                RecyclerView.Adapter adapter = Radio265019.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio265019.this.seekBar != null) {
                    intExtra = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio265019.this.seekBar.setProgress(intExtra);
                    Radio265019.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                intExtra = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                Radio265019.this.setTimeText(TimeFormatter.format(intExtra));
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Text that arrives while stopped blanks
                // a real title instead of replacing it.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Radio265019.this.getString(R.string.no_track);
                } else if (Radio265019.this.audioService != null && Radio265019.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio265019.this.statusText != null && !Radio265019.this.statusText.equals(Radio265019.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Radio265019.this.setTrackTitle(stringExtra);
                return;
            }
            if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio265019.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    private void updateNowPlaying() {
        if (this.audioService != null && isCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is only written when the view reference was cleared (by onStop or
                // playTrack); otherwise broadcasts keep it current.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressRunnable);
                    this.timeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void setTimeText(String str) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(str);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The play button always pushes this playlist to the service. Without a playlist,
                // the track index sent is 0.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265019");
                        return;
                    }
                    return;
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
                // When the service owns this playlist, the step goes through the service.
                // Otherwise only the local cursor moves and the rows are redrawn.
                // isCurrentPlaylist guarantees audioService is non-null here.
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
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.next:
                    if (isCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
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

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A named file, so these keys are separate from the listIndex, playerState and currentTrack
     * values kept by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", 0);
    }

    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.action.LOAD", null, this, Radio265019_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265019_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist, which runs before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.action.SAVE", null, this, Radio265019_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265019_playlist.json");
        Radio265019_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The placeholder built here has no tracks; the resource array ids in the intent are what the
     * manager expands from.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265019_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265019/radio_playlist_1041433_437239_265019";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio265019_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265019_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265019_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265019_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265019_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265019_playlist.json");
        // Saving is requested here, which is why the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback cannot post dialogs after
        // destruction.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write it anyway.
        if (this.playlistExpandable && !Radio265019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Binding and receivers are released here and set up again in onStart. Views are cleared
        // so they are looked up afresh after restart.
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindPending = false;
        }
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
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an EXPANDED status triggers a new expansion and SAVED triggers a load with a
        // one-day max age. Other statuses do nothing.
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

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible; otherwise the last
        // value stored in trackInfoScrollY is kept.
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
            // The scroll position comes from the activity's own preferences ("listIndex"). That
            // store is separate from the named file used by getPrefs.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // Auto-play starts only if the service is stopped, or is paused on a different
            // playlist. Returning to a list that is already playing or paused does not restart it.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(this.autoPlayIndex);
                    }
                    // The requested index is consumed even when playback was not started, so a
                    // later update will not retry it.
                    this.autoPlayIndex = -1;
                } else if (!this.autoPlayOnStart) {
                    return;
                } else {
                    boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    private void savePrefs() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; it is stored as 0 so the restore scroll stays in
            // range.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * If the menu does not exist yet, progressPending is set instead, and onCreateOptionsMenu
     * applies the change once the refresh item is found.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * The index is set on the playlist before the item is fetched from the adapter. If no adapter
     * exists yet, nothing is sent to the service.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(i) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title for the new
            // track.
            this.trackTitleView = null;
            if (this.audioServiceBound) {
                updateNowPlaying();
            } else {
                this.bindPending = true;
                bindService(intent, this.audioServiceConnection, 1);
            }
        }
    }

    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install time, so no runtime
        // check exists.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only phone type 0
        // (PHONE_TYPE_NONE) reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The pending type and index are stored before the dialog appears. Every path except OK clears
     * them.
     */
    private void requestWriteSettingsPermission(final int i, final int i2) {
        this.pendingPermissionType = i;
        this.pendingRequestCode = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Radio265019.this.pendingPermissionType = -1;
                        Radio265019.this.pendingRequestCode = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The URI must name this app's package for the system screen to open on
                        // its write-settings toggle.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio265019.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio265019.this.pendingPermissionType = -1;
                        Radio265019.this.pendingRequestCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio265019.this.pendingPermissionType = -1;
                Radio265019.this.pendingRequestCode = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener; it tells them apart by the button value, -1 for positive
     * and -2 for negative.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several messages.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Pause shows only while playing this same playlist. Exactly one of play and pause is visible
     * (0 VISIBLE, 8 GONE).
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = z && isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio265019");
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999", public URI u gives "Song (A, 1999) u". With
     * no title, only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String str = audioItem.title;
            if (str != null && str.length() > 0) {
                String str2 = audioItem.artist;
                String str3 = audioItem.album;
                String str4 = audioItem.year;
                boolean z = str2 != null && str2.length() > 0;
                boolean z2 = str3 != null && str3.length() > 0;
                boolean z3 = str4 != null && str4.length() > 0;
                if (z || z2 || z3) {
                    str = str + " (";
                    if (z) {
                        str = str + str2;
                        if (z2) {
                            str = str + ", " + str3;
                        }
                        if (z3) {
                            str = str + ", " + str4;
                        }
                    } else if (z2) {
                        str = str + str3;
                        if (z3) {
                            str = str + ", " + str4;
                        }
                    } else if (z3) {
                        str = str + str4;
                    }
                    str = str + ")";
                }
                label = str;
                if (audioItem.isRemote()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    label = str + audioItem.uri;
                }
            } else {
                str = audioItem.uri;
                if (str != null && str.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The menu item id is the playlist index, which onContextItemSelected reads back with
            // getItemId.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void startSetRingtone(int i, int i2) {
        // Setting a sound requires mounted external storage. Live streams are refused. Ringtone
        // type 1 also requires telephony, while notification and alarm types do not.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(i)) {
                    audioItem = this.playlist.getItem(i);
                }
                if (audioItem != null) {
                    String str;
                    if (audioItem.type.isLiveStream()) {
                        str = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(i2)});
                        Toast.makeText(this, str, 1).show();
                        return;
                    } else if (hasTelephony() || i2 != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        String string = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(i2)});
        Toast.makeText(this, string, 1).show();
    }

    private String getRingtoneTypeName(int i) {
        int i2;
        switch (i) {
            case 1:
                i2 = R.string.ringtone;
                break;
            case 2:
                i2 = R.string.notification_sound;
                break;
            case 4:
                i2 = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(i2);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is Menu's no-id value; such items belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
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
            // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19
            // cache and playback actions. The item id is always the playlist index.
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
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265019_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio265019_PlaylistManager.createLoadIntent(this, "Radio265019_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one and reuse its extras.
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service unbound, the download is started through an
                        // intent instead, carrying the same autoplay PendingIntent.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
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
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265019");
                return true;
            case 16:
                // Pause and stop apply only when the chosen row is the service's current item in
                // this same playlist.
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
            // Resetting the current track also resets the service. Any other track only has its
            // cached position set to 0, which requires the cache service.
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
     * pendingPermissionType and pendingRequestCode (the playlist index) survive the permission
     * round trip and are cleared once it finishes or is declined.
     */
    private void checkRingtonePermission(int i, int i2) {
        this.pendingPermissionType = i;
        this.pendingRequestCode = i2;
        String str = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, str) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, str)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                Radio265019.this.pendingPermissionType = -1;
                                Radio265019.this.pendingRequestCode = -1;
                                return;
                            case -1:
                                // The permission request code is the menu type 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio265019.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio265019.this.pendingPermissionType);
                                return;
                            default:
                                Radio265019.this.pendingPermissionType = -1;
                                Radio265019.this.pendingRequestCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio265019.this.pendingPermissionType = -1;
                        Radio265019.this.pendingRequestCode = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Menu type 3 maps to ringtone type 4. Only 1, 2 and 4 are accepted by
        // getRingtoneTypeName, which throws for any other value.
        switch (i) {
            case 1:
                startSetRingtone(i2, 1);
                break;
            case 2:
                startSetRingtone(i2, 2);
                break;
            case 3:
                startSetRingtone(i2, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingRequestCode = -1;
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED. An empty result array, which the
                // platform sends when the request is interrupted, counts as denied.
                if (iArr.length > 0 && iArr[0] == 0) {
                    startSetRingtone(this.pendingRequestCode, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    startSetRingtone(this.pendingRequestCode, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    startSetRingtone(this.pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // Pending state is cleared for every outcome, including codes passed on to the superclass.
        this.pendingPermissionType = -1;
        this.pendingRequestCode = -1;
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is still present.
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The current index is looked up first by the service's own index (if it still
                    // points at the playing item), then by item, then by URI. If none matches, the
                    // index stays as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Visibility is forced back to VISIBLE so a stop mid-blink never leaves the time hidden.
     * Nothing happens while timeView is null.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(0);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each info section (heading, divider line, text) is hidden as a whole when its
                // value is empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would be clamped to zero height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio265019.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if (i == 3) {
            // Opening the progress dialog (id 3) is what starts the fetch. Every path ends by
            // removing that dialog and showing the info dialog (id 2) or a toast.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream URI equal to lastBadHtml is not fetched again; its info is
                    // shown empty at once.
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
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.gettingTrackItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file has no stream info, so the dialog shows the item's own texts.
                        Radio265019.this.showTrackInfo(item, StreamInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "a" and URI "b.mp3" give "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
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
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio265019.this.removeDialog(3);
                        Toast.makeText(Radio265019.this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and drops the dialog, so the next
                        // showDialog(3) begins a new fetch.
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
                return super.onCreateDialog(i);
        }
    }

    /**
     * Task callbacks may arrive on any thread. The dialog swap is posted to the handler, which is
     * created on the main thread with the activity.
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
                    // A freshly fetched track starts unscrolled; only a restored dialog reuses the
                    // saved offset.
                    Radio265019.this.trackInfoScrollY = 0;
                    Radio265019.this.showingTrackInfo = true;
                    Radio265019.this.showDialog(2);
                    Radio265019.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: item "Station", song "X" gives title "Station", two line separators, then "X".
     * Artist, album and year are always blanked, and the stream section stays empty without real
     * stream info.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A streamStatus of 0 shows as offline; any other value shows as online.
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
        this.trackInfoDescription = item.description;
    }

    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Reconciles the cache state of every playlist item with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        Radio265019 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem streamItem = this.activity.playlist.getItem(i);
                        if (streamItem != null) {
                            String path = streamItem.uri;
                            boolean isCurrentItem = streamItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                // A completed entry whose file is gone, or whose cache storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.markCached(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued only while connected, and only
                                // for cacheable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(streamItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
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
                    // Without a bound audio service only the file checks run; playback states are
                    // left unchanged.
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
