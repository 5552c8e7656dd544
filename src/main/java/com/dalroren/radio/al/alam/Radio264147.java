/*
 * Shows a radio station list as a playlist in a RecyclerView and relays the user's actions to a
 * bound AudioService for playback and to an AudioCacheService for downloads, mostly by sending
 * them service intents. The playlist is either built at once from the track resource arrays or,
 * when it is expandable, loaded, expanded and saved by the Radio264147_PlaylistManager service.
 * That service reports back through local broadcasts that PlaylistManagerReceiver turns into a
 * replacement playlist, which is then synced into the audio service. Playback broadcasts from the
 * audio service drive the play/pause buttons, the time text, the blinking time view and the row
 * highlighting. onStart binds to the service and registers the receivers, and onStop undoes each
 * of these. An auto-play request read in onCreate is carried out by whichever of refreshList or
 * onServiceConnected first finds both a playlist and a bound service.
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

import com.dalroren.radio.al.alam.AudioService.PlaybackState;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the list adapter's item-click and context-menu listener, so taps on rows reach
 * onItemClick and long presses reach onCreateItemContextMenu. It also handles clicks on the
 * transport buttons through onClick.
 */
public class Radio264147
 extends AndromoActivity
 implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Runs in the background over every playlist item and brings each AudioCacheService entry in
     * line with the files on disk, the network state and the player state. It returns true when
     * any entry was rewritten, and onPostExecute then redraws the list rows.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity whose playlist, services and isFileCached are read. It must be assigned
         * before execute, because doInBackground dereferences it without a check.
         */
        Radio264147 activity;

        @Override
        protected final Boolean doInBackground(Void... filename) {
            // Set whenever an entry's cached flag or status is rewritten. The result is handed
            // back boxed so that onPostExecute knows whether to redraw.
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                // Both network flags are read once, so every item in one pass is judged against
                // the same snapshot. wifi decides whether a cached file may count as cached, and
                // network decides whether queued entries are sent for download again.
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // currentPlaying is true only when the service holds the same playlist.
                    // Otherwise current is AudioItem.empty(), so isCurrent compares each item
                    // against the empty item.
                    boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem current = currentPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Bring each cache entry in line with its file and
                    // with what the player is doing.
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends a
                    // long pass between two items rather than after the whole list.
                    for (int i = 0; i < count && ! isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;

                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.isAvailable(audioFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioFile);

                                // An entry stays cached only while on Wi-Fi and while its file
                                // still exists. For example, with wifi false the entry is marked
                                // uncached even if the file is present.
                                if (cacheItem.cached) {
                                    boolean needToClear = ! wifi ||
                                            ! activity.isFileCached(cacheItem.fileName);

                                    if (needToClear) {
                                        activity.audioCacheService.markCached(audioFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Completed downloads whose files may have been deleted
                                    boolean fileFound = wifi &&
                                            activity.isFileCached(cacheItem.fileName);

                                    // A DOWNLOADED entry that is not marked cached is promoted to
                                    // cached when on Wi-Fi with the file present, and otherwise
                                    // reset to NONE. Either way it counts as a change.
                                    if (fileFound) {
                                        activity.audioCacheService.markCached(audioFile, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // A QUEUED entry is sent for download again only when downloads
                                // are allowed, and only for downloadable items that are not live
                                // streams.
                                CacheItem.CacheState status = cacheItem.state;
                                if (network &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaying || !isCurrent)) {       // current has changed

                                    activity.audioCacheService.setItemStatus(audioFile,
                                            CacheItem.CacheState.STOPPED);

                                    changed = true;

                                }
                            }

                            // Check for incorrect audio button highlighting
                            if (currentPlaying && isCurrent) {
                                // state stays null unless the service is playing or paused, and
                                // then the entry is left as it is. A playing network source gives
                                // STREAMING, a playing local file gives PLAYING, and a paused
                                // player gives PAUSED.
                                CacheItem.CacheState state = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(audioFile, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound audio service, only the Wi-Fi and file checks run. Queued
                    // downloads and the play highlighting are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;

                            if (activity.audioCacheService.isAvailable(audioFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioFile);

                                if (cacheItem.cached) {
                                    boolean needToClear = ! wifi ||
                                            ! activity.isFileCached(cacheItem.fileName);
                                    if (needToClear) {
                                        activity.audioCacheService.markCached(audioFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Completed downloads whose files may have been deleted
                                    boolean fileFound = wifi &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (fileFound) {
                                        activity.audioCacheService.markCached(audioFile, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boxed result reaches onPostExecute, which runs on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The adapter is redrawn only when an entry changed and the task was not cancelled.
            // Running on the main thread is what allows notifyDataSetChanged to be called here.
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.music_controls, R.id.recycler and R.id.contentAdLayout in this
        // layout. It uses the recycler without a null check, so the layout must contain it.
        setContentView(R.layout.audio_main);
    }

    /**
     * The index passed to StationNames.getName when share text falls back to the station name; it
     * starts at -1.
     */
    int stationIndex = -1;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    private LocalBroadcastManager  localBroadcastManager;

    private TextView               trackTitleView;
    private SeekBar                progressBar;
    private TextView               currentTimeView;

    private ImageButton            playButton;
    private ImageButton            pauseButton;
    private ImageButton stopButton;

    /**
     * The last toolbar swatch colour, applied as the background of the controls bar.
     */
    private int toolbarColor;

    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * These keep their initial values only when applyToolbarTheme gets the hint -1 and finds no
     * toolbar theme attribute. Every other path overwrites them.
     */
    private int primaryColor  = -536870913;
    private int accentColor   = -536870913;

    /**
     * Built with no arguments, so it is tied to the looper of the thread that constructs the
     * activity, which is the main thread. The info-task listeners post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the default display in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int hsvHint) {
        // A swatch value of -1 means no colour. In that case the controls bar keeps its background
        // and only the text and icon tint is applied.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(hsvHint);
    }

    /**
     * Resolves primaryColor from the hint or from the toolbar theme, derives accentColor from the
     * themed context, and then tints the play, pause and stop icons and the title and time text.
     * Every view lookup is null-checked, so calling this before the controls exist skips the
     * missing views.
     */
    private void applyToolbarTheme(int textHint) {
        // Determine how to apply hint.
        if (textHint == -1) {
            // No hint, so take the color from the toolbar theme
            // set in attr.
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                textHint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
                primaryColor = textHint;
            }
        }
        else {
            primaryColor = textHint;
        }

        // accentColor falls back to primaryColor when no toolbar theme resource is found.
        accentColor = primaryColor;
        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }

        // Icons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Text
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode  = PlayerType.STREAM;

    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * serviceBound and serviceBindPending together stop double binding. onStart binds only when
     * both are false and marks the bind as pending first, and onStop clears both after unbinding.
     * playTrack also marks a bind as pending when it binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Null until the cache connection delivers the service. Every user here either checks for null
     * or falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop, which also ends doInBackground's loop early.
     */
    private CacheSyncTask cacheTask;

    // Show the share action in the toolbar
    private boolean shareMenuEnabled = true;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With these values, only the share entry is offered among the
     * sound and share actions.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private View trackInfoView;
    /**
     * The track-info dialog's scroll offset. It is saved only while the dialog is showing, and
     * restored with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts survive recreation: onSaveInstanceState writes them and onCreate reads
     * them back under the same keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a pending request survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URI whose last lookup failed with code -1 or -3; isNewHtml skips a new lookup for
     * that same URI. It is volatile so that a write from the listener callback is visible to the
     * main thread, whichever thread delivers the callback.
     */
    volatile String lastBadHtml;

    /**
     * True on a fresh launch that did not come from the notification. It is cleared once
     * refreshList or onServiceConnected has decided whether to start track 0.
     */
    private boolean           autoPlayPending;
    /**
     * Whether the track arrays describe a playlist the manager must load or expand. It is restored
     * from saved state, and onStop and onRestart use it to decide on saving and reloading.
     */
    private boolean           playlistExpandable;

    private TrackInfoLoader   loadTask;
    private Playlist          playlist;

    /**
     * Found only when refreshNeeded is set. startRefreshProgress and stopRefreshProgress expand
     * and collapse its action view as the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu starts
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;

    boolean showingTrackInfo;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra. It is -1 for none and
     * always -1 when restoring saved state.
     */
    private int autoPlayTrack = -1;

    // Context menu group and track waiting for a permission
    private int pendingSoundType = -1;
    /**
     * -1 means no request is waiting. Every path that finishes or abandons a set-sound request
     * resets both fields to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reused by showToast, so quick mode changes replace the text instead of queuing one toast
     * after another.
     */
    private Toast toast = null;

    /**
     * Each blinker tick applies the current value and then flips it, so the time view alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * stopBlink only stops this timer; it does not itself set the time view's visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean flagDefault = true;

    protected RecyclerView     recyclerView;
    protected LinearLayoutManager  layoutManager;

    /**
     * Set when the activity is retained across a configuration change, and cleared on every pause.
     */
    private boolean isRetained;

    /**
     * Polls the service position and shows it. While the service is playing it reschedules itself
     * every 1000 ms, on the progress bar when there is one and otherwise on the time view. The
     * polling ends as soon as a run finds the service not playing, and onStop removes it from both
     * views.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        progressBar.setProgress(seekTime);
                        setTimeText(TimeFormatter.format(seekTime));
                    }
                    else {
                        progressBar.setProgress(seekTime);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                         setTimeText(TimeFormatter.format(seekTime));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(
                         progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, this takes the service out of the binder and lines up the two playlists. If the
     * service holds the same playlist, the activity adopts the service's instance; if the service
     * has none, it is handed ours. It then carries out any auto-play request that refreshList
     * could not because the service was not yet bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
         IBinder service) {
            // The binder holds a reference whose get may yield null, which is why each later step
            // here checks audioService.
            audioService = (AudioService) ((ServiceBinder) service)
            .serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null &&
             isPlayingThisPlaylist()) {
                PlaybackState state =
                 audioService.getState();

                if (state == PlaybackState.Paused) {
                    stopBlink();
                }
            }

            // Make sure the service is providing the same
            // playlist, if possible.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist =
                audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // For a same-identity playlist the activity switches to the service's
                    // instance, so both share one current index and player state. A different,
                    // non-empty service playlist is left alone.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                         (AudioListAdapter)
                         recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // Service has no tracks, so send it ours
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we have a pending play request. As in refreshList, it starts only if the
                // service is stopped, or paused on another playlist.
                boolean startPlaying = audioService.isStopped() ||
                 (audioService.isPaused() && ! playlist.isSamePlaylist(
                 audioService.getPlaylist()));

                // The request is used up here even when playback does not start, so it runs at
                // most once. For example, if the service is paused on this same playlist,
                // startPlaying is false, nothing plays, and autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (startPlaying) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, this selects "audio_cache.dat" on the cache service before asking it to load
     * "Radio264147_cache.dat"; the select call comes first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
         IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
            .serviceReference.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264147_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the load task reference.
            cacheBound = false;
            loadTask = null;
        }

    };  

    /**
     * Inflates and wires the transport controls, sets up the recycler, restores saved state and
     * reads the launch extras for auto-play. It then either requests the playlist from the manager
     * or builds it at once. Ads, the display rotation and the theme come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264147_activity_title);

        ViewStub controlsStub =
         (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated layout keeps its own root id instead of
            // taking the stub's id.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already known. A button missing from the
        // layout simply gets no listener.
        if (playButton == null) {
            playButton = (ImageButton)
             findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
             findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)
                    findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the playlist recycler
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when its content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean showingTI = false;
        // Every key read here matches one written by onSaveInstanceState, including
        // "LastBad7Html". A key written differently would silently read as null or false.
        if (savedInstanceState != null) {
            showingTI =
             savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTI;

            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)
              savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending info request also counts as showing track info. That makes the
            // playlist load below pass an age of 0.
            showingTI |= (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text goes straight into the title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
             savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
             savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
             savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we need to auto-play something
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start. After a rotation savedInstanceState is
            // non-null, autoPlayTrack is -1, and the track is not started again.
            autoPlayTrack = savedInstanceState == null ?
             intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification =
             intent.getBooleanExtra("fromNotification",
             false);
        }
        // Auto-play of track 0 is wanted only on a fresh start that did not come from the
        // notification.
        autoPlayPending =
         savedInstanceState == null &&
         ! startedFromNotification;

        // If the manager is not loading or expanding the playlist, an expandable playlist is loaded
        // in the background, and anything else is built at once from the track arrays. If it is,
        // the flags are recomputed only on a fresh start, and the spinner is shown while the
        // manager is still expanding.
        boolean isExpanded =
         Radio264147_PlaylistManager.isLoading(this);
        if (! isExpanded) {
            playlistExpandable =
             Playlist.isExpandable(this,
             R.array.Radio264147_track_types,
             R.array.Radio264147_track_files);

            if (playlistExpandable) {
                // Playlist will be loaded after activity starts
                refreshNeeded = true;

                // The maximum age passed is 86400000 ms, which is 24 hours, in the usual case, and
                // 0 when track info is or was being shown.
                loadPlaylist(
                 ! showingTrackInfo && ! showingTI ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built here from the four track arrays. It uses the
                // same path, source, modes and id that expandPlaylist uses, and refreshList then
                // installs the adapter.
                Playlist.PlaylistExpander expander =
                 new Playlist.PlaylistExpander(this);
                expander.path =
                 "Radio264147/radio_playlist_1041433_437239_264147";
                expander =
                 expander.fromResources(this,
                 R.array.Radio264147_track_files,
                 R.array.Radio264147_track_titles,
                 R.array.Radio264147_track_descriptions,
                 R.array.Radio264147_track_types);
                expander.source =
                 PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                // The class name serves as the playlist id, which the download-then-play intent
                // later carries as PLAYLIST_ID.
                expander.id =
                 getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // On recreation the restored playlistExpandable and refreshNeeded values are kept;
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                 Playlist.isExpandable(this,
                 R.array.Radio264147_track_types,
                 R.array.Radio264147_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio264147_PlaylistManager.isExpanding(this)) {
                // Playlist is being processed, so
                // show refresh progress.
                startRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadContentAd(this,
         (LinearLayout)
         findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager)
         getSystemService(Context.WINDOW_SERVICE))
         .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With hint -1, the colours come from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same container when the superclass signals a delayed
        // ad load.
        AdManager.loadContentAd(this,
         (LinearLayout)
         findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
      super.onPause();

      // Saves the first fully visible row and the playlist's state on every pause, so refreshList
      // can restore the scroll position later.
      savePosition();

      // Cleared on pause, and set again only if the activity is retained through a configuration
      // change.
      isRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retval = super.onPrepareOptionsMenu(menu);

        return retval;
    }

    /**
     * Each handled case sets consumed and returns true; anything else goes to the superclass. The
     * two shuffle cases apply the new mode and then also pass the item on to
     * super.onOptionsItemSelected, because they leave consumed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        ShuffleMode shuffle;
        RepeatMode repeat;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                 audioService.getStopAction(),
                 null, this, audioService.getClass());
                // The stop request is sent as a service intent built from the service's own stop
                // action and class.
                startService(intent);
            }
            consumed = true;
            break;

        case R.id.goto_current_track:
            // This item only ever shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the playlist is rebuilt from resources, so
            // refreshList can restore it after the expansion.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264147");
            consumed = true;
            break;

        case R.id.shuffle_mode_on:
            shuffle = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, null);
            break;

        case R.id.shuffle_mode_off:
            shuffle = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items need a playlist. Without one they stay unconsumed and reach the
            // superclass.
            if (playlist != null) {
                repeat = RepeatMode.OFF;
                setRepeatMode(repeat, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeat = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeat = RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                consumed = true;
            }
            break;

        case R.id.share:
            // The share text is chosen in order. First comes the service's now-playing text,
            // unless it is empty or equals the "no track" string, followed by the remote item's
            // URI. Next comes a description of the playlist's current item. Last comes the
            // listening-to text with the station name. For example, a now-playing title "X" on a
            // remote item gives listening_to("X"), a space, then the URI.
            String text = "";

            if (audioService != null &&
                    audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, title);
                }

                // Add any link URL available
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = this.getString(R.string.listening_to,
                        StationNames.getName(this, stationIndex));
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            consumed = true;
            break;
        }

        if (consumed) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pins Share to the action bar with its icon, or removes it when sharing is off. The refresh
     * item is kept only when refreshNeeded is set, and is then remembered so the spinner can
     * expand it; a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
         menu);

        // Show the Share button in the action bar
        if (shareMenuEnabled) {
            MenuItem shareItem =
              menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                 MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                     MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant is given the inflater and the menu to add its own entries.
        boolean created = super.onCreateOptionsMenu(inflater, menu, true);

        return created;
    }

    /**
     * Each context item's id is the playlist position and its group is the action, as set by
     * menu.add(group, pos, ...) in onCreateItemContextMenu. A case that ends in break still
     * returns true after the switch. Only unknown groups and position -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            // Group 6 is track info. The lookup itself starts in onPrepareDialog when progress
            // dialog 3 is prepared.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;

                        // Show progress dialog.  The info task is
                        // started when the dialog is prepared.
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (groupId) {
            case 1:     // ringtone
                // Setting a sound takes two permission steps. If system settings are writable, it
                // goes straight to the storage-permission step. Otherwise the user is first sent
                // to the write-settings screen, and pendingSoundType and pendingTrackIndex carry
                // the request through onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsThenSet(1, position);
                    }
                    return true;
                }
                break;

            case 2:     // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsThenSet(2, position);
                    }
                    return true;
                }
                break;

            case 3:     // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsThenSet(3, position);
                    }
                    return true;
                }
                break;

            case 4:     // share
                // The row is described with describeItem. A missing item or a missing playlist
                // shows an error toast instead, and no intent is started.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String infoText =
                                    describeItem(audioItem);
                            if (infoText.length() == 0) {
                                infoText = this.getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, infoText);
                        }
                        else {
                            int promptId =
                                    R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, promptId,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int promptId = R.string.error_no_playlist;
                        Toast.makeText(this, promptId,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Downloads the track and plays it when done. The play intent carries the track index,
            // the player type, the playlist id, the manager's action prefix, an optional title and
            // a pending load intent for the manager. It is wrapped as the completion
            // PendingIntent. Each PendingIntent gets its own RequestCodes.next() code, so two
            // downloads do not share or overwrite one PendingIntent.
            case 11:    // download, then play
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() &&
                            ! audio.type.isLiveStream()) {
                        int playIdCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audio.title;

                        Intent playIntent = new Intent(
                                "com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264147_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio264147_PlaylistManager.createLoadIntent(
                                this, "Radio264147_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent onComplete = PendingIntent.getService(
                                this, playIdCode, playIntent, 0);

                        // When no PendingIntent is obtained, a toast reports that the audio
                        // service could not start.
                        if (onComplete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audio.uri,
                                        false, true,
                                        onComplete);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                        audio.uri);
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        onComplete);
                                startService(serviceIntent);
                            }

                            // Send an event
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264147");
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:    // download
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() &&
                            ! audio.type.isLiveStream()) {
                        // Uses the bound cache service's queue when it is available. Otherwise it
                        // sends a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audio.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                audio.uri);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Group 13 cancels a download and needs the bound cache service. Without it the
                // case just breaks, and the item still counts as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row, like a tap on it.
                playTrack(position);

                // Send an event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264147");
                return true;

            case 16:    // pause
                // Pause acts only when this row is the service's current track on this playlist.
                // Otherwise the case breaks and the item still counts as handled.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:    // stop
                // Stop uses the same current-track check as pause.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Group 18 resets the row's saved progress to 0, stopping playback first when the
                // row is the current track. The rows are redrawn only when a reset happened.
                if (audioService != null &&
                        playlist != null) {
                    boolean updateDisplay = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                    playlist.getUri(position), 0);
                        }
                        updateDisplay = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                                playlist.getUri(position), 0);
                        updateDisplay = true;
                    }

                    if (updateDisplay) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:    // delete
                // Deletes through the bound cache service when it is available. Otherwise it sends
                // a DELETE intent with the item's URI.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audio.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                audio.uri);
                        startService(serviceIntent);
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

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live dialog
     * view and written only while the info dialog is showing; otherwise the key is absent and
     * restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(
             "GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
         showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position of the View that
            // has been added to the dialog
            View scrollView =
             trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean(
         "StartProgressWhenActionReady",
         startProgressWhenReady);
        outState.putBoolean(
         "NeedRefreshAction",
         refreshNeeded);
        outState.putBoolean(
         "PlaylistIsExpandable",
         playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as retained before the superclass supplies the retained object.
        isRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);
    }

    /**
     * Cancels any running info lookup and drops the pending item. State was already saved before
     * destruction, so a pending request is kept across recreation through the saved parcelable.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Detach from the running task.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        stopBlink();

      super.onDestroy();
    }

    @Override
    protected void onResume() {
      super.onResume();
    }

    /**
     * Reads the player type, then binds to AudioService with a START intent unless a bind exists
     * or is pending. It then registers the three local receivers, each only if it is not already
     * registered, and syncs the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
      super.onStart();

      playbackMode = PodcastPreferences.getPlayerType(this);

      // Connect to the audio service
      if (! serviceBound &&
       ! serviceBindPending) {
          serviceBindPending = true;
          Intent intent = new Intent(
           "com.dalroren.radio.al.alam.audio.action.START",
           null, this, AudioService.class);
          intent.putExtra(
           "com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
           3);

          bindService(intent, audioConnection,
           Context.BIND_AUTO_CREATE);
      }

      // Register broadcast receivers
      if (audioServiceReceiver == null) {
          // The actions AudioServiceReceiver listens for. TRACK_CHANGED matches this filter, but
          // the receiver's branches take no action for it.
          IntentFilter filter = new IntentFilter(
           "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
          filter.addAction(
           "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction(
           "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
          filter.addAction(
           "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
          filter.addAction(
           "com.dalroren.radio.al.alam.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);

          audioServiceReceiver =
           new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
              localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
          }
      }

      if (setRingtoneReceiver == null) {
          // The results sent by SetRingtoneService.
          IntentFilter ringtoneFilter = new IntentFilter(
           "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
          ringtoneFilter.addAction(
           "com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
          ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

          setRingtoneReceiver =
           new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
              localBroadcastManager.registerReceiver(
               setRingtoneReceiver, ringtoneFilter);
          }
      }

      if (playlistReceiver == null) {
          // The playlist manager's load, save, expand and error reports for this screen.
          IntentFilter playlistFilter = new IntentFilter(
           "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistFilter.addAction(
           "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistFilter.addAction(
           "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistFilter.addAction(
           "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistFilter.addAction(
           "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.ERROR");
          playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

          playlistReceiver = new PlaylistManagerReceiver();
          if (playlistReceiver != null) {
              localBroadcastManager.registerReceiver(
               playlistReceiver, playlistFilter);
          }
      }

      // Ensure displayed icons and values are correct
      updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * pass, unbinds, unregisters the receivers and stops the progress polling. Dropping the cached
     * views makes them be looked up again, and updateControls then resets the title from the
     * service. Finally it collapses the spinner, which also clears any deferred spinner request.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
         ! Radio264147_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (progressBar != null) {
            progressBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // updateControls sets the title only when trackTitleView is null. Clearing it here makes
        // the next onStart show the service's current text.
        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For an expandable playlist, this acts on the manager's stored status when coming back.
     * EXPANDED triggers a fresh expansion, and SAVED triggers a load with a maximum age of 24
     * hours; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
          AdManager.refresh();

          PlaylistStatus status =
           Radio264147_PlaylistManager.readStatus(this);

          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          }
          else if (status == PlaylistStatus.SAVED) {
              loadPlaylist(86400000L);
          }
      }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 is the result of the write-settings screen opened by requestWriteSettingsThenSet. If
     * writing is now allowed, the pending request continues to the storage-permission step;
     * otherwise it is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode,
     int resultCode, Intent data) {
        switch (requestCode) {
        case 50:    // returned from the write settings screen
            boolean permissionGranted =
             canWriteSettings();
            if (permissionGranted) {
                if (pendingSoundType != -1 &&
                 pendingTrackIndex != -1) {
                    setAsSoundWithPermission(
                     pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(
         requestCode, resultCode, data);
    }

    /**
     * The text is kept in statusText so it survives recreation, and so the Stopped handler can
     * compare it with the "no track" string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)
             findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu has not been created yet,
     * it defers the spinner by setting startProgressWhenReady.
     */
    private void startRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
    }

    private void stopRefreshProgress() {
      if (refreshMenuItem != null) {
          MenuItemCompat
                  .collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It shows the service's position, restarts
     * the one-second polling while the service is playing, and sets the play/pause buttons.
     * Removing the callback before posting keeps a single pending poll however often this is
     * called.
     */
    private void updateControls() {
        // Update time indicators to match the service when it
        // is playing this playlist
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekTime = audioService.getPosition();
                if (seekTime != -1) {
                    setTimeText(TimeFormatter.format(seekTime));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(
                                progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(
                    audioService.isPlaying());
        }
    }



    /**
     * Counts as a phone when the telephony service is missing or reports any phone type other than
     * NONE. For example, a device reporting PHONE_TYPE_NONE gives false, and a null manager gives
     * true.
     */
    private boolean                 isPhoneDevice() {
        boolean isPhone = false;
        TelephonyManager telephony =
         (TelephonyManager) getSystemService(
         Context.TELEPHONY_SERVICE);
        if (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }

        return isPhone;
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as resolved by the
     * cache service, exists on disk.
     */
    private boolean isFileCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The second permission step, which checks WRITE_EXTERNAL_STORAGE. The permission request code
     * is the sound type itself (1, 2 or 3), which lets onRequestPermissionsResult map a result
     * back to a type. When the permission is already granted, 1, 2 and 3 become ringtone,
     * notification and alarm, and the pending fields are cleared.
     */
    private void setAsSoundWithPermission(int type,
     int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
           Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
           if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              DialogInterface.OnClickListener clicked =
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                   int which) {
                      switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code is pendingSoundType, which equals type at this point.
                        ActivityCompat.requestPermissions(
                         Radio264147.this,
                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         pendingSoundType);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                          pendingSoundType = -1;
                          pendingTrackIndex = -1;
                        break;
                      }
                  }
               };

              DialogInterface.OnCancelListener cancelled =
               new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                      pendingSoundType = -1;
                      pendingTrackIndex = -1;
                  }
               };

              // Explain why the permission is needed
              String request = getString(R.string.file_save_permission_request);
              showConfirmDialog(request, clicked, cancelled);
           }
           else {
             // Use the system dialog to get permission
              ActivityCompat.requestPermissions(this,
                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                 type);
           }
        }
        else {
           // We can set ringtones
           switch (type) {
           case 1:
               setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
           case 2:
               setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
           case 3:
               setItemAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
           }

          pendingSoundType = -1;
          pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a phone. It
     * then hands the item, the playlist folder and the type to SetRingtoneService. Each failed
     * check shows a toast, several of them naming the sound type.
     */
    private void setItemAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                         getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                         Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                         Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                 Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
             Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
         getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
         Toast.LENGTH_LONG).show();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setAsSoundWithPermission. A grant sets
     * the pending track as that sound, and a denial does nothing. The pending fields are cleared
     * after every result, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
     String[] permissions, int[] grantResults) {
       int type;

       switch (requestCode) {
       case 1:
          if (grantResults.length > 0 && grantResults[0]
           == PackageManager.PERMISSION_GRANTED) {
              type = RingtoneManager.TYPE_RINGTONE;
              setItemAsSound(pendingTrackIndex, type);
          }
          break;
       case 2:
          if (grantResults.length > 0 && grantResults[0]
           == PackageManager.PERMISSION_GRANTED) {
              type = RingtoneManager.TYPE_NOTIFICATION;
              setItemAsSound(pendingTrackIndex, type);
          }
          break;
       case 3:
          if (grantResults.length > 0 && grantResults[0]
           == PackageManager.PERMISSION_GRANTED) {
              type = RingtoneManager.TYPE_ALARM;
              setItemAsSound(pendingTrackIndex, type);
          }
          break;
       default:
          // Process other than our own permission requests
          super.onRequestPermissionsResult(
           requestCode, permissions, grantResults);
       }

       // Reset pending sound info whether or not the set is
       // a success.
       pendingSoundType = -1;
       pendingTrackIndex = -1;
    }

    /**
     * The first permission step explains the need. Pressing OK opens the system write-settings
     * screen for this package with request code 50, whose result reaches onActivityResult. Cancel,
     * back or any other button clears the pending request.
     */
    private void              requestWriteSettingsThenSet(
     final int type, final int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener clicked =
         new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,
       int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
           Intent settingsIntent = new Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS);
           settingsIntent.setData(
            Uri.parse("package:com.dalroren.radio.al.alam"));
          startActivityForResult(
           settingsIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingSoundType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
        };

        DialogInterface.OnCancelListener cancelled =
         new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
          pendingSoundType = -1;
          pendingTrackIndex = -1;
      }
        };

        // Explain why the write settings permission is needed
        String message =
         getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clicked, cancelled);
    }

    /**
     * The same listener serves both buttons and tells them apart by `which`. The cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String message,
     DialogInterface.OnClickListener clicked,
     DialogInterface.OnCancelListener cancelled) {
       AlertDialog     dialog;
       AlertDialog.Builder builder;

       builder = new AlertDialog.Builder(this);

       builder.setMessage(message);

       builder.setPositiveButton(android.R.string.ok, clicked);
       builder.setNegativeButton(android.R.string.cancel, clicked);
       builder.setOnCancelListener(cancelled);

       dialog = builder.create();
       dialog.show();
    }

    /**
     * True for any non-null string that differs from lastBadHtml, and false for null. For example,
     * with lastBadHtml null, any URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Dialog 2 wraps trackInfoView, which is kept so that onPrepareDialog and onSaveInstanceState
     * can reach its views; closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it kills the lookup and removes the dialog, so the
     * next showDialog(3) builds it fresh and onPrepareDialog starts a new lookup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:      // track info
            trackInfoView =
             LayoutInflater.from(this)
             .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder abuilder =
             new AlertDialog.Builder(this);
            abuilder.setTitle(
             R.string.track_info_dialog_title);
            abuilder.setView(trackInfoView);
            abuilder.setPositiveButton(android.R.string.ok,
             new DialogInterface.OnClickListener() {
                public void onClick(
                 DialogInterface menu,
                 int which) {
                    showingTrackInfo = false;
                }
             });
            abuilder.setOnCancelListener(
             new DialogInterface.OnCancelListener() {
                public void onCancel(
                 DialogInterface menu) {
                    showingTrackInfo = false;
                }
             });
            return abuilder.create();

        case 3:      // getting track info
            ProgressDialog progress =
             new ProgressDialog(this);

            progress.setMessage(
             getString(
             R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
             new DialogInterface.OnCancelListener() {
                public void onCancel(
                 DialogInterface dialog) {
                    // Kill the running info task, if any.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
             });
            return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, this fills each section and hides its heading, rule and value when the text is
     * empty. For dialog 3, it starts the lookup suited to the item: StreamInfoTask for live
     * streams, AssetInfoTask on a descriptor for bundled assets, and RemoteInfoTask otherwise.
     * Each success or asset failure ends with removeDialog(3) posted to the handler.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:      // track info
            // Sections are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // ----- Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        titleText.setText(title);
                    }
                    else {
                        titleText.setText(
                         getString(R.string.track_has_no_title));
                    }
                }

                // ----- Artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View hrule = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // ----- Album
                header = trackInfoView.findViewById(R.id.album_heading);
                hrule = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // ----- Year
                header = trackInfoView.findViewById(R.id.year_heading);
                hrule = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // ----- STATUS
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                hrule = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // ----- DESCRIPTION
                header = trackInfoView.findViewById(R.id.description_heading);
                hrule = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // The scroll offset is restored only when there is a description, since
                        // that is the section that makes the content scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            // Posted so the scroll runs after the dialog lays out; before layout
                            // the ScrollView has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:      // getting track info
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                // A live stream whose URI equals lastBadHtml gets no new lookup; it goes straight
                // to showTrackInfo with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    // Only fetch stream info for pages not already known to be bad
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 mean the server has no info for it.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        StreamInfoTask localTask =
                         new StreamInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                // The listener for non-stream items clears the task references and then, on the
                // main thread, closes the progress dialog. It resets every field from the item,
                // overlays artist, album and year when info arrived, and opens dialog 2 scrolled
                // to the top.
                trackInfoItem = audioItem;

                TrackInfoListener listener = new TrackInfoListener() {
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);

                                    // Passing null stream info clears artist, album and year
                                    // first, so a null trackInfo shows none of them.
                                    setTrackInfo(audioItem, null);
                                    if (trackInfo != null) {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                    }

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask localTask =
                     new AssetInfoTask(listener);
                    trackInfoTask = localTask;

                    try {
                        // The asset lives in the playlist's folder, if any
                        StringBuilder buf = new StringBuilder();
                        String hdr = audioItem.uri;
                        String playlistPath =
                         playlist != null ? playlist.folder : null;

                        // The asset path is the playlist folder, a slash, then the URI; for
                        // example, folder "music" and URI "a.mp3" give "music/a.mp3". An empty or
                        // null folder leaves the URI alone.
                        if (playlistPath != null &&
                         ! "".equals(playlistPath)) {
                            buf.append(playlistPath);
                            buf.append("/");
                        }
                        buf.append(hdr);

                        String assetPath = buf.toString();
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        localTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask localTask =
                 new RemoteInfoTask(listener);
                trackInfoTask = localTask;

                localTask.execute(new String[]{audioItem.uri});
            }
            else {
                // With no pending item, for example after a restore without one, only the progress
                // dialog is closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Used by the stream listener and by the known-bad case. It clears the task references, then
     * on the main thread swaps the progress dialog for dialog 2 filled from the item and the
     * stream info.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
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
     * Non-empty stream info appends the song title after a blank line; for example, title
     * "Station" with song "Song" gives "Station", a blank line, then "Song". It also builds a
     * status block, one line each, for state, listeners, peak, maximum and bitrate. The empty
     * check compares against StreamInfo.empty() by reference.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // Fill in track info values
            StringBuilder buf;
            String newline = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline +
                 newline + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            buf = new StringBuilder();

            // ----- Shoutcast
            buf.append(
             getString(streamInfo.status != 0 ?
             R.string.metadata_status_online :
             R.string.metadata_status_offline));
            buf.append(newline);

            buf.append(
             getString(R.string.metadata_current_listeners,
             streamInfo.currentListeners,
             streamInfo.uniqueListeners));
            buf.append(newline);

            buf.append(
             getString(R.string.metadata_peak_listeners,
             streamInfo.peakListeners));
            buf.append(newline);

            buf.append(
             getString(R.string.metadata_max_listeners,
             streamInfo.maxListeners));
            buf.append(newline);

            buf.append(
             getString(R.string.metadata_bitrate,
             streamInfo.bitrate));
            trackInfoShoutcast = buf.toString();

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
        }
    }

    /**
     * Moves the playlist to the track and reads the item through the adapter, which therefore must
     * be installed. It then hands the playlist to the service and sends a PLAY intent with the
     * index. Without a bound service nothing is sent, though the index has already moved.
     * trackTitleView is cleared so that updateControls reloads the title.
     */
    private void playTrack(int position) {
       if (playlist != null) {
          // Advance to the track
          playlist.setCurrentIndex(position);
       }

       AudioListAdapter adapter = (AudioListAdapter)
        recyclerView.getAdapter();
       AudioItem audioItem = null;
       if (adapter != null) {
          audioItem = adapter.getItem(position);
       }

       // See if we have a valid track to play
       if (audioItem != null) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);

             audioService.playerType = 3;
             audioService.setAutoPlay(false);

             Intent intent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
             intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
             startService(intent);

             trackTitleView = null;

             // If the service is not bound, it is bound again with the same play intent.
             if (! serviceBound) {
                 serviceBindPending = true;
                 bindService(intent, audioConnection,
                  Context.BIND_AUTO_CREATE);
             }
             else {
                 updateControls();
             }
          }
       }
    }

    /**
     * Play sends the playlist and its current index, or 0 without a playlist. Pause and stop are
     * plain intents. Previous and next go to the service only when it holds this playlist;
     * otherwise they move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                // Start service with a play request (the play
                // intent also carries index of item to play)
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(
                     audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Send an event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264147");
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                     audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                     audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                     audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Not playing
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                  int messageId = R.string.error_no_playlist;
                  Toast.makeText(this, messageId,
                   Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
               if (isPlayingThisPlaylist()) {
                   Intent intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                   startService(intent);
               }
               else if (playlist != null) {
                   playlist.advance(Playlist.AdvanceReason.MANUAL);

                   RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }
               }
               else {
                 int messageId = R.string.error_no_playlist;
                 Toast.makeText(this, messageId,
                  Toast.LENGTH_LONG).show();
               }
            }

            else if (id == R.id.indicator_shuffle) {
               String message = null;
               ShuffleMode mode = getPlaylistMode();
               if (mode == ShuffleMode.SEQUENTIAL) {
                   mode = ShuffleMode.SHUFFLE;
                   message = this.getString(R.string.audio_shuffle_is_on);
               }
               else {
                   mode = ShuffleMode.SEQUENTIAL;
                   message = this.getString(R.string.audio_shuffle_is_off);
               }
               setShuffleMode(mode, message);
            }

            else if (id == R.id.indicator_repeat) {
               String message = null;
               RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                playlist.repeatMode : RepeatMode.OFF;
               switch (mode) {
               case OFF:
                  mode = RepeatMode.ONE_TRACK;
                  message = this.getString(R.string.repeating_current_song);
                  setRepeatMode(mode, message);
                  break;
               case ONE_TRACK:
                  mode = RepeatMode.ALL_TRACKS;
                  message = this.getString(R.string.repeating_all_songs);
                  setRepeatMode(mode, message);
                  break;
               case ALL_TRACKS:
                  mode = RepeatMode.OFF;
                  message = this.getString(R.string.repeat_is_off);
                  setRepeatMode(mode, message);
                  break;
               }
            }
        }
    }

    /**
     * The stored "PLAYLIST_MODE" preference wins. Otherwise the mode comes from the playlist, then
     * from the service, then defaults to SEQUENTIAL. The stored text must name a ShuffleMode
     * constant, since valueOf throws on any other name.
     */
    private ShuffleMode getPlaylistMode() {
       ShuffleMode mode = null;
       SharedPreferences prefs = getAudioPreferences();
       String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
       if (storedMode != null) {
           mode = ShuffleMode.valueOf(storedMode);
       }

       if (mode == null) {
           if (playlist != null) {
               mode = playlist.shuffleMode;
           }
           else if (audioService != null) {
               mode = audioService.getShuffleMode();
           }
           else {
               // Failsafe
               mode = ShuffleMode.SEQUENTIAL;
           }
       }

       return mode;
    }

    /**
     * Playing counts only when the service holds this playlist. Exactly one of the play and pause
     * buttons is visible, with pause showing while playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying;

        if (isPlaying && ! isPlayingThisPlaylist()) {
            isPlayingThis = false;
        }

        // When playing, show the pause button; otherwise
        // show the play button.
        if (playButton == null) {
            playButton = (ImageButton)
             findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
             findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar if it is not already known, zeroes it and shows "0:00".
     */
    private void resetTrackDisplay() {
        if (progressBar == null) {
            progressBar = (SeekBar)
             findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Looks up the time view if it is not already known; a layout without it makes this do
     * nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
             findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each entry's id is the position and its group is the action, which onContextItemSelected
     * reads back. Track info is offered only for an existing item, and the ringtone entry only on
     * a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);

            // Initialize with audioItem title
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add a selection option that will be caught to load info
                menu.add(6,  /* group */
                 pos,    /* ID */
                 0,  /* order */
                 R.string.audio_context_menu_track_info);  // text
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1,     /* group */
                 pos,    /* ID */
                 0,  /* order */
                 R.string.audio_context_menu_ringtone);  // text
            }
            if (notificationAllowed) {
                menu.add(2, /* group */
                 pos,    /* ID */
                 0,  /* order */
                 R.string.audio_context_menu_notification_sound);  // text
            }
            if (alarmAllowed) {
                menu.add(3,        /* group */
                 pos,    /* ID */
                 0,  /* order */
                 R.string.audio_context_menu_alarm_sound);    // text
            }
            if (shareAllowed) {
                menu.add(4,            /* group */
                 pos,    /* ID */
                 0,  /* order */
                 R.string.audio_context_menu_share);      // text
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int sound) {
        int resId;
        switch (sound) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException(
             "Invalid type: " + sound);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load the playlist JSON file within the given maximum age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long age) {
        Intent serviceIntent = new Intent(
         "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.action.LOAD",
         null,
         this,
         Radio264147_PlaylistManager.class);
        serviceIntent.putExtra(
         "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
         "Radio264147_playlist.json");
        serviceIntent.putExtra(
         "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
         age);
        startService(serviceIntent);
    }

    /**
     * Stores a playlist built only from the expander settings as the manager's current playlist.
     * It then asks the manager to fill it from the four track arrays and save it to the JSON file
     * afterwards. The spinner stops on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
       // Populate from the track information arrays
       Intent serviceIntent = new Intent(
        "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio264147_PlaylistManager.class);

       Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
       expander.path =
        "Radio264147/radio_playlist_1041433_437239_264147";
       expander.source = PlaylistSource.AUTOMATIC;
       expander.shuffleMode = getPlaylistMode();
       expander.repeatMode = RepeatMode.OFF;
       expander.id = getClass().getName();

       Radio264147_PlaylistManager.setCurrentPlaylist(
        expander.build());

       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio264147_track_files);
       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio264147_track_titles);
       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio264147_track_descriptions);
       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio264147_track_types);
       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
        "Radio264147_playlist.json");
       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
       startService(serviceIntent);

       startRefreshProgress();
    }

    /**
     * The playlist is placed in the manager's current slot before the SAVE intent is sent, so the
     * save finds it there.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
         "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.action.SAVE",
         null,
         this,
         Radio264147_PlaylistManager.class);

       serviceIntent.putExtra(
        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
        "Radio264147_playlist.json");

       Radio264147_PlaylistManager.setCurrentPlaylist(playlist);

       startService(serviceIntent);
    }

    /**
     * Installs or updates the adapter, restores the scroll position saved by savePosition, and
     * then carries out any pending auto-play. Playback starts only if the service is stopped, or
     * paused on another playlist. Without a playlist or a bound service nothing is used up, so
     * onServiceConnected can carry out the request later.
     */
    private void refreshList() {
       if (recyclerView == null) {
           return;
       }

       if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
             new AudioListAdapter(this, this, this,
             playlist,
             R.layout.audio_list_row_radio264147));
       }
       else {
           AudioListAdapter adapter = (AudioListAdapter)
            recyclerView.getAdapter();
           if (adapter != null) {
               adapter.setPlaylist(playlist);
           }
       }

       // Restore scroll position
       SharedPreferences prefs = getPreferences(MODE_PRIVATE);
       if (prefs != null) {
           int postscriptIndex = prefs.getInt(
            "listIndex", 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(postscriptIndex);
           }
       }

       if (playlist != null && audioService != null) {
           // Either autoplay or leave as is
           if (autoPlayTrack >= 0) {
               boolean samePlaylist = playlist.isSamePlaylist(
                audioService.getPlaylist());

               boolean startPlaying = audioService.isStopped() ||
                (audioService.isPaused() && ! samePlaylist);

               if (startPlaying) {
                   playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
           }
           else {
               // With no auto-play pending, this returns before clearing anything.
               if (! autoPlayPending) {
                   return;
               }

               boolean samePlaylist = playlist.isSamePlaylist(
                audioService.getPlaylist());

               boolean startPlaying = audioService.isStopped() ||
                (audioService.isPaused() && ! samePlaylist);

               if (startPlaying) {
                   playTrack(0);
               }
           }
           autoPlayPending = false;
       }
    }

    /**
     * Builds "title (artist, album, year)", leaving out the missing parts, and for a remote item
     * adds a space and the URI. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". Without a title it uses the URI; the result is always wrapped in the
     * listening-to string.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        if (audioItem != null) {
            if (audioItem.title != null &&
                    audioItem.title.length() > 0) {
                String detail = "";
                title = audioItem.title;

                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                boolean hasArtist = (artist != null &&
                        artist.length() > 0);
                boolean hasAlbum = (album != null &&
                        album.length() > 0);
                boolean hasYear = (year != null &&
                        year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    detail = title + " (";
                }
                else {
                    detail = title;
                }

                if (hasArtist) {
                    detail = detail + artist;

                    if (hasAlbum) {
                        detail = detail + ", " + album;
                    }

                    if (hasYear) {
                        detail = detail + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    detail += album;

                    if (hasYear) {
                        detail = detail + ", " + year;
                    }
                }
                else if (hasYear) {
                    detail += year;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    detail = detail + ")";
                }

                title = detail;

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else if (audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Negative positions, which are taps that miss an item, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // Not on an item
            return;
        }

        playTrack(position);

        // Send an event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264147");
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        String activity =
                getString(R.string.Radio264147_activity_title);
        return activity;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences(
         "com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be the
     * same object, then persists its name. The mode must be non-null because name() is called on
     * it.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                 mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, and persists it under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * A single toast is created once and then reused with new text.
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
     * Before API 23 (M) settings are always writable; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0, together with the
     * playlist's player state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        int currentPosition = playlist.getCurrentIndex();
                        editor.putInt("currentTrack",
                                currentPosition);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist the same as ours, whether or not audio is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean current = (audioService != null &&
         playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist()));
        return current;
    }

    /**
     * Starts the timer and makes the time view visible. It does nothing until the time view has
     * been found.
     */
    private void startBlink() {
        if (blinker != null &&
         currentTimeView != null) {
            blinker.start();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. STATE_CHANGED updates the
     * buttons, blink, title and time, then redraws the rows. POSITION_CHANGED updates the bar and
     * time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver
     extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                // This playlist isn't what's playing
                return;
            }

            // This playlist is playing
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                 intent.getStringExtra(
                 "com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // anything else, including null.
                PlaybackState state =
                 PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing shows the pause button, blinks the time and zeroes the progress.
                case Preparing:
                    // Player preparing
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlink();

                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Playing:
                    // Player playing
                    updateControls();

                    updatePlayPauseButtons(true);
                    startBlink();
                    break;

                // Paused shows the play button and stops the blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    stopBlink();
                    break;

                // Stopped resets the display, shows the play button and blinks the time. It clears
                // the title unless the title is the "no track" text.
                case Stopped:
                    resetTrackDisplay();

                    updatePlayPauseButtons(false);
                    startBlink();

                    // Clear any old text unless it is the
                    // "no track" message.
                    if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Elapsed position within audio track changed
                if (progressBar != null) {
                    int seekTime = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekTime);
                    setTimeText(TimeFormatter.format(seekTime));
                }
                else {
                    int seekTime = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekTime));
                }
            }

            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Blank text becomes the "no track" string. Non-blank text arriving while the
                // service is stopped clears the title, unless the title currently reads "no
                // track".
                if (name == null || name.length() == 0) {
                    // Blank, so no track
                    name = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    // Stopped, so clear display
                    name = "";
                }

                setTrackTitle(name);
            }

            else if (! "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Show message from service
                String errMsg = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver
     extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reads the action but changes no state for either ringtone broadcast.
     */
    public class SetRingtoneReceiver
     extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED takes the manager's playlist, keeps the old repeat mode and the preferred shuffle
     * mode, syncs it with the service and shows it. It saves it back and hands it to the service
     * when the service had none or the same one. NOT_LOADED starts an expansion. EXPANDED works
     * like LOADED without the save and stops the spinner. An ERROR carrying ERROR_EXPANDING also
     * stops the spinner.
     */
    public class PlaylistManagerReceiver
     extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_LOADED"
             .equals(action)) {
                // Judged against the playlist being replaced: true when the service has no
                // playlist or a same-identity one.
                boolean isOldPlaylist = false;

                if (audioService != null &&
                 (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isOldPlaylist = true;
                }

                // Keep the repeat mode of the list being replaced, repeat-off if none
                RepeatMode defaultMode = playlist != null && playlist.repeatMode != null ?
                 playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist storedPlaylist = Radio264147_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = defaultMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (isOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            stopBlink();
                        }
                    }
                }
            }

            else if ("com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
             .equals(action)) {
                expandPlaylist();
            }

            else if ("com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
             .equals(action)) {
                // Judged against the playlist being replaced, as in the loaded case.
                boolean isOldPlaylist = false;

                if (audioService != null &&
                 (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isOldPlaylist = true;
                }

                // Keep the repeat mode of the list being replaced, repeat-off if none
                RepeatMode defaultMode = playlist != null && playlist.repeatMode != null ?
                 playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist storedPlaylist = Radio264147_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = defaultMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    if (isOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }

            else if (! "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.PLAYLIST_SAVED"
             .equals(action)
             && "com.dalroren.radio.al.alam.Radio264147.PlaylistManager.broadcast.ERROR"
             .equals(action)) {
                // This local statusText shadows the field. Its value must name a PlaylistStatus
                // constant for valueOf.
                String statusText =
                        intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Ignored
                            break;

                        case ERROR_EXPANDING:
                            // Stop the spinner
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the service already holds a compatible but non-matching playlist, this finds the
     * service's current item in the new list, first by item and then by URI, and makes it current
     * there. It copies the service's player state, then hands the list to the service. An
     * incompatible service playlist returns early and leaves the service untouched.
     */
    private void syncPlaylist(Playlist list) {
        if (audioService != null &&
                list != null) {
            Playlist audioPlaylist =
                    audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // Keep the service's position if it is playing
                // our current playlist.
                if (! audioPlaylist.matches((Object) playlist)) {
                    if (! audioPlaylist.isSamePlaylist(list)) {
                        // No point in updating if the two
                        // are not compatible.
                        return;
                    }

                    // Find the service's current track in the new list
                    int currentIndex =
                            audioPlaylist.getCurrentIndex();
                    // The index is searched again when the service playlist has none, or when it
                    // does not point at the service's current item. For example, if index 4 holds
                    // a different item, the new list is searched; if the item is not found, -1
                    // fails the validity check below and the list's index is left as it was.
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(
                                    audioPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = list.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(serviceItem.uri);

                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }

                list.playerState = audioService.getState();
            }

            audioService.setPlaylist(list);

            audioService.playerType = 3;
        }
    }
}
