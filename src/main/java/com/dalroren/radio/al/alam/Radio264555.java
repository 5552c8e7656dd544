/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives playback by sending play, pause, stop, previous and next intents to a bound AudioService.
 * Radio264555_PlaylistManager does the loading, expanding and saving, and reports back through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist and adapter refresh;
 * AudioServiceReceiver turns service state, position and now-playing broadcasts into button, seek
 * bar and title updates. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so live updates arrive only between those two calls.
 * Shared controls act only after isSamePlaylist shows that the activity and the service hold the
 * same list. Context-menu actions add a track info dialog, cache downloads and ringtone setting,
 * the last gated on write-settings and storage permissions whose pending request survives the
 * dialogs in pendingRequestCode and pendingRequestArg.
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

public class Radio264555 extends AndromoActivity
             implements View.OnClickListener,
                        AudioListAdapter.ItemClickListener,
                        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Resource id handed to StationNames.getName to build the fallback share text when a track
     * yields none; -1 is its starting value.
     */
    int logoResId = -1;
    private static AndromoActivity.ParentChecker adHelper = new AndromoActivity.ParentChecker();
    /**
     * The operation (1 ringtone, 2 notification sound, 3 alarm sound) and the playlist row waiting
     * on a permission answer; -1 in both means nothing is pending, and the decline, cancel and
     * finish paths reset both together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerSourceType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the shown toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default ARGB color for the control tint and the title and time text until applyThemeColors
     * replaces it from the toolbar theme or swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceStarting is set just before
     * each bindService so onStart and playTrack do not bind a second time while a bind is in
     * flight, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide which context-menu rows appear and, read again in onContextItemSelected,
     * whether the chosen action runs.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text given to setTrackTitle; kept even without a view so it can be saved in
     * onSaveInstanceState and compared against the no_track string.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader audioCacheListener;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected consumes it once.
     */
    private boolean autoPlayOnStart;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh progress should appear as soon as the refresh menu item exists; saved
     * across recreation as StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh action; true when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Toggled by each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; the track-info callbacks
     * post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotationValue = -1;

    private Playlist playlist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none or when
     * restoring from saved state; consumed once.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio264555.PlaybackCacheTask cacheTask;

    /**
     * Holds the AudioService for this activity: on connect it syncs the controls, shares a
     * playlist with the service and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service instance from the binder.
            ServiceBinder audioServiceBinder = (ServiceBinder)binder;
            // The code below checks audioService for null before each use of it.
            audioService = (AudioService) audioServiceBinder.serviceReference.get();

            serviceBound = true;

            // Runs first so the buttons, time and title reflect the service before blinking and
            // playlist sharing start.
            syncPlaybackUi();

            // Blink the time display while paused.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: the service has no list, so it takes the activity's; both describe the
            // same playlist, so the activity switches to the service's object and both share one
            // current index and state; otherwise the service keeps its own list and the activity's
            // stays separate.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so share the activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Activity and service playlist are same, use the service playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter must point at the adopted service list, or its rows would keep
                    // showing the old object's current index and state.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launch intent wins over the plain
                // start-on-launch flag. Both flags are cleared so a later rebind in onStart does
                // not play again. With no playlist yet, nothing happens here and refreshList runs
                // the auto-play once the list arrives. As in refreshList, auto-play starts only
                // when the service is stopped, or paused on another playlist.
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives false, so a paused track
                // the user left is not restarted; a service paused on another playlist, or
                // stopped, gives true.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the last service object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Holds the AudioCacheService once bound and asks it to select and load its cache data files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service instance from the binder.
            ServiceBinder audioServiceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) audioServiceBinder.serviceReference.get();

            cacheServiceBound = true;

            // The file is selected before the load request so the load has a target.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264555_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheListener = null;
        }
    };

    /**
     * Reconciles each playlist item's cache state with the files on disk and with what the audio
     * service is playing, off the UI thread; it returns whether any state changed so onPostExecute
     * refreshes the list once.
     */
    final class PlaybackCacheTask extends AsyncTask {
        Radio264555 activity;

       @Override
       protected final Object doInBackground(Object[] params) {
           // Any change recorded here makes onPostExecute redraw the rows; false leaves the list
           // untouched.
           boolean changed = false;
           if (activity.playlist != null && activity.audioCacheService != null) {
               boolean mobileSetting = NetworkState.isWifi();
               boolean haveData = NetworkState.isDownloadAllowed();
               if (activity.audioService != null) {
                   boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                   // Each use of isCurrent below also tests sameAsService, so rows of a playlist
                   // the service is not playing are not treated as current, whatever isSameAs
                   // returns against the empty item.
                   AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                   int itemCount = activity.playlist.size();
                   // The loop checks isCancelled on every item, so the cancel sent from onStop
                   // ends it early.
                   for (int i = 0; i < itemCount && !isCancelled(); i++) {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item == null) {
                           continue;
                       }
                       String itemUri = item.uri;
                       boolean isCurrent = item.isSameAs(currentItem);

                       if (activity.audioCacheService.isAvailable(itemUri)) {
                           CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                           // An item marked cached stays so only when mobileSetting holds and its
                           // file exists in the cache folder; otherwise the flag is cleared.
                           if (cacheItem.cached) {
                               if (!(mobileSetting && activity.cachedFileExists(cacheItem.fileName))) {
                                   activity.audioCacheService.markCached(itemUri, false);
                                   changed = true;
                               }
                           }
                           else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                               if (mobileSetting && activity.cachedFileExists(cacheItem.fileName)) {
                                   activity.audioCacheService.markCached(itemUri, true);
                               }
                               else {
                                   activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                               }
                               changed = true;
                           }

                           CacheItem.CacheState state = cacheItem.state;
                           // With data allowed, a queued item that can be downloaded and is not a
                           // live stream is queued again; live streams stay queued as they are.
                           if (haveData && state == CacheItem.CacheState.QUEUED) {
                               // Restart stopped downloads.
                               if (item.isDownloadable() && !item.type.isLiveStream()) {
                                   activity.audioCacheService.queueDownload(item.uri);
                               }
                           }
                           else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                               && (!sameAsService || !isCurrent)) {
                               // Mark playing and streaming items that are not the current items as stopped.
                               activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                               changed = true;
                           }
                       }

                       // The current item's state follows the service: STREAMING or PLAYING while
                       // playing, PAUSED while paused, and untouched when stopped.
                       if (sameAsService && isCurrent) {
                           // Update the status of the current item.
                           if (activity.audioService.isPlaying()) {
                               // The audio service is playing the current item.
                               CacheItem.CacheState state = activity.audioService.isStreaming()
                                       ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                               activity.audioCacheService.setItemStatus(itemUri, state);
                               changed = true;
                           }
                           else if (activity.audioService.isPaused()) {
                               // The audio service is paused on the current item.
                               activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                               changed = true;
                           }
                       }
                   }
               }
               else {
                   // No audio service.
                   int itemCount = activity.playlist.size();
                   for (int i = 0; i < itemCount && !isCancelled(); i++) {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item != null) {
                           String itemUri = item.uri;
                           if (activity.audioCacheService.isAvailable(itemUri)) {
                               CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                               if (cacheItem.cached) {
                                   if (!(mobileSetting && activity.cachedFileExists(cacheItem.fileName))) {
                                       activity.audioCacheService.markCached(itemUri, false);
                                       changed = true;
                                   }
                               }
                               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                   if (mobileSetting && activity.cachedFileExists(cacheItem.fileName)) {
                                       activity.audioCacheService.markCached(itemUri, true);
                                   }
                                   else {
                                       activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                   }
                                   changed = true;
                               }
                           }
                       }
                   }
               }
           }
           else if (activity.playlist != null) {
               AudioCacheService service = activity.audioCacheService;
           }

           // The result is boxed because the task is untyped and onPostExecute casts it back to
           // Boolean.
           return new Boolean(changed);
       }

       @Override
       protected final void onPostExecute(Object result) {
           Boolean changed = (Boolean)result;
           // A cancelled task or a missing list view skips the redraw.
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

    /**
     * Turns local broadcasts from the audio service into UI updates, but only while the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would otherwise move this screen's seek bar and
            // buttons.
            if (!Radio264555.this.isPlayingPlaylist()) {
                // Ignore the event if the service is not playing this playlist.
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                // The player type extra is read but not used.
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // A track being prepared starts from zero: the title is refreshed, the pause
                    // button shown, blinking stopped and the position reset to 0:00.
                    case Preparing:
                        if (Radio264555.this.audioService != null) {
                            Radio264555.this.setTrackTitle(Radio264555.this.audioService.getNowPlayingText());
                        }
                        Radio264555.this.updatePlayPauseButtons(true);
                        Radio264555.this.stopBlinking();

                        if (Radio264555.this.seekBar != null) {
                            Radio264555.this.seekBar.setProgress(0);
                        }
                        Radio264555.this.setCurrentTimeText("0:00");
                        break;

                    // syncPlaybackUi restarts the one-second progress updater for the new
                    // playback.
                    case Playing:
                        Radio264555.this.syncPlaybackUi();
                        Radio264555.this.updatePlayPauseButtons(true);
                        Radio264555.this.stopBlinking();
                        break;

                    // Paused playback shows the play button and makes the time blink until the
                    // state changes.
                    case Paused:
                        Radio264555.this.updatePlayPauseButtons(false);
                        Radio264555.this.startBlinking();
                        break;

                    // On stop, a real track title is cleared, while the no_track text is left in
                    // place.
                    case Stopped:
                        Radio264555.this.resetSeekBar();
                        Radio264555.this.updatePlayPauseButtons(false);
                        Radio264555.this.stopBlinking();
                        if (Radio264555.this.statusText != null
                                && !Radio264555.this.statusText.equals(getString(R.string.no_track))) {
                            Radio264555.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play and pause indicators follow
                // the service.
                RecyclerView.Adapter adapter = Radio264555.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Position is in the unit TimeFormatter.format takes, and the time text is set
                // whether or not a seek bar exists.
                int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                if (Radio264555.this.seekBar != null) {
                    Radio264555.this.seekBar.setProgress(seekPos);
                    Radio264555.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    Radio264555.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string; a non-empty text is blanked
                // instead when the service is stopped and the title is not the no_track string,
                // matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                Radio264555.this.setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (text != null) {
                    Radio264555.this.setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a missing saved playlist triggers expansion, and expansion errors end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncPlayback must be computed before the playlist field is replaced below,
                // because it asks whether the service had no list or was following the old one.
                boolean syncPlayback = false;
                if (audioService != null) {
                    syncPlayback = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // Repeat and shuffle modes are read from the old playlist and preferences first so
                // the new list keeps them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264555_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first, then refreshList redraws it and may
                    // auto-play, and savePlaylist hands it back to the manager for saving.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // syncPlayback is true only when audioService was non-null above.
                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Blinking is restarted here because the new playlist may now match the
                    // service's paused playback.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the bundled
                // resources.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except no save, since expandPlaylist already asks
                // the manager to save after expanding.
                boolean syncPlayback = false;
                if (audioService != null) {
                    syncPlayback = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio264555_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh progress does not stay on.
                hideRefreshProgress();
            }
            else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expanding error ends the refresh progress; valueOf throws on a
                    // status name PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; stopBlinking stops the ticks
     * and leaves it visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the service position once a second while it plays; each run reschedules itself only if
     * playback continues, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the chain is posted on the time view instead; onStop
                        // removes the runnable from both views.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(
                "Radio",
                "Play",
                "Radio264555");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(
                        6,
                        rowIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone, checked with hasTelephony, while the notification
            // and alarm entries do not.
            if (allowRingtone && hasTelephony()) {
                menu.add(
                        1,
                        rowIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(
                        2,
                        rowIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(
                        3,
                        rowIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(
                        4,
                        rowIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index; -1 marks an item that did not come from a row menu and
        // goes to the superclass.
        int rowIndex = menuItem.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;

        switch (menuItem.getGroupId()) {
            // Stores the item and shows progress dialog 3, whose preparation in onPrepareDialog
            // starts the info lookup.
            case 6:
                // Track info.
                if (playlist != null) {
                    item = playlist.getItem(rowIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first need write-settings access, then startSaveWithPermission checks
            // storage permission before setting the sound.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(1, rowIndex);
                    }
                    else {
                        showWriteSettingsDialog(1, rowIndex);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, rowIndex);
                    }
                    else {
                        showWriteSettingsDialog(2, rowIndex);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, rowIndex);
                    }
                    else {
                        showWriteSettingsDialog(3, rowIndex);
                    }
                }
                break;

            case 4:
                if (allowShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        item = playlist.getItem(rowIndex);
                        if (item != null) {
                            // The share text comes from buildListeningToText, falling back to the
                            // station name when that text is empty.
                            String listeningto = buildListeningToText(item);
                            if (listeningto.length() == 0) {
                                listeningto = getString(R.string.listening_to, StationNames.getName(this, logoResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningto);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download to the cache: done through the bound cache service when present, or by
            // starting it with a DOWNLOAD intent and no auto-play.
            case 12:
                // Download to the cache.
                if (playlist != null) {
                    item = playlist.getItem(rowIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Download and then play: a PendingIntent for AudioService carries the PLAY action,
            // row index, player type, playlist id, manager prefix, title and a nested
            // PendingIntent that loads the saved playlist file, and the cache service fires it
            // once the download ends.
            case 11:
                // Download to the cache and play.
                if (playlist != null) {
                    item = playlist.getItem(rowIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        PendingIntent pending;
                        Playlist cachePlaylist;
                        String title;
                        Intent intent;

                        cachePlaylist = playlist;
                        title = item.title;

                        intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", rowIndex);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        if (cachePlaylist != null) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", cachePlaylist.id);
                        }

                        intent.putExtra(
                                "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264555_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio264555_PlaylistManager.createLoadIntent(this, "Radio264555_playlist.json");

                        intent.putExtra(
                                "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        pending = PendingIntent.getService(this, requestCode, intent, 0);

                        // A null PendingIntent means nothing is downloaded and an error toast is
                        // shown.
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pending);
                            }
                            else {
                                intent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pending);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(
                                    "Radio",
                                    "Play",
                                    "Radio264555");
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 19:
                // Delete from the cache.
                if (playlist != null) {
                    item = playlist.getItem(rowIndex);
                    if (item != null) {
                        String uri = item.uri;

                        // The URI identifies the cache entry for both the direct call and the
                        // DELETE intent.
                        if (audioCacheService != null) {
                            // Use the service, if possible, to avoid syncing issues.
                            audioCacheService.deleteItem(uri);
                        }
                        else {
                            // No service, can use the app Context (no need for Activity).
                            Intent intent = new Intent(
                                    "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(rowIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
                // Intentional fall-through.

            case 15:
                // Groups 14 and 15 both play the row and log a play event.
                playTrack(rowIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Radio",
                        "Play",
                        "Radio264555");
                break;

            case 16:
                // Pause.
                if (audioService != null && playlist != null) {
                    boolean ok = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause applies only when the service plays this playlist and the row is its
                    // current track; another row's menu does nothing.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(rowIndex)) {
                        ok = true;
                    }

                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null) {
                    boolean ok = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Stop uses the same check as pause, so it cannot stop another playlist's
                    // playback.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(rowIndex)) {
                        ok = true;
                    }

                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Reset the playback position.
                if (audioService != null && playlist != null) {
                    boolean ok = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the row is the service's current track, playback stops and its cached
                    // progress is zeroed; any other row only has its cached progress zeroed, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(rowIndex), 0);
                        }
                        ok = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(rowIndex), 0);
                        ok = true;
                    }

                    // Redrawing shows the reset progress in the row.
                    if (ok) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the selection as consumed, even when its action did nothing.
        return true;
    }

    private static String getEventName() {
        // Produces "radio_event"; the callers here discard the value.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The current playlist's mode, OFF without one, so a loaded or expanded playlist keeps it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Records the pending operation first so the rationale dialog and onRequestPermissionsResult
     * can finish it, then sets the sound at once if storage permission is already granted.
     */
    private void startSaveWithPermission(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        // Check the permission.
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when Android says an explanation is due; otherwise
            // the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why permission is requested.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declined, cancel the operation.
                                        Radio264555.this.pendingRequestCode = -1;
                                        Radio264555.this.pendingRequestArg = -1;
                                        break;

                                    // The pending operation code is the request code, so
                                    // onRequestPermissionsResult can switch on 1, 2 or 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User accepted, request permission.
                                        ActivityCompat.requestPermissions(
                                                Radio264555.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Radio264555.this.pendingRequestCode);
                                        break;

                                    default:
                                        // Just in case.
                                        Radio264555.this.pendingRequestCode = -1;
                                        Radio264555.this.pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dialog canceled, user declined, cancel the operation.
                                Radio264555.this.pendingRequestCode = -1;
                                Radio264555.this.pendingRequestArg = -1;
                            }
                        });
            }
            else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        else {
            // Have the necessary permission, proceed with operation.
            switch (requestCode) {
                // Each operation code maps to its RingtoneManager type; other codes do nothing.
                case 1:
                    setAsRingtone(argument, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(argument, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(argument, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after running so a later permission result does not repeat the operation.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    // Called after the user responds to a permission request.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // If the request was canceled, then the result arrays are empty.
        switch (requestCode) {
            // Each case sets the sound for the row saved in pendingRequestArg, only when the first
            // permission was granted.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // User granted permission, create the ringtone.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // User granted permission, create the notification sound.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // User granted permission, create the alarm sound.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let super handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Before Android 6.0 write-settings access is granted at install, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * app; the answer comes back to onActivityResult under request code 50.
     */
    private void showWriteSettingsDialog(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined, cancel the operation.
                                Radio264555.this.pendingRequestCode = -1;
                                Radio264555.this.pendingRequestArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted, request permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Just in case.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog canceled, user declined, cancel the operation.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen: if access is now granted and an operation is
        // pending, it resumes and goes on to the storage permission check; otherwise the pending
        // operation is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    startSaveWithPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same click listener serves both buttons, and the which argument tells them apart.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only when the service exists and holds the same playlist as the activity; it gates
     * receiver updates and decides whether prev and next go to the service.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * The cache service turns the stored file name into a full path; a missing service, null or
     * empty name gives false.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null
                && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a URI that is not the last one whose stream info failed; a null URI gives false.
     * Example: after a failure on URI A, A gives false and any other URI true.
     */
    private boolean hasNewBadHtml(String htmlFilename) {
        return (htmlFilename != null && !htmlFilename.equals(lastBadHtml));
    }

    /**
     * Builds the share text from the item's title with album, artist and year in brackets, joined
     * by commas, plus the URI for remote items; an untitled item uses its URI alone. Example:
     * title Song, album Live, artist Band, no year gives "Song (Live, Band)", passed through the
     * listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningToTemp = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningToTemp = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    listeningToTemp += " (";
                    if (hasAlbum) {
                        listeningToTemp += album;
                        if (hasArtist) {
                            listeningToTemp += ", " + artist;
                        }
                        if (hasYear) {
                            listeningToTemp += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningToTemp += artist;
                        if (hasYear) {
                            listeningToTemp += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningToTemp += year;
                    }

                    listeningToTemp += ")";
                }

                // Remote items add their URI after a space so the recipient can open the stream.
                if (item.isRemote()) {
                    if (listeningToTemp.length() > 0) {
                        listeningToTemp += " ";
                    }
                    listeningToTemp += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningToTemp = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningToTemp);
    }

    private SharedPreferences getAudioPreferences() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved PLAYLIST_MODE wins; without one the mode comes from the playlist, then the
        // service, then SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws, and the callers
        // here pass only the three handled types.
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this playlist; otherwise
        // play shows, so both buttons are never shown together.
        boolean playAsPause = false;
        if (playing && isPlayingPlaylist()) {
            playAsPause = true;
        }

        // Buttons are looked up on first use because they live in the controls layout inflated
        // from the stub in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playAsPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playAsPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        // BlinkTimer runs blinkHandler's runnable on its ticks until stopBlinking.
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void stopBlinking() {
        // Without a time view nothing is stopped, since there is no view to leave visible.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily and may be absent from the controls layout; the time
        // text still resets to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        // The time view is cached after the first lookup; onStop does not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives even when the title view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int rowIndex) {
        // Ensure that the activity playlist uses the correct index, just in case.
        if (playlist != null) {
            playlist.setCurrentIndex(rowIndex);
        }

        // Get the item to check that it exists.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(rowIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", rowIndex);

                startService(intent);
                // Dropping the cached title view makes syncPlaybackUi fetch the now-playing text
                // again.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same intent delivers it to
                // onServiceConnected, which syncs the UI.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Installs a new playlist in the service while keeping the service's current track selected;
     * when the service holds a list that neither matches the playlist field nor is the same
     * playlist as the new one, the method returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void syncPlaybackUi() {
        // Sync the UI display of the media controls and track.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Async update of the progress position.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The pending updater is removed before posting so only one one-second chain
                    // runs at a time.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Buttons follow isPlaying, so a paused or stopped service shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showRefreshProgress() {
        // Update the progress bar setting.
        boolean progressShown = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            progressShown = true;
        }

        // Remember for later, if needed.
        refreshProgressShown = progressShown;
    }

    private void hideRefreshProgress() {
        // Update the progress bar setting.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Remember for later, if needed.
        refreshProgressShown = false;
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the track resource arrays and
        // save it afterwards; the refresh progress stays on until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264555_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264555/radio_playlist_1041433_437239_264555";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // An empty playlist built with the current shuffle mode and repeat OFF is stored as the
        // manager's current playlist before the EXPAND intent is sent.
        Radio264555_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264555_track_files);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264555_track_titles);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264555_track_descriptions);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264555_track_types);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264555_playlist.json");
        // Saving after expansion is why the EXPANDED handling does not call savePlaylist.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void refreshList() {
        // Creates the adapter on the first call and hands the current playlist to it afterwards,
        // restores the scroll position saved as listIndex, then consumes any pending auto-play.
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio264555));
        }
        else {
            AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        int index;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index saved by savePlaybackState, 0 when none was saved.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs here or in onServiceConnected, whichever first has both a playlist and
        // the service, and either clears the flags so it happens once; a track is started only
        // when the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the saved playlist file when it is older than maxAge
        // milliseconds; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the outcome.
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.LOAD",
                null,
                this,
                Radio264555_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264555_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void applyThemeColors(int primaryColor) {
        // A primaryColor of -1 takes the text color from the toolbar theme, keeping the default
        // when there is no theme; any other value is used directly, and the icons, title and time
        // are tinted with it.
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            textColor = primaryColor;
        }

        iconColor = textColor;

        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // The accent color of the toolbar theme, with textColor as fallback, becomes
            // iconColor.
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), textColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
        int color = titleColor;
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264555_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return adHelper.isReachable(this, "material");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes the activity's playlist before playing so the index sent below
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist index 0 is sent.
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Radio",
                        "Play",
                        "Radio264555");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast names the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264555_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub; NO_ID as inflated id lets the inflated layout
        // keep its own id, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog = false;
        Intent intent;
        // Restores the track-info and refresh state written by onSaveInstanceState; a showing or
        // pending info dialog sets showingDialog, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also sets the view text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not play
            // it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, a launch from the notification or
        // any recreation gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading, its broadcast will deliver the playlist;
        // expandability is computed only on a fresh start, since a recreation restored it from the
        // bundle.
        if (Radio264555_PlaylistManager.isLoading(this)) {
            // Wait for the playlist manager.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio264555_track_types,
                        R.array.Radio264555_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio264555_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio264555_track_types,
                    R.array.Radio264555_track_files);

            // An expandable playlist is loaded from the saved file, at once (max age 0) if a
            // dialog is showing and otherwise only if older than 86400000 ms, 24 hours; a fixed
            // playlist is built straight from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = (showingDialog ?
                        0L :
                        86400000L);

                loadPlaylistIfStale(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264555/radio_playlist_1041433_437239_264555";
                expander = expander.fromResources(
                        this,
                        R.array.Radio264555_track_files,
                        R.array.Radio264555_track_titles,
                        R.array.Radio264555_track_descriptions,
                        R.array.Radio264555_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies
        // colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows the gathered track info, and both OK and cancel clear showingTrackInfo so
        // it is not restored; dialog 3 is the progress shown while the info loads.
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops a running info task, forgets the item and
                        // removes the dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar when enabled and removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed, and a progress deferred
        // by showRefreshProgress is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShown) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the list position, then re-expand the playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Radio",
                        "Refresh",
                        "Radio264555");
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text, leaving out the no_track
                // placeholder, plus the URI of a remote item; without a service track it comes
                // from the playlist's current item, and as a last resort from the station name.
                String listeningto = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningto = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningto.length() > 0) {
                            listeningto += " ";
                        }
                        listeningto += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningto = buildListeningToText(playlist.getCurrentItem());
                }

                if (listeningto.length() == 0) {
                    listeningto = getString(R.string.listening_to, StationNames.getName(this, logoResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningto);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the mode on the activity and service playlists and saves it as PLAYLIST_MODE, which
     * getShuffleMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the current setting.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Show an audio shuffle set toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on the activity playlist, and saves it as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the current setting.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Show the new repeat setting in a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in order external storage, a playlist, a valid row and a non-live item, toasting the
     * first failure, then hands the item, folder and type to SetRingtoneService; a ringtone proper
     * also needs telephony.
     */
    private void setAsRingtone(int rowIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Out-of-range rows give a null item and the error toast.
        AudioItem item = playlist.isValidIndex(rowIndex) ? playlist.getItem(rowIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE){
            // Set the ringtone in the background.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info and refresh state that onCreate reads back under the same keys.
        super.onSaveInstanceState(outState);

        // Save some activity state info.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll position is captured only while it shows, and restored when
        // onPrepareDialog fills it again.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            // See if the playlist needs expanding.
            PlaylistStatus status = Radio264555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerSourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with the player type is the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioServiceIntent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            audioServiceIntent.putExtra(
                    "com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
                    3);

            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service event receiver.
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

        // SetRingtoneService receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Radio264555_PlaylistManager event receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs right away in case the service is still connected from before.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist, unless it is already being saved.
        if (this.playlistExpandable && !Radio264555_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Forgetting these views makes the next sync look them up again and fetch the now-playing
        // title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action; refreshProgressShown becomes false.
        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, 0 when none is fully visible, and the playlist's
        // player state and current track.
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager as its current playlist before the SAVE intent is
        // sent.
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.SAVE",
                null,
                this,
                Radio264555_PlaylistManager.class);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264555_playlist.json");
        Radio264555_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Track-info dialog state, saved in onSaveInstanceState so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile so a write made from another thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means the progress dialog should be shown
     * again after recreation.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            CharSequence text;
            View view;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing title shows the track_has_no_title text.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    text = getString(R.string.track_has_no_title);
                }
                else {
                    text = trackInfoTitle;
                }
                textView.setText(text);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            // The artistLineView variable is reused for the separator line of each later section.
            artistLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            artistLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            artistLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            artistLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the view is laid out with the new
                    // description.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query stream info only when their URI is not the last one that
                // failed; a repeat failure goes straight to the dialog with empty info. Example:
                // after a failure on URI A, asking again for A skips the network.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Don't query this stream again. onStreamInfo follows with the
                                // empty info.
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                trackInfoItem = item;
                // The result is posted to the handler, which clears the progress dialog, fills the
                // fields with the metadata, falling back to the item's title and empty strings,
                // and shows dialog 2.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        final TrackInfo metadata = result;
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    trackInfoTitle = (metadata != null && metadata.title != null) ? metadata.title : item.title;
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the playlist folder when it is set. Example: folder music
                // and uri a.mp3 give music/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uriString = item.uri;
                        String baseFolder = playlist != null ? playlist.folder : null;
                        String assetPath = (baseFolder != null && !"".equals(baseFolder))
                                ? baseFolder + "/" + uriString : uriString;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch (IOException e) {
                        // A failed asset open shows the dialog with the item's title and empty
                        // stream info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    // Any other item is treated as remote and fetched by URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        // Clears the pending task and item first, then on the handler's thread replaces the
        // progress dialog with the filled info dialog.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        // Fills the info fields from stream data: the title gains the current song on two new
        // lines, and trackInfoShoutcast lists online state, listeners and bitrate; the empty info,
        // compared by reference to StreamInfo.empty(), keeps only the item's title.
        String shoutcast;

        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune;
            // an empty song title leaves Radio alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;

            // Any non-zero status counts as online.
            shoutcast = getString(info.status != 0
                    ?
                    R.string.metadata_status_online
                    :
                    R.string.metadata_status_offline);

            shoutcast += newline +
                    getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream info carries no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
