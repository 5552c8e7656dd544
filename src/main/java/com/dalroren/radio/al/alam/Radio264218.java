/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the controls in sync through local broadcasts. The playlist either
 * comes from Radio264218_PlaylistManager or is built directly from resource arrays. The manager
 * loads, expands or saves a JSON file and reports back by broadcast, and PlaylistManagerReceiver
 * then adopts the result and hands it to the service. AudioServiceReceiver turns playback
 * broadcasts into button, title, time and blink changes. Long-press menu items set ringtones after
 * a settings-then-storage permission chain, share text, or fetch track details through background
 * tasks shown in managed dialogs 3 (progress) and 2 (result). Binding and receiver registration
 * happen in onStart and are undone in onStop.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio264218 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the five AudioService actions registered in onStart. Each branch updates cached
     * views and fields of the enclosing activity directly, because LocalBroadcastManager delivers
     * on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while audioService is still null, so any broadcast
            // that arrives before binding completes is dropped, errors included. Broadcasts about
            // another playlist's playback are dropped too, so they never touch this screen's
            // controls.
            if(!Radio264218.this.isPlayingThisPlaylist()) {
                return;
            }
            if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so every STATE_CHANGED sender must include a valid name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Radio264218.this.audioService != null) {
                            Radio264218.this.setTrackTitle(Radio264218.this.audioService.getNowPlayingText());
                        }
                        // Preparing passes true, so the pause button shows while the track is
                        // still starting, and the time reads 0:00 until the first position
                        // arrives.
                        Radio264218.this.updatePlayPauseButtons(true);
                        Radio264218.this.stopBlinking();
                        if(Radio264218.this.seekBar != null) {
                            Radio264218.this.seekBar.setProgress(0);
                        }
                        Radio264218.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio264218.this.resetSeekBar();
                        Radio264218.this.updatePlayPauseButtons(false);
                        Radio264218.this.stopBlinking();
                        // The title is blanked only when it is not already the no_track
                        // placeholder. For example, a stop with statusText "Listening to X" clears
                        // the title, while a stop with statusText equal to no_track leaves that
                        // placeholder on screen.
                        if(Radio264218.this.statusText != null && (!Radio264218.this.statusText.equals(Radio264218.this.getString(R.string.no_track)))) {
                            Radio264218.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reads the current position from the service and restarts the
                        // one-second progress loop, so the time starts moving again without
                        // waiting for a POSITION_CHANGED broadcast.
                        Radio264218.this.refreshPlaybackUi();
                        Radio264218.this.updatePlayPauseButtons(true);
                        Radio264218.this.stopBlinking();
                        break;
                    case Paused:
                        Radio264218.this.updatePlayPauseButtons(false);
                        // Paused is the only state that starts blinking. Every other branch calls
                        // stopBlinking, which also forces the time text back to visible.
                        Radio264218.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, so each row is redrawn against the new
                // playback state.
                RecyclerView.Adapter adapter = Radio264218.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is only looked up in resetSeekBar, so here it may still be null. The
                // time text is updated in both branches either way.
                if(Radio264218.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264218.this.seekBar.setProgress(seekPosition);
                    Radio264218.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264218.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track string. A real title is blanked
                // when the service is already stopped and the screen is not showing the
                // placeholder, so it matches what the Stopped branch shows.
                if(newTitle == null || newTitle.length() == 0) {
                    newTitle = Radio264218.this.getString(R.string.no_track);
                }
                else {
                    if(Radio264218.this.audioService != null && Radio264218.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio264218.this.statusText != null && (!Radio264218.this.statusText.equals(Radio264218.this.getString(R.string.no_track)))) {
                        newTitle = "";
                    }
                }
                Radio264218.this.setTrackTitle(newTitle);
            }
            else if("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place. Any other message replaces it
                // until the next title update.
                if(msg != null) {
                    Radio264218.this.setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Runs in the background and brings each playlist item's cache record in line with the files
     * on disk, the network state and what AudioService is playing. It returns whether any record
     * changed, and onPostExecute redraws the list only in that case. It reads the activity's
     * fields directly, so playlist and both service references must stay set while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264218 activity;

        CacheSyncTask(Radio264218 activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                // When the device is not on Wi-Fi, every item flagged as cached loses the flag
                // even if its file exists. For example, a cached track with its file present is
                // marked uncached once Wi-Fi drops, and is promoted again by a later run on Wi-Fi.
                boolean canUseCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, playingThis is false, so the status block
                    // for the current track below never runs and every PLAYING or STREAMING record
                    // in this playlist is demoted.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The cancellation check on every pass lets onStop's cancel(true) end the loop
                    // part-way through.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String mediaSrc = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isAvailable(mediaSrc)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(mediaSrc);
                                if(cacheItem.cached) {
                                    // A cached record is kept only while Wi-Fi is up and its file
                                    // still exists. Otherwise it is unmarked, so the row no longer
                                    // offers a missing file.
                                    if(!(canUseCache && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.markCached(mediaSrc, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(canUseCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(mediaSrc, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(mediaSrc, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue only while
                                // downloading is allowed, and only for downloadable items that are
                                // not live streams.
                                if(canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !sameTrack)) {
                                    this.activity.audioCacheService.setItemStatus(mediaSrc, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused. When it is neither, for
                            // example stopped, continue skips the item without touching its record
                            // or the changed flag.
                            if(playingThis && sameTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(mediaSrc, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(mediaSrc, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(mediaSrc, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the cached-flag and file checks run.
                    // Playing statuses are left as they are, because nothing is known about the
                    // current track.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String mediaSrc = item.uri;
                            if(this.activity.audioCacheService.isAvailable(mediaSrc)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(mediaSrc);
                                if(cacheItem.cached) {
                                    if(canUseCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.markCached(mediaSrc, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(canUseCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(mediaSrc, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(mediaSrc, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // Redraws only when some record changed, the task was not cancelled, and the list view
            // still exists.
            Boolean result = (Boolean)taskResult;
            if(!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to Radio264218_PlaylistManager results. Both LOADED and EXPANDED take the manager's
     * static loaded playlist, carry over this screen's repeat and shuffle modes, and push it to
     * the service where allowed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before this.playlist is replaced, so it compares the service's
                // playlist with the old one. The service is switched only if it had no playlist or
                // was already on this screen's playlist, so another screen's playback is not taken
                // over.
                boolean updateService = Radio264218.this.audioService != null && (Radio264218.this.audioService.getPlaylist() == null || Radio264218.this.audioService.getPlaylist().isSamePlaylist(Radio264218.this.playlist));
                // A loaded playlist keeps the current repeat mode.
                repeatMode = Radio264218.this.playlist != null && Radio264218.this.playlist.repeatMode != null ? Radio264218.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes from getPlaylistMode, where the saved preference outranks the
                // playlist's own field.
                shuffleMode = Radio264218.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio264218_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Radio264218.this.playlist = loadedPlaylist;
                    Radio264218.this.playlist.repeatMode = repeatMode;
                    Radio264218.this.playlist.shuffleMode = shuffleMode;
                    Radio264218.this.syncServicePlaylist(Radio264218.this.playlist);
                    Radio264218.this.refreshPlaylistView();
                    // The loaded playlist is written back through the manager, so the carried-over
                    // modes and any index set by syncServicePlaylist are stored.
                    Radio264218.this.savePlaylist();
                    if(updateService) {
                        Radio264218.this.audioService.setPlaylist(Radio264218.this.playlist);
                        // playerType is set to the same value the screen puts in every PLAYER_TYPE
                        // extra, so the service treats this playlist like the others this screen
                        // hands it.
                        Radio264218.this.audioService.playerType = 3;
                    }
                    Radio264218.this.refreshPlaybackUi();
                    // A reload while the service is paused on this playlist starts the blink
                    // again, because refreshPlaybackUi only updates the buttons and the time.
                    if(Radio264218.this.audioService != null && Radio264218.this.isPlayingThisPlaylist() && Radio264218.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264218.this.startBlinking();
                    }
                }
            }
            else if("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no usable stored playlist, the screen falls back to
                // expanding one from the resource arrays, and the answer returns as
                // PLAYLIST_EXPANDED.
                Radio264218.this.expandPlaylist();
            }
            else if("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Radio264218.this.audioService != null && (Radio264218.this.audioService.getPlaylist() == null || Radio264218.this.audioService.getPlaylist().isSamePlaylist(Radio264218.this.playlist));
                repeatMode = Radio264218.this.playlist != null && Radio264218.this.playlist.repeatMode != null ? Radio264218.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio264218.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio264218_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Radio264218.this.playlist = loadedPlaylist;
                    Radio264218.this.playlist.repeatMode = repeatMode;
                    Radio264218.this.playlist.shuffleMode = shuffleMode;
                    Radio264218.this.syncServicePlaylist(Radio264218.this.playlist);
                    Radio264218.this.refreshPlaylistView();
                    if(updateService) {
                        Radio264218.this.audioService.setPlaylist(Radio264218.this.playlist);
                        Radio264218.this.audioService.playerType = 3;
                    }
                }
                // The refresh action is collapsed after every expansion, even when the manager
                // produced no playlist, so the progress state never stays on.
                Radio264218.this.stopRefreshAction();
            }
            else if("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // Only ERROR_EXPANDING has an effect: it collapses the refresh action that
                    // expandPlaylist opened. valueOf throws if the STATUS extra names no
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            Radio264218.this.stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static final String EVENT_TYPE = "Radio";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background reconcile never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of dialog 2. Either setStreamTrackInfo or the
     * track-info callback fills them, onPrepareDialog reads them, and they are saved in instance
     * state so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, while dialog 3 is up. It is restored from instance
     * state, and onPrepareDialog for dialog 3 reads it to choose and start the lookup.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value reported by the last failed stream lookup with code -1 or -3. isNewHtml
     * compares a stream's uri against it, and a match skips the network lookup.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh action was requested before the menu item existed. onCreateOptionsMenu
     * replays the request once the item is found, and the flag survives recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader adLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName for share text when nothing better is available. It stays -1
     * in this class.
     */
    int sourceId = -1;
    /**
     * The ringtone mode (1 to 3) and playlist index waiting on a permission grant, or -1 when
     * nothing is pending. They survive the trip out to the system settings screen and back.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionGroup = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarIconColor = -536870913;
    private int toolbarIconAltColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * serviceBinding marks a bind in progress so onStart does not issue a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so task callbacks can post dialog and toast
     * work back onto the UI thread through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * A track index from the launching intent to play once the service and playlist are both
     * ready, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and get() can return null. Every use
            // below checks audioService first, except the initial calls that only read the state.
            Radio264218.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio264218.this.serviceBound = true;
            Radio264218.this.refreshPlaybackUi();
            if(Radio264218.this.audioService != null && Radio264218.this.isPlayingThisPlaylist() && Radio264218.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio264218.this.startBlinking();
            }
            // If the service has no playlist or an empty one, it is given this screen's playlist
            // without auto-play. If it already holds the same playlist, the screen adopts the
            // service's instance, so the list shows the live current index and state.
            if((Radio264218.this.playlist != null) && (Radio264218.this.audioService != null)) {
                Playlist newPlaylist = Radio264218.this.audioService.getPlaylist();
                if((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    Radio264218.this.audioService.setPlaylist(Radio264218.this.playlist);
                    Radio264218.this.audioService.playerType = 3;
                    Radio264218.this.audioService.setAutoPlay(false);
                }
                else if(Radio264218.this.playlist.isSamePlaylist(newPlaylist)) {
                    Radio264218.this.playlist = newPlaylist;
                    Radio264218.this.audioService.playerType = 3;
                    Radio264218.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio264218.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // Auto-play runs once, right after a bind that finds a playlist. A requested track
                // wins over track 0, and both flags are cleared so refreshPlaylistView does not
                // start it a second time. If the playlist is still null here, the request waits
                // for refreshPlaylistView. Auto-play never interrupts playback: it starts only when
                // the service is stopped, or paused on a different playlist.
                boolean playlistMatches = Radio264218.this.playlist.isSamePlaylist(Radio264218.this.audioService.getPlaylist());
                boolean mayPlay = Radio264218.this.audioService.isStopped() || (Radio264218.this.audioService.isPaused() && !playlistMatches);
                if(Radio264218.this.autoPlayTrack >= 0) {
                    if(mayPlay) {
                        Radio264218.this.playTrack(Radio264218.this.autoPlayTrack);
                    }
                    Radio264218.this.autoPlayTrack = -1;
                    Radio264218.this.autoPlayPending = false;
                }
                else if(Radio264218.this.autoPlayPending) {
                    if(mayPlay) {
                        Radio264218.this.playTrack(0);
                    }
                    Radio264218.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // calls can still reach the old object.
            Radio264218.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio264218.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio264218.this.cacheServiceBound = true;
            // The shared cache file is selected first, and then this screen's own cache data file
            // is requested. The load is asynchronous, so cache records may still be incomplete
            // right after binding.
            Radio264218.this.audioCacheService.selectFile("audio_cache.dat");
            Radio264218.this.audioCacheService.requestLoad("Radio264218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio264218.this.cacheServiceBound = false;
            Radio264218.this.adLoader = null;
        }
    };
    /**
     * Toggles the time text between visible and invisible. Invisible keeps the view's space, so
     * the controls do not shift.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it. Starting from false, the first
            // tick hides the text and the second shows it again. Ticks are skipped while the view
            // is not yet looked up.
            if(Radio264218.this.timeCurrentView != null) {
                Radio264218.this.timeCurrentView.setVisibility(Radio264218.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio264218.this.blinkVisible = !Radio264218.this.blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
     * the loop after one more tick. A position of -1 means no position, and the text then reads
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Radio264218.this.audioService != null) {
                if(Radio264218.this.seekBar != null) {
                    int position = Radio264218.this.audioService.getPosition();
                    if(position != -1) {
                        Radio264218.this.seekBar.setProgress(position);
                        Radio264218.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio264218.this.seekBar.setProgress(position);
                        Radio264218.this.setCurrentTimeText("0:00");
                    }
                    if(Radio264218.this.audioService.isPlaying()) {
                        // The loop runs on whichever view is available, seek bar first. That is
                        // why onStop removes the callback from both views.
                        Radio264218.this.seekBar.postDelayed(Radio264218.this.progressRunnable, 1000L);
                    }
                    return;
                }
                int position = Radio264218.this.audioService.getPosition();
                if(position != -1) {
                    Radio264218.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio264218.this.setCurrentTimeText("0:00");
                }
                if(Radio264218.this.audioService.isPlaying()) {
                    Radio264218.this.timeCurrentView.postDelayed(Radio264218.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "Ann", no album and
     * year "1999" on a remote item with uri U gives "Song (Ann, 1999) U", passed through
     * listening_to. An untitled item uses its uri alone, and a null item or one with no title and
     * no uri gives an empty label.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String title = "";
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String label;
        if(item != null) {
            label = item.title;
            if(label != null && label.length() > 0) {
                hasArtist = item.artist != null && item.artist.length() > 0;
                hasAlbum = item.album != null && item.album.length() > 0;
                hasYear = item.year != null && item.year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if(hasArtist) {
                        label += item.artist;
                        if(hasAlbum) {
                            label += ", " + item.album;
                        }
                        if(hasYear) {
                            label += ", " + item.year;
                        }
                    }
                    else if(hasAlbum) {
                        label += item.album;
                        if(hasYear) {
                            label += ", " + item.year;
                        }
                    }
                    else if(hasYear) {
                        label += item.year;
                    }
                    label += ")";
                }
                // The uri is appended only when the item has a title and is remote. Untitled items
                // already show the uri through the branch below.
                if(item.isRemote()) {
                    if(label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
            else {
                label = title;
            }
        }
        else {
            label = title;
        }
        return this.getString(R.string.listening_to, new Object[]{label});
    }

    /**
     * mode 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The mode also serves
     * as the permission request code, so onRequestPermissionsResult can dispatch on it while the
     * index waits in pendingPermissionGroup.
     */
    private void requestRingtonePermission(int mode, int itemIndex) {
        this.pendingPermissionRequest = mode;
        this.pendingPermissionGroup = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive (OK) button and the negative (Cancel) button both share
                        // this listener.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio264218.this.pendingPermissionRequest = -1;
                                Radio264218.this.pendingPermissionGroup = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored mode is used as the request code, so the grant lands
                                // in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio264218.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio264218.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Radio264218.this.pendingPermissionRequest = -1;
                                Radio264218.this.pendingPermissionGroup = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264218.this.pendingPermissionRequest = -1;
                        Radio264218.this.pendingPermissionGroup = -1;
                    }
                });
            }
            else {
                // No rationale is needed here, so the system prompt appears at once. The pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mode);
            }
        }
        else {
            switch(mode) {
                case 1: {
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Only the already-granted path clears the pending request here. The other paths leave
            // it for the dialog listeners or the permission callback.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionGroup = -1;
        }
    }

    /**
     * On OK this opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings and continues into requestRingtonePermission
     * with the saved mode and index.
     */
    private void requestWriteSettingsPermission(int mode, int itemIndex) {
        this.pendingPermissionRequest = mode;
        this.pendingPermissionGroup = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio264218.this.pendingPermissionRequest = -1;
                        Radio264218.this.pendingPermissionGroup = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio264218.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        Radio264218.this.pendingPermissionRequest = -1;
                        Radio264218.this.pendingPermissionGroup = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio264218.this.pendingPermissionRequest = -1;
                Radio264218.this.pendingPermissionGroup = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so the check always passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager mgr = (TelephonyManager)this.getSystemService("phone");
        // PHONE_TYPE_NONE means the device has no telephony; a missing manager is treated as
        // having a phone. The result decides whether the ringtone option is offered and accepted.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so onPrepareDialog shows the item's own details without a
        // stream lookup.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName) {
        // A null or empty file name, or an unbound cache service, counts as missing, so
        // CacheSyncTask unmarks such records.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager to load the stored JSON, passing the age limit. The answer arrives as
     * PLAYLIST_LOADED, which is adopted, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent svc = new Intent("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.LOAD", null, this, Radio264218_PlaylistManager.class);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264218_playlist.json");
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(svc);
    }

    private void expandPlaylist() {
        Intent svc = new Intent("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264218_PlaylistManager.class);
        // A base playlist with repeat OFF and the current shuffle mode is placed in the manager's
        // static slot before the service starts. The resource array ids and SAVE_AFTER_EXPANDING
        // follow in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264218/radio_playlist_1041433_437239_264218";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, which is the same id onCreate gives a directly built
        // playlist, so both paths produce the same id.
        expander.id = this.getClass().getName();
        Radio264218_PlaylistManager.setLoadedPlaylist(expander.build());
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264218_track_files);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264218_track_titles);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264218_track_descriptions);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264218_track_types);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264218_playlist.json");
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svc);
        // Opens the refresh action, or defers it until the menu exists. PLAYLIST_EXPANDED or
        // ERROR_EXPANDING closes it again.
        this.updateRefreshAction();
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once, on the caller's thread, so a later cancel
        // or save does not act on a finished lookup. The dialog work is posted to the handler.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards managed dialog 3, so the next request builds it again.
                    // The fields are filled before showDialog(2), so onPrepareDialog reads the new
                    // values.
                    Radio264218.this.removeDialog(3);
                    Radio264218.this.setStreamTrackInfo(item, info);
                    Radio264218.this.trackInfoScrollY = 0;
                    Radio264218.this.showingTrackInfo = true;
                    Radio264218.this.showDialog(2);
                    Radio264218.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The info is compared by identity with StreamInfo.empty(), so only a real result adds the
        // song line and the server block. For example, title "Radio" with song "Tune" gives
        // "Radio", two line separators, then "Tune".
        if(info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate, joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Hands a new playlist to the service while keeping its current track. When the service holds
     * the same playlist with different contents, the current index is carried over: the old index
     * is reused if it still points at the playing item, otherwise the item is looked up by
     * identity, then by uri. For example, a track playing at index 4 that now sits at index 6
     * leaves the new playlist on 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist currPlaylist = this.audioService.getPlaylist();
            if(currPlaylist != null) {
                Playlist.prepare();
                if(!currPlaylist.matches(this.playlist)) {
                    // A different playlist in the service is left alone, and this returns without
                    // handing over the new one.
                    if(!currPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currPos = currPlaylist.getCurrentIndex();
                    if(currPos == -1 || !AudioItem.areSame(currPlaylist.getItem(currPos), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null) {
                            currPos = newPlaylist.indexOf(audioItem);
                            if(currPos == -1) {
                                currPos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currPos = -1;
                        }
                    }
                    // An index that could not be found (-1) or is out of range leaves the new
                    // playlist's own index unchanged.
                    if(newPlaylist.isValidIndex(currPos)) {
                        newPlaylist.setCurrentIndex(currPos);
                    }
                }
                // The service's playback state is copied onto the new playlist, so the list shows
                // the same state once it switches.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Sets the local index first, then reads the item through the adapter. A missing adapter, a
     * bad position or an unbound service starts nothing. Otherwise the playlist is handed over and
     * the service is started with TRACK_INDEX.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text, because it only sets the title when that cache is empty.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                // If the connection is down, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI once the bind completes.
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is refreshed only after the
     * cached title view was cleared, by playTrack or onStop, and the progress loop is removed
     * before it is posted so only one loop ever runs.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                this.setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored with the instance state.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeCurr) {
        // The view is looked up lazily and cached. onStop does not clear this cache, so it keeps
        // pointing at the same view across restarts.
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeCurr);
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Forces the text visible after stopping, because the timer may have stopped in the hidden
        // half of a blink.
        if(this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // A seek bar is looked up here, so later POSITION_CHANGED broadcasts and progress ticks
        // can move it.
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone service when the ringtone type is asked for. The first failure shows a toast. If all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneStyle) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneStyle)}), Toast.LENGTH_LONG).show();
                    }
                    else if(!this.hasPhoneService() && ringtoneStyle == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneStyle);
                        this.startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneStyle)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types, so the exception
     * only guards against new callers.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                text = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                text = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                text = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return text;
    }

    private void updateRefreshAction() {
        // When the menu item exists, its action view is expanded at once. Otherwise
        // progressRunning records the request, and onCreateOptionsMenu calls this again once the
        // item is found.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        }
        else {
            this.progressRunning = true;
        }
    }

    /**
     * The mode is written to this screen's playlist and to the service's playlist, which may be
     * the same object, and then persisted with commit so it is on disk before returning.
     * getPlaylistMode reads the preference first, so it outranks both playlist fields.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist aPlaylist = null;
        if(this.audioService != null) {
            aPlaylist = this.audioService.getPlaylist();
        }
        if(aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and the local playlist field is set
     * directly. The preference write uses commit, which blocks until the value is saved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void stopRefreshAction() {
        // Collapses the refresh action and clears the deferred flag, so a later
        // onCreateOptionsMenu does not expand it again.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps on shuffle or repeat replace the shown text
            // instead of queueing several toasts.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener covers dismissal by back or an outside touch, which reaches neither
        // button, so the pending request is cleared in that case too.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike the activity-private one from getPreferences that
        // savePlaylistIndex uses, so shuffle and repeat modes are kept outside this activity's own
        // preferences.
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order is saved preference, then this playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name no longer matches a ShuffleMode constant.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistIndex() {
        if(this.layoutManager != null) {
            // This is the first row that is fully on screen. -1, when no row is fully visible, is
            // stored as 0, and refreshPlaylistView scrolls back to this value.
            int listPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listPos == -1) {
                listPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listPos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setControlsColor(int color) {
        // -1 means take the primary color of the toolbar theme. If the theme attribute resolves to
        // 0, toolbarIconColor keeps its previous value, which at first is the field's initial
        // value.
        if(color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarIconColor = color;
            }
        }
        else {
            this.toolbarIconColor = color;
        }
        this.toolbarIconAltColor = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            // The alternate color starts as a copy of the icon color and becomes the theme accent
            // when a toolbar theme exists. The icon color is the fallback passed to
            // getAccentColor.
            this.toolbarIconAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarIconColor);
        }
        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.toolbarIconColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.toolbarIconColor);
        }
        iv = (ImageView) this.findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. It also runs the same once-only auto-play rule as onServiceConnected, for
     * the case where the playlist arrives after the service is already bound.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }
        if(this.recyclerView.getAdapter() == null) {
            // This activity is passed as the context and as both listener interfaces, so row taps
            // and long presses come back to onItemClick and onCreateItemContextMenu.
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264218));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        boolean playlistMatches;
        if(this.playlist == null || this.audioService == null) {
            return;
        }
        // A requested track wins over track 0. Playback starts only when the service is stopped,
        // or paused on a different playlist. Both branches end by clearing autoPlayPending, so
        // auto-play happens at most once.
        if(this.autoPlayTrack >= 0) {
            playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else if(this.autoPlayPending) {
            playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                this.playTrack(0);
            }
        }
        else {
            return;
        }
        this.autoPlayPending = false;
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static slot before the service starts, and only the
        // file name travels in the intent. PLAYLIST_SAVED is received but triggers nothing.
        Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.SAVE", null, this, Radio264218_PlaylistManager.class);
        serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264218_playlist.json");
        Radio264218_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored, so a tap
        // on a row that is being removed plays nothing.
        if(position < 0) {
            return;
        }
        this.playTrack(position);
        Radio264218.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, "Radio264218");
    }

    /**
     * The menu group id names the action and the item id carries the row position, and
     * onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound, 4 share. The ringtone entry also needs phone service, the same check
     * setAsRingtone applies.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if((this.ringtoneEnabled) && (this.hasPhoneService())) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264218_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the static ParentChecker shared by all instances of this
        // screen.
        return Radio264218.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. The saved mode and index resume the ringtone flow only when both are still set.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // user granted permission potentially, so now check for external
                // storage
                if((this.pendingPermissionRequest != -1) && (this.pendingPermissionGroup != -1)) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionGroup);
                }
            }
            else {
                // user probably denied permission, abandon pending request
                this.pendingPermissionRequest = -1;
                this.pendingPermissionGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Pause and stop go to the service as start intents, so they take effect even when no
            // playback callback is active here. They are ignored until the service is bound.
            if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers to this list. The index is the playlist's current one, which can be
                    // -1 when none is selected. Position stays 0 only when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playWhichIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int position = 0;
                    if(this.playlist != null) {
                        position = this.playlist.getCurrentIndex();
                    }
                    playWhichIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                    playWhichIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    this.startService(playWhichIntent);
                    Radio264218.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, "Radio264218");
                }
            }
            else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // With the service on this playlist, the service moves to the previous track.
                // Otherwise only the local index moves and the list is redrawn to show it, with no
                // playback started.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    // MANUAL is passed as the reason for an advance the user asked for, unlike an
                    // automatic advance at the end of a track.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so it flips the saved preference rather than a
                // possibly stale playlist field.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A null
                // mode or a missing playlist counts as OFF, so the first tap gives ONE_TRACK.
                switch(this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu. -1 marks a menu item
        // that belongs to no row.
        int itemIndex = item.getItemId();
        if(itemIndex == -1) {
            // if not a recognized list view item index, pass on to
            // super class
            return super.onContextItemSelected(item);
        }
        int groupIndex = item.getGroupId();
        if(groupIndex == 6) {
            if(this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemIndex);
                if(infoItem != null) {
                    infoItem.type.isLiveStream();
                    // Only the item is stored and dialog 3 is opened. onPrepareDialog for dialog 3
                    // reads pendingTrackItem and starts the lookup that matches the item's type.
                    this.pendingTrackItem = infoItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch(groupIndex) {
            case 1: {
                if(this.ringtoneEnabled) {
                    // Groups 1 to 3 first need write-settings access. Without it, the settings
                    // screen is opened and the flow resumes in onActivityResult. With it, the flow
                    // goes straight on to the storage permission.
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            }
            case 2: {
                if(this.notificationSoundEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            }
            case 3: {
                if(this.alarmSoundEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            }
            case 4: {
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if(audioItem != null) {
                            // The share text comes from getNowPlayingLabel, and an empty result
                            // falls back to the station name for sourceId.
                            String title = this.getNowPlayingLabel(audioItem);
                            if(title.length() == 0) {
                                title = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.sourceId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Builds a play intent for this row wrapped in a PendingIntent, plus a PendingIntent
            // for reloading the playlist file, and then asks the cache service to download with
            // auto-play. PendingIntent identity ignores extras, so each one takes a fresh
            // RequestCodes.next() value to keep it from replacing another.
            case 11: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264218_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264218_PlaylistManager.createLoadIntent(this, "Radio264218_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if(this.audioCacheService != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the same uri, auto-play flag and play intent.
                            this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        // break, rather than return, lets a started download log the play event
                        // after the switch.
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            // Queues the download without auto-play. An unbound service gets the
                            // same request through a DOWNLOAD intent with AUTOPLAY false.
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service. Otherwise the selection is consumed with
                // no effect.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Both groups play the row and then fall out of the switch to log the play event.
                this.playTrack(itemIndex);
                break;
            }
            case 16: {
                // Pause, like stop below, acts only when the row is the current track of the
                // playlist the service is playing. Any other row is consumed silently.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 18: {
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track, playback is stopped and its saved progress reset to
                    // 0. For any other row, only the progress is reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if(this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Only reached through break, from case 11 with a started download or from cases 14 and
        // 15, so only those actions log a play event.
        Radio264218.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_PLAY, "Radio264218");
        return true;
    }

    /**
     * Setup order matters: the controls stub is inflated before any button lookup, and saved state
     * is restored before choosing how to load the playlist, because the track-info flags decide
     * the age limit passed to the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264218_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout's own root id in place.
            controlsStub.setInflatedId(View.NO_ID);
            // A null result hides the stub, so the screen shows no empty controls area.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The row count changes but the list's own size does not, so RecyclerView can skip
        // relayout on adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key must match the one in onSaveInstanceState exactly, or the skip list for
            // streams without info is lost on recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running at save time counts as pending, so it is redone through
            // dialog 3.
            if(this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // The restored title is put back on screen at once, before the service binds and
                // sends fresh text.
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // AutoPlayTrack is only honoured on a fresh launch. After recreation it is -1, so a
            // rotation does not restart the requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from the notification plays track 0 once the service
        // and playlist are ready. Opening from the notification never auto-plays.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, no second load starts, and the broadcast from the
        // running one delivers the playlist.
        if(!Radio264218_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264218_track_types, R.array.Radio264218_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86400000 ms (24 hours), or 0 when the track-info dialog was
                // showing or a lookup was pending before recreation.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Non-expandable arrays are built into the playlist right here, with the same
                // path, id and modes as expandPlaylist, so no manager broadcast is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264218/radio_playlist_1041433_437239_264218";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio264218_track_files, R.array.Radio264218_track_titles, R.array.Radio264218_track_descriptions, R.array.Radio264218_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                // On a fresh launch the refresh flag is still computed while the manager is
                // loading, so the menu keeps its refresh item.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264218_track_types, R.array.Radio264218_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the manager is expanding, the refresh action shows as in progress, either now or
            // once the menu is built.
            if(Radio264218_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // The volume keys change the music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            // The rotation at creation time is recorded, or the field stays -1 when no display is
            // available.
            this.displayRotation = display.getRotation();
        }
        // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        this.setControlsColor(-1);
    }

    /**
     * Managed dialogs are built once per id and reused, and onPrepareDialog refills them on every
     * show. Dialog 2 shows the fetched details and dialog 3 is the indeterminate progress while
     * they load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel makes onPrepareDialog skip
                        // refilling, and stops the dialog being counted as showing when the state
                        // is saved.
                        Radio264218.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264218.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and clears the pending
                        // item, so it is not redone after recreation. removeDialog forces a fresh
                        // build next time.
                        if(Radio264218.this.trackInfoTask != null) {
                            Radio264218.this.trackInfoTask.cancel(true);
                            Radio264218.this.trackInfoTask = null;
                            Radio264218.this.pendingTrackItem = null;
                            Radio264218.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when share is
        // hidden.
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A start request that came in
        // before the menu existed is replayed here through progressRunning.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressRunning) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, so its callback does not touch a destroyed activity. The
        // service reference is dropped with it.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list scrolls back
                // to where the user was.
                this.savePlaylistIndex();
                this.expandPlaylist();
                Radio264218.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE, EVENT_ACTION_REFRESH, "Radio264218");
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by the uri of a remote current item. It then falls back to the label of
                // this playlist's current item, and finally to the station name.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String streamName = this.audioService.getNowPlayingText();
                    if(streamName != null && streamName.length() > 0 && (!streamName.equals(this.getString(R.string.no_track)))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{streamName});
                    }
                    AudioItem itemToShare = this.audioService.getCurrentItem();
                    if(itemToShare != null && itemToShare.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += itemToShare.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingLabel(this.playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.sourceId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after changing the mode the item is also passed to the
                // superclass's onOptionsItemSelected.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        boolean ret;
        if(handled) {
            ret = true;
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshPlaylistView can restore it after
        // a return or a reload.
        this.savePlaylistIndex();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View section;
        View line;
        TextView value;
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the saved fields on every show. Artist, album, year, server
        // info and description each show their heading, divider and text only when the value is
        // non-empty, and are hidden entirely otherwise.
        if(id == 2) {
            if((!this.showingTrackInfo) || (this.trackInfoView == null)) {
                return;
            }
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if(text != null) {
                if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                    text.setText(this.trackInfoTitle);
                }
                else {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    text.setText(this.getString(R.string.track_has_no_title));
                }
            }
            section = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if(section != null) {
                    section.setVisibility(View.VISIBLE);
                }
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if(value != null) {
                    value.setText(this.trackInfoArtist);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(section != null) {
                    section.setVisibility(View.GONE);
                }
                if(line != null) {
                    line.setVisibility(View.GONE);
                }
                if(value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            section = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            value = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if(section != null) {
                    section.setVisibility(View.VISIBLE);
                }
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if(value != null) {
                    value.setText(this.trackInfoAlbum);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(section != null) {
                    section.setVisibility(View.GONE);
                }
                if(line != null) {
                    line.setVisibility(View.GONE);
                }
                if(value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            section = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            value = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if(section != null) {
                    section.setVisibility(View.VISIBLE);
                }
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if(value != null) {
                    value.setText(this.trackInfoYear);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(section != null) {
                    section.setVisibility(View.GONE);
                }
                if(line != null) {
                    line.setVisibility(View.GONE);
                }
                if(value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            section = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            value = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if(section != null) {
                    section.setVisibility(View.VISIBLE);
                }
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if(value != null) {
                    value.setText(this.trackInfoShoutcast);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(section != null) {
                    section.setVisibility(View.GONE);
                }
                if(line != null) {
                    line.setVisibility(View.GONE);
                }
                if(value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            section = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            value = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if(section != null) {
                    section.setVisibility(View.VISIBLE);
                }
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if(value != null) {
                    value.setText(this.trackInfoDescription);
                    value.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out the new text.
                        // Scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio264218.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(section != null) {
                    section.setVisibility(View.GONE);
                }
                if(line != null) {
                    line.setVisibility(View.GONE);
                }
                if(value != null) {
                    value.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Dialog 3 starts a lookup for pendingTrackItem: StreamInfoTask for a live stream not in
        // the skip list, AssetInfoTask for a packaged file, and RemoteInfoTask for anything else.
        // Each path ends by removing dialog 3 and showing dialog 2 through the handler.
        if(id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                Radio264218.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // A stream whose server has no info is not asked again.
                                if(code == -3 || code == -1) {
                                    Radio264218.this.lastBadHtml = html;
                                }
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream already in the skip list opens dialog 2 at once with the item's own
                    // title and description.
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // The callback may run off the UI thread, so it only clears the task fields
                // directly and posts all field and dialog changes to the handler.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        Radio264218.this.trackInfoTask = null;
                        Radio264218.this.pendingTrackItem = null;
                        if(Radio264218.this.handler != null) {
                            Radio264218.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio264218.this.removeDialog(3);
                                    // With no info, the item's own title is used and the artist,
                                    // album and year sections are emptied, so old values from an
                                    // earlier lookup do not show.
                                    if(info != null) {
                                        Radio264218.this.trackInfoTitle = info.title;
                                        Radio264218.this.trackInfoAlbum = info.album;
                                        Radio264218.this.trackInfoArtist = info.artist;
                                        Radio264218.this.trackInfoYear = info.year;
                                    }
                                    else {
                                        Radio264218.this.trackInfoTitle = item.title;
                                        Radio264218.this.trackInfoAlbum = "";
                                        Radio264218.this.trackInfoArtist = "";
                                        Radio264218.this.trackInfoYear = "";
                                    }
                                    Radio264218.this.trackInfoShoutcast = "";
                                    Radio264218.this.trackInfoDescription = item.description;
                                    Radio264218.this.trackInfoScrollY = 0;
                                    Radio264218.this.showingTrackInfo = true;
                                    Radio264218.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined to the item uri with "/".
                        // For example, folder "f" and uri "a.mp3" give "f/a.mp3". A null or empty
                        // folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio264218.this.removeDialog(3);
                                    Toast.makeText(Radio264218.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // No pending item, for example after a cancel, just closes dialog 3 with an error
            // toast.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio264218.this.removeDialog(3);
                        Toast.makeText(Radio264218.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone modes from requestRingtonePermission, and
        // pendingPermissionGroup holds the row index. A denial or an empty result array does
        // nothing.
        switch(requestCode) {
            case 1: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, so a later result cannot replay
        // an old ringtone request.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionGroup = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked on return. A manager status of EXPANDED leads to
        // a fresh expansion, and SAVED to a reload with the 24-hour age limit.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264218_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, and onCreate treats its presence as
        // a pending track-info request.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is taken from the live dialog only while it shows. Otherwise no
        // scroll key is written, and onCreate falls back to 0.
        if(this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The deferred refresh request, the menu flag and the expandable flag are all saved, so a
        // rotation during expansion keeps the refresh action in progress.
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE. serviceBinding keeps a second bind from starting while one is
     * in flight. Each receiver is registered once per start and removed in onStop, and
     * LocalBroadcastManager delivers only broadcasts sent within this process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start, so a change made on another screen
        // takes effect here.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START intent carries the same PLAYER_TYPE value this screen uses elsewhere.
            // Binding with BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering it.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // If the service is already bound from before, this brings the controls up to date at once
        // without waiting for a broadcast.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved through the manager on every stop, unless a save is already
        // running.
        if(this.playlistExpandable && !Radio264218_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding only happens when the bind completed. Both flags are then cleared, so onStart
        // binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        this.stopBlinking();
        // The progress loop may be posted on either view, so it is removed from both, which stops
        // the ticks while the screen is hidden.
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // The cached title view is cleared, so the next refreshPlaybackUi fetches the title again,
        // and the seek bar cache is cleared so resetSeekBar looks it up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch color: the controls keep their background, and the body text color is
        // still applied, with -1 meaning the toolbar theme color in setControlsColor.
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.setControlsColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the layout that holds the music_controls stub, the recycler and the ad container
        // that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }
}
