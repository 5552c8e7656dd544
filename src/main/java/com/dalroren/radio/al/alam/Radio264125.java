/*
 * Runs one radio station's screen. It shows the station's playlist in a RecyclerView, binds to
 * AudioService for playback, and drives play, pause, stop, previous, next, shuffle and repeat. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Radio264125_PlaylistManager service, which answers through local broadcasts. The order is fixed
 * by the lifecycle: onCreate builds the views and starts a load, onStart binds the service and
 * registers the receivers, onServiceConnected syncs the playlist and may autoplay, and onStop
 * unbinds and unregisters. Context-menu actions reach the download cache, SetRingtoneService after
 * permission checks, sharing, and track-info dialogs filled by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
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
 * Screen for one radio station. It is the click listener for its own transport buttons and the
 * row-click and context-menu listener for AudioListAdapter, so every user action on the list comes
 * back into this class with a row position.
 */
public class Radio264125 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screens listed in the resource array below can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * The parent class names come from a resource array, so the navigation parent is chosen by
     * resources rather than hard-coded here.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    @Override protected boolean isDetailActivity() { return false; }
    private static boolean enabled = true;
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio264125_activity_title); }
    /**
     * Builds the analytics event name by lower-casing the type and adding a suffix: "Radio"
     * becomes "radio", giving "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }
    /**
     * Passed in every load, save and expand request to the playlist manager, so all three act on
     * the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio264125_playlist.json";
    /**
     * Both cache file names are handed to the cache service as soon as it connects; the first is
     * selected as the file store and the second is requested for loading.
     */
    private static final String audioCacheFilename = "audio_cache.dat";
    private static final String activityCacheFilename = "Radio264125_cache.dat";
    /**
     * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). It is the max age sent with normal playlist
     * load requests.
     */
    private static final long CACHE_MAX_AGE_MILLISECONDS = 86400000L;
    /**
     * Names the shared-preferences store read by the private no-argument getPreferences(); shuffle
     * and repeat modes go here, while list index and player state go to the per-activity store
     * from getPreferences(MODE_PRIVATE).
     */
    private static final String ACTIVITY_PREFERENCES_NAME = "com.dalroren.radio.al.alam.AudioActivity";
    private static final String LIST_INDEX_PREFERNCES_KEY = "listIndex";
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_PREFS_KEY = "playerState";
    private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";
    /**
     * The keys from here down save the track-info dialog, status text and refresh flags in the
     * instance bundle, so those survive recreation of the activity.
     */
    private static final String SHOWING_TRACK_INFO_INSTANCE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String BAD_7_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is shown first, and it starts the lookup that later opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Extra key that carries the ringtone type value (1, 2 or 4) to SetRingtoneService.
     */
    private static final String RINGTONE_TYPE_KEY = "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE";
    /**
     * A launch intent carrying this flag set to true suppresses the automatic play of track 0 on a
     * fresh start.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Launch extra naming a track index to autoplay; it is read only on a fresh launch, and -1
     * means none.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
    /**
     * Maps a ringtone type to its display name: 1 gives the ringtone string, 2 the notification
     * sound and 4 the alarm sound. Any other value, including the menu request code 3, throws
     * IllegalArgumentException, so callers must turn request code 3 into type 4 before they call
     * this.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1: resId = R.string.ringtone; break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * Request code for the system write-settings screen, answered in onActivityResult. It stays
     * apart from codes 1 to 3, which are reused as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Background pass that brings each playlist row's cache record into line with the files on
     * disk and with the player's current state. It returns true if any record changed, and
     * onPostExecute then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264125 activity;
        /**
         * Uses one of two loops. With a bound audio service it fixes file state and also sets
         * playing, streaming, paused or stopped on each row. Without a service it only fixes
         * records whose cached flag disagrees with the file on disk.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cached files count as usable only on Wi-Fi, and queued downloads start only when
                // downloading is allowed; both flags are read once for the whole pass.
                boolean allowCache = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If the service holds another playlist, an empty item stands in for the
                    // current one, so rows here are compared with that empty item rather than with
                    // the service's track.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    for (int idx = 0; idx < nItems && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        boolean currentIsActive = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.cached) {
                                // A record marked cached loses the mark when the network is not
                                // Wi-Fi or its file is gone.
                                if (!(allowCache && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.markCached(itemUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded record that is not yet marked is marked cached if
                                // its file exists; otherwise it falls back to NONE so the row no
                                // longer claims a download.
                                if (allowCache && activity.cachedFileExists(cacheItem.fileName)) activity.audioCacheService.markCached(itemUri, true); else activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                result = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued rows are sent to the downloader only if downloading is
                            // allowed and the item is downloadable and not a live stream. Rows
                            // still marked PLAYING or STREAMING that are not the service's active
                            // track in this playlist are set to STOPPED.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.queueDownload(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !currentIsActive)) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // Only the row that is the service's current track in this same playlist
                        // goes on to take its live state from the player.
                        if (!playlistIsCurrent || !currentIsActive) continue;
                        // Playing rows are marked STREAMING or PLAYING according to the service,
                        // and paused rows are marked PAUSED; a stopped player leaves the record as
                        // it was.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING); else activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                            result = true;
                            continue;
                        }
                        if (!activity.audioService.isPaused()) continue;
                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                        result = true;
                    }
                } else {
                    // No audio service: only the cached flag is reconciled against Wi-Fi and the
                    // files, and playback state is left alone.
                    int nItems = activity.playlist.size();
                    for (int idx = 0; idx < nItems && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        if (!activity.audioCacheService.containsItem(itemUri)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        if (cacheItem.cached) {
                            if (allowCache && activity.cachedFileExists(cacheItem.fileName)) continue;
                            activity.audioCacheService.markCached(itemUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (allowCache && activity.cachedFileExists(cacheItem.fileName)) activity.audioCacheService.markCached(itemUri, true); else activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                        }
                        result = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boxed Boolean becomes the onPostExecute argument, where it decides whether the
            // adapter is told to refresh.
            return new Boolean(result);
        }
        /**
         * Refreshes the list only when the task was not cancelled, something changed, and the
         * RecyclerView still exists.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        @Override protected final void onCancelled() {
        }
    }
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every control
     * path checks it for null before use, because clicks can come before the binding completes.
     */
    private AudioService audioService;
    /**
     * Together these stop onStart and playTrack from binding twice. serviceStarted is set when a
     * bind is requested, and serviceBound is set once the connection arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheLoader;
    /**
     * The trackInfo fields hold the text of the info dialog between lookup and display. They are
     * saved in the instance state, so a rotated dialog shows the same content.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up. It is non-null only while a lookup is pending, and
     * onCreate treats a restored value as a lookup in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI whose info lookup failed with code -1 or -3; a repeat request for that URI
     * shows empty stream info instead of trying again.
     */
    volatile String lastBadHtml;
    /**
     * Replaced by the playlist manager's loaded or expanded playlist, and by the service's own
     * instance when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it turns on the
     * refresh action and the playlist save in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;
    private boolean autoPlay;
    private String statusText;
    /**
     * autoPlayTrack and the two pending fields use -1 to mean unset; the pending pair holds a
     * ringtone request across permission prompts.
     */
    private int autoPlayTrack = -1;
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner asked for before the options menu existed; onCreateOptionsMenu
     * starts the spinner once the menu item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Placeholder colours until applyThemeColor replaces them from the toolbar theme in onCreate.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }
    /**
     * Created with the activity on the main thread, so work posted through it from the task
     * callbacks runs on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private boolean titleVisible = false;
    /**
     * Each blinker tick flips the time text between visible and invisible, using titleVisible as
     * the toggle. It is started while playback is paused and stopped on every other state.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public final void run() {
        if (timeCurrentView != null) {
            if (titleVisible) timeCurrentView.setVisibility(View.VISIBLE);
            else timeCurrentView.setVisibility(View.INVISIBLE);
            titleVisible = !titleVisible;
        }
    }});
    private Toast toast = null;
    /**
     * Overwritten in onStart from the stored podcast preference; the intents themselves pass the
     * fixed player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ringtone, notification and alarm entries are added to the row context menu only when their
     * flag is true; sharing is allowed and the share action is visible.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Passed to StationNames.getName to build the fallback "listening to" text when no track text
     * is available.
     */
    int stationId = -1;
    /**
     * Ticks the position display once a second. A position of -1 means no position yet and shows
     * "0:00"; otherwise TimeFormatter formats it. It posts itself again after 1000 ms only while
     * the service reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }
            // With no seek bar in the layout, only the time text is updated, and the next tick is
            // scheduled through the time view.
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(formatTime(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
    };
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Dispatches the control buttons by view id; a click with no bound service does nothing for
     * play, pause and stop.
     */
    @Override public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null) return;
            // The service gets this activity's playlist before the play intent, so the track index
            // in the intent refers to this list. startService keeps playback going after this
            // activity unbinds.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrack = 0;
            if (playlist != null) {
                currentTrack = playlist.getCurrentIndex();
            }
            // Plays the playlist's current index, or index 0 when there is no playlist.
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentTrack);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264125");
        } else if (viewId == R.id.pause) {
            if (audioService == null) return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the step goes to the player. Otherwise only
            // the local cursor moves and the list is redrawn to show the new highlighted row.
            if (isPlaybackActive()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaybackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE and every other mode becomes
            // SEQUENTIAL, and the toast text matches the new state.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or a null mode counts
            // as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
            }
        }
    }
    /**
     * Builds a row's menu. The group id picks the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as the flag; notification and alarm need only their
            // flags.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Negative positions, such as a click on a row that is no longer bound, are ignored.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264125");
    }
    /**
     * Starts the given row. The local cursor moves first, so the list shows the choice even if
     * playback cannot start. Playback needs both an adapter item at that position and a bound
     * service. If the service is not yet bound, the play intent also binds it, and the connection
     * callback then updates the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter _adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem _item = null;
        if (_adapter != null) {
            _item = _adapter.getItem(position);
        }
        if (_item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing the cached title view makes updateControls find it again and rewrite the
        // now-playing title, since it writes the title only when this reference is null.
        trackTitleView = null;
        if (!serviceBound) {
            serviceStarted = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }
    /**
     * Share is pinned to the toolbar when visible, or removed otherwise. The refresh item is kept
     * only when a refresh action is needed, and a spinner requested earlier starts now that the
     * item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override public boolean onPrepareOptionsMenu(Menu menu) { return super.onPrepareOptionsMenu(menu); }
    /**
     * The menu item id is the row position, and the group id is the action. Returns true for every
     * handled group, including groups whose condition fails and which break, so those menu
     * selections are also consumed.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem _audioItem = null;
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info: keeps the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the lookup.
        if (groupId == 6) {
            if (playlist == null) return true;
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem == null) return true;
            audioItem.type.isLiveStream();
            trackInfoItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
            return true;
        }
        Intent shareIntent = null;
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm each check the write-settings permission first;
                // without it, the request is parked in the pending fields and the system settings
                // screen is offered.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (!shareAllowed) break;
                if (playlist != null) {
                    AudioItem _audioItem3 = playlist.getItem(position);
                    if (_audioItem3 != null) {
                        // Shares title, details and remote URI for the chosen row; an empty result
                        // falls back to "listening to" the station name.
                        String shareText = buildListeningText(_audioItem3);
                        if (shareText.length() == 0) shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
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
            // Queues a download of a downloadable, non-live item, directly through the bound cache
            // service or by a DOWNLOAD intent when it is not bound.
            case 12:
                if (playlist != null) {
                    _audioItem = playlist.getItem(position);
                    if (_audioItem != null && _audioItem.isDownloadable() && !_audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(_audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", _audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Download and then play. A PendingIntent that starts AudioService playing this row is
            // built first and handed to the cache download. It carries the playlist id, the
            // manager action prefix, the title, and a nested PendingIntent that reloads the
            // playlist file, so playback can start after the download even with this activity
            // gone. Each PendingIntent takes its own request code from RequestCodes.next().
            case 11:
                if (playlist != null) {
                    _audioItem = playlist.getItem(position);
                    if (_audioItem != null && _audioItem.isDownloadable() && !_audioItem.type.isLiveStream()) {
                        PendingIntent pendingIntent = null;
                        int requestCode = RequestCodes.next();
                        Playlist _playlist = playlist;
                        String title = _audioItem.title;
                        Intent autoPlayIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (_playlist != null) autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", _playlist.id);
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264125_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        Intent loadIntent = Radio264125_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(_audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", _audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264125");
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; with no service the case breaks
            // and is still reported as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    _audioItem = playlist.getItem(position);
                    if (_audioItem != null) {
                        audioCacheService.cancelDownload(_audioItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    _audioItem = playlist.getItem(position);
                    if (_audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(_audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", _audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Resets a row's saved progress to 0. If the row is the active track of the service's
            // playlist, playback is stopped first; the progress reset itself needs the cache
            // service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playerIsActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                    }
                    boolean needUpdate = false;
                    if (playerIsActive) {
                        needUpdate = true;
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        needUpdate = true;
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Both play groups behave like a row tap and log the same analytics event.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264125");
                return true;
            case 16:
                // Pause and stop act only on the row that is the active track in the service's
                // playlist; any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playerIsActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playerIsActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Called on return from the system write-settings screen. If the permission is now granted,
     * the parked ringtone request goes on to the storage-permission step; otherwise it is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Cancels a running info lookup so its callback cannot post dialogs to a destroyed activity.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * didIt marks an item as handled here; unhandled items go to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean didIt = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    didIt = true;
                }
                break;
            case R.id.refresh: {
                    // Saves scroll position and player state before the expand request replaces
                    // the playlist.
                    savePlaybackState();
                    refreshPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio264125");
                    didIt = true;
                }
                break;
            case R.id.share: {
                    String message = "";
                    String trackName = null;
                    AudioItem _audioItem = null;
                    // While the service has a track, the message uses its now-playing text, except
                    // the "no track" text, plus the item URI when the item is remote. Otherwise it
                    // uses the playlist's current row through buildListeningText. Either way, an
                    // empty result falls back to the station name.
                    if (audioService != null && audioService.hasTrack()) {
                        trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackName);
                        }
                        _audioItem = audioService.getCurrentItem();
                        if (_audioItem != null && _audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += _audioItem.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            _audioItem = playlist.getCurrentItem();
                            message = buildListeningText(_audioItem);
                        }
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                    didIt = true;
                }
                break;
            case R.id.repeat_mode_all: if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didIt = true;
                } break;
            case R.id.repeat_mode_off: if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didIt = true;
                } break;
            case R.id.repeat_mode_single: if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didIt = true;
                } break;
            // The shuffle items leave didIt false, so after the mode changes the selection is also
            // passed to the superclass.
            case R.id.shuffle_mode_off: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_on: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, null);
                }
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                didIt = true;
                break;
            default:
                didIt = false;
        }
        if (!didIt) {
            boolean _didIt = super.onOptionsItemSelected(item);
            if (_didIt) {
                return true;
            }
            return false;
        }
        return true;
    }
    @Override protected void onPause() {
        super.onPause();
        // Saving on every pause means the list position and current track are stored before the
        // activity can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Stores the first fully visible row (or 0 when none is fully visible) and, with a playlist,
     * its player state name and current index in the per-activity preferences. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (idx == -1) idx = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt(LIST_INDEX_PREFERNCES_KEY, idx);
                if (playlist != null) {
                    prefsEditor.putString(PLAYER_STATE_PREFS_KEY, playlist.playerState.name());
                    prefsEditor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }
    /**
     * True when the service holds this same playlist. It says nothing of whether audio is actually
     * playing, and it gates most control updates and every audio broadcast.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264125_activity_title);
        // Inflates the radio control bar into the stub. NO_ID keeps the ids from the controls
        // layout, so findViewById for play, pause and stop works afterwards.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The layout must contain the recycler; the later calls assume it is non-null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // Restores the info-dialog text and refresh flags; a restored trackInfoItem means a lookup
        // was under way when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_INSTANCE_KEY);
            lastBadHtml = savedInstanceState.getString(BAD_7_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is honoured only on a fresh launch, so a rotation does not
            // restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_EXTRA, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Autoplay of track 0 happens only on a fresh start that did not come from the
        // notification.
        autoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, no second request is sent. Expandability is computed
        // only on a fresh start because a restored bundle already holds it, and the spinner shows
        // while an expand runs.
        if (Radio264125_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264125_track_types, R.array.Radio264125_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264125_PlaylistManager.isExpanding(this)) startRefreshIndicator();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264125_track_types, R.array.Radio264125_track_files);
            // An expandable playlist is loaded with the 24-hour max age, or with max age 0 if an
            // info dialog was showing or pending. Either way the result arrives as a broadcast.
            if (playlistExpandable) {
                if (!showingTrackInfo && !gettingTrackInfo) {
                    needRefreshAction = true;
                    loadPlaylist(CACHE_MAX_AGE_MILLISECONDS);
                } else {
                    needRefreshAction = true;
                    loadPlaylist(0);
                }
            } else {
                // A fixed playlist is built at once from the resource arrays, with the stored
                // shuffle mode, repeat OFF and this class name as its id, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264125/radio_playlist_1041433_437239_264125";
                expander = expander.fromResources(this, R.array.Radio264125_track_files, R.array.Radio264125_track_titles, R.array.Radio264125_track_descriptions, R.array.Radio264125_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }
    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.LOAD", null, this, Radio264125_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Seeds the manager with an empty playlist carrying the path, modes and id, then asks it to
     * expand the four track resource arrays into it and save the result. The answer arrives as
     * PLAYLIST_EXPANDED or an error.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264125_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264125/radio_playlist_1041433_437239_264125";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264125_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264125_track_files);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264125_track_titles);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264125_track_descriptions);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264125_track_types);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.SAVE", null, this, Radio264125_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static holder before the intent,
        // because the save intent carries only the file name.
        Radio264125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * A missing telephony service counts as available; only a reported phone type of none blocks
     * ringtone use.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean isPhoneAvailable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneAvailable;
    }
    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Parks the request, then asks the user. OK opens the system write-settings page for this
     * package, and the answer comes back in onActivityResult. Cancel, the back key or any other
     * button clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    /**
     * Second step of setting a sound: needs external storage write permission. The menu code 1, 2
     * or 3 doubles as the permission request code so onRequestPermissionsResult knows the sound
     * type. When permission is already held, code 3 maps to type 4, alarm, and the parked request
     * is cleared.
     */
    private void setAudioWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // If the system wants a rationale, the confirm dialog explains first and requests only
            // on OK; otherwise the request is made at once.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio264125.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: setRingtone(trackIndex, 1); break;
                case 2: setRingtone(trackIndex, 2); break;
                case 3: setRingtone(trackIndex, 4); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * An empty grant array means the request was interrupted and counts as denial. The parked
     * request is cleared after every result, whichever code it carried.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, 1);
            } break;
            case 2: if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, 2);
            } break;
            case 3: if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, 4);
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show()
        ;
    }
    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream
     * and, for type 1, that telephony exists. It then sends the item, the playlist's asset folder
     * and the type to SetRingtoneService. Each failed check shows a toast naming the sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!("mounted".equals(Environment.getExternalStorageState()))) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneAvailable() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                Playlist _playlist = playlist;
                ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                ringtoneIntent.putExtra(RINGTONE_TYPE_KEY, ringtoneType);
                startService(ringtoneIntent);
            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override protected void onUserLeaveHint() {
    }
    /**
     * Different store from Activity.getPreferences(int): it is named by ACTIVITY_PREFERENCES_NAME
     * and holds the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    /**
     * A stored mode wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. ShuffleMode.valueOf throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();
        String storedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_PREFS_KEY, null) : null;
        if (storedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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
    /**
     * Sets the mode on both the local and the service playlist objects so the change takes effect
     * without a reload, then persists it. The menu passes a null message so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREFS_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Sets the mode through the service as well as on the local playlist, then persists it; a null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Reuses one Toast, so quick repeated toggles replace the text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio264125.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * True for a non-null URI other than the last failed one; for example, after "s1" failed, "s1"
     * gives false and "s2" gives true. A null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }
    /**
     * Needs the cache service to turn the stored name into a path; without it, or with an empty
     * name, the file counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * When the screen comes back, an expandable playlist is refreshed from the manager's saved
     * status: EXPANDED expands again and SAVED reloads with the 24-hour max age.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio264125_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_MAX_AGE_MILLISECONDS);
            }
        }
    }
    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshIndicator() {
        boolean setToStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            setToStart = false;
        }
        startProgressWhenReady = setToStart;
    }
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    @Override protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving it, so two saves do
        // not overlap.
        if (playlistExpandable && !Radio264125_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding without stopping leaves a started service playing; both flags are cleared so
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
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
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        // Both views may carry the progress ticker, so callbacks are removed from each. Clearing
        // the view fields makes later code look them up again.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }
    /**
     * Creates the adapter once and afterwards swaps the playlist into it, then restores the saved
     * scroll row. With a service, a pending autoplay index wins over plain autoplay of track 0.
     * Either plays only if the player is stopped, or paused on another playlist. autoPlay is
     * cleared only when both playlist and service exist, so a later call can still autoplay.
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264125));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt(LIST_INDEX_PREFERNCES_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }
                boolean fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }
    /**
     * Binds with the START action and player type 3, then registers the three local receivers once
     * each. Service, ringtone and manager broadcasts all go through the local broadcast manager.
     */
    @Override protected void onStart() {
        super.onStart();
        PlayerType playAs = PodcastPreferences.getPlayerType(this);
        playerType = playAs;
        if (!serviceBound && (!serviceStarted)) {
            serviceStarted = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateControls();
    }
    /**
     * Refreshes the title, time and buttons only when the service holds this playlist. The title
     * is rewritten only when the title view reference was cleared. A fresh one-second ticker
     * starts when playing, with any earlier one removed first so two never run.
     */
    private void updateControls() {
        if (audioService == null) return;
        if (!isPlaybackActive()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(formatTime(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * Pause shows while this playlist is playing and play shows otherwise; the buttons are looked
     * up again if they were not found before.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Loads the content ad into the same layout used in onCreate once the delayed ad load fires.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    /**
     * The dialog's scroll offset is read from the live view only while it shows; otherwise the
     * last stored offset is not written.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        state.putString(BAD_7_HTML_KEY, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_INSTANCE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }
    /**
     * Managed dialogs. The info dialog keeps its inflated view in trackInfoView so onPrepareDialog
     * can fill it each time it is shown. OK and cancel clear showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override protected Dialog onCreateDialog(int requestCode) {
        switch (requestCode) {
            case DIALOG_TRACK_INFO: {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                }
            case DIALOG_TRACK_INFO_PROGRESS: {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup and forgets the
                    // item, so a late result has nothing to open.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(requestCode);
        }
    }
    /**
     * Fills the info dialog from the trackInfo fields. A missing title uses a placeholder, and
     * each other section hides its heading, divider line and text when its value is null or empty.
     */
    @Override protected void onPrepareDialog(int requestCode, Dialog dialog) {
        super.onPrepareDialog(requestCode, dialog);
        switch (requestCode) {
            case DIALOG_TRACK_INFO: {
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View headingView = null;
                        View lineView = null;
                        textView = null;
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) headingView.setVisibility(View.VISIBLE);
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll position is restored in a posted runnable because the
                                // ScrollView has no laid-out content yet while the dialog is being
                                // prepared.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) headingView.setVisibility(View.GONE);
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                    // Runs every time the progress dialog is shown, including when Android
                    // restores it after rotation, so the lookup for trackInfoItem starts again.
                    // Live streams go to StreamInfoTask, bundled assets to AssetInfoTask, and
                    // anything else to RemoteInfoTask. Every path ends in showing the info dialog
                    // or removes this one.
                    final AudioItem _audioItem = trackInfoItem;
                    if (_audioItem != null) {
                        boolean shoutcast = _audioItem.type.isLiveStream();
                        if (shoutcast) {
                            String osUri = _audioItem.uri;
                            // A stream that failed last time skips the network and shows empty
                            // stream info.
                            if (!isNewBadHtml(osUri)) {
                                StreamInfo streamInfo = StreamInfo.empty();
                                showTrackInfo(_audioItem, streamInfo);
                                return;
                            }
                            trackInfoItem = _audioItem;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override public final void onStreamInfo(StreamInfo si) {
                                    showTrackInfo(_audioItem, si);
                                }
                                @Override public final void onError(String url, int code) {
                                    // Only codes -1 and -3 record the URI as failed.
                                    if (code == -1 || code == -3) lastBadHtml = url;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { _audioItem.uri });
                            return;
                        }
                        trackInfoItem = _audioItem;
                        // Clears the task fields at once, then posts the display to the UI thread,
                        // where a null info object leaves artist, album and year empty.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override public final void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = _audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = _audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened from the APK, with the playlist folder as a
                        // prefix when set; folder "music" and uri "a.mp3" open "music/a.mp3".
                        boolean cached = _audioItem.isAsset();
                        if (cached) {
                            AssetInfoTask aTask = new AssetInfoTask(listener);
                            trackInfoTask = aTask;
                            try {
                                String uri = _audioItem.uri;
                                Playlist _playlist = playlist;
                                String _audioFolder = _playlist != null ? _playlist.folder : null;
                                boolean hasFolder = _audioFolder != null && (!"".equals(_audioFolder));
                                if (hasFolder) {
                                    uri = _audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                aTask.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            showTrackInfo(_audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask rTask = new RemoteInfoTask(listener);
                            trackInfoTask = rTask;
                            rTask.execute(new String[] { _audioItem.uri });
                        }
                    } else {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }
    /**
     * A real swatch colour (not -1) also paints the control bar; the title text colour then goes
     * to applyThemeColor.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(titleTextColor);
    }
    /**
     * A -1 colour means take the text colour from the toolbar theme, if one is set. The accent
     * colour is derived from that theme with the primary colour as its base. The play, pause and
     * stop icons, the title and the time text are tinted with the primary colour.
     */
    private void applyThemeColor(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = titleTextColor;
            }
        } else {
            primaryColor = titleTextColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Keeps the text in statusText so it can be saved and shown again after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }
    /**
     * Without a title, uses the URI. With one, adds artist, album and year in parentheses and the
     * URI when remote. Example: title "Song", artist "A", year "1999", remote uri "u" gives "Song
     * (A, 1999) u", then wrapped by the listening_to string. An empty result is still wrapped.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                String uri = audioItem.uri;
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri) {
                    text += audioItem.uri;
                }
            } else {
                text += audioItem.title;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    boolean separator = false;
                    if (hasArtist) {
                        text += artist;
                        separator = true;
                    }
                    if (hasAlbum) {
                        if (separator) {
                            text += ", ";
                        }
                        text += album;
                        separator = true;
                    }
                    if (hasYear) {
                        if (separator) {
                            text += ", ";
                        }
                        text += year;
                        separator = true;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }
    /**
     * Runs on the UI thread through the handler. A stream info that is null or the same object as
     * StreamInfo.empty() shows only title and description. Otherwise the song title is added below
     * the station title after a blank line, with status, listener counts and bitrate in the stream
     * section.
     */
    private void showTrackInfo(AudioItem audioItem, final StreamInfo streamInfo) {
        final AudioItem _audioItem = audioItem;
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    StringBuilder infoText = new StringBuilder();
                    if (streamInfo != null &&
                            streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        int textLen = streamInfo.getSongTitle().length();
                        if (textLen > 0) {
                            trackInfoTitle = _audioItem.title +
                                    newline +
                                    newline +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = _audioItem.title;
                        }
                        // A non-zero status is shown as online and zero as offline.
                        infoText.append(getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(streamInfo.peakListeners)));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(streamInfo.maxListeners)));
                        infoText.append(newline);
                        infoText.append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(streamInfo.bitrate)));
                    } else {
                        trackInfoTitle = _audioItem.title;
                    }
                    trackInfoShoutcast = infoText.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = _audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(_audioItem.uri);
                }
            });
        }
    }
    /**
     * Gives the new playlist to the service while keeping the track it is playing. If the
     * service's playlist is a different object but the same playlist, the current index is taken
     * from it, or found by item and then URI when that index no longer points at the service's
     * track. The new playlist also takes the service's player state.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist of another identity returns here, and the service keeps its
                // own playlist.
                if (!servicePlaylist.matches((Object) playlist)) {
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
     * On connect, the service reference comes from the binder and the controls are updated; a
     * paused player starts the blinker. If the service already holds this same non-empty playlist,
     * its instance replaces the local one; otherwise the local playlist is handed over. Autoplay
     * then follows the same rule as updateList, and both flags are cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, selects the shared audio cache file and requests this screen's cache record
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(audioCacheFilename);
            audioCacheService.requestLoad(activityCacheFilename);
        }
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Answers the playlist manager. Loaded and expanded playlists replace the local one and keep
     * the current repeat mode and the stored shuffle mode. A load that finds nothing starts an
     * expand. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, by comparing the service's playlist
                // with the old local one; a service without a playlist is always updated.
                updateService = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist = Radio264125_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    // A loaded playlist keeps the current playlist's repeat mode and the stored
                    // shuffle mode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    // Saving right after a load rewrites the file with the adjusted modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist = Radio264125_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if (!"com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this playlist;
     * other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = isPlaybackActive();
            if (!playing) return;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String _playbackState = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // An unknown state name makes valueOf throw, and a missing one gives null, which
                // also throws, so the service must always send a valid state.
                switch (AudioService.PlaybackState.valueOf(_playbackState)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int _seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(_seekPosition);
                    setTimeText(formatTime(_seekPosition));
                } else {
                    int _seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(_seekPosition));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String _nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (_nowPlayingText != null && _nowPlayingText.length() != 0) {
                    // Empty text becomes "no track". Non-empty text that arrives after a stop is
                    // blanked, unless the title already reads "no track".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        _nowPlayingText = "";
                    }
                } else {
                    _nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(_nowPlayingText);
            } else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
