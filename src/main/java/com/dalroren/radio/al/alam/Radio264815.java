/*
 * Runs a radio playlist screen: it lists the tracks, binds to AudioService and drives playback by
 * sending it command intents. The playlist is built from resource arrays, or, for expandable
 * sources, requested from Radio264815_PlaylistManager, whose broadcasts install it and hand it to
 * the service. Service broadcasts flow back into the play and pause buttons, the title, the time
 * readout (which blinks while paused) and the list rows. The service binding and the receivers are
 * set up in onStart and released in onStop. Context-menu actions set sounds behind permission
 * round trips, share, manage downloads and open a track-info dialog filled by background tasks.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the control-bar buttons and as the list adapter's item-click and
 * context-menu listener. Taps on rows arrive in onItemClick, and long presses build their menu in
 * onCreateItemContextMenu; both take the row index that the rest of the class uses as a playlist
 * index.
 */
@SuppressWarnings("all")
public class Radio264815 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;
    /**
     * A single static ParentChecker shared by every instance; isParentReachable asks it whether
     * the parent screen can be reached under the material key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Passed to StationNames.getName when the share text would otherwise be empty, so shared text
     * still names a station.
     */
    int stationId = -1;

    /**
     * The context-menu group (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and row index
     * remembered across the permission dialogs, the system settings screen and the runtime
     * permission prompt. A value of -1 means nothing is pending. Both values are set together and
     * cleared together on every refusal, cancel or completion.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick successive mode changes replace the visible
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starts as white with alpha 0xdf and is replaced by applyToolbarTheme, which also derives the
     * accent color from it.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * The background color last applied to the control bar in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * serviceBinding keeps onStart from issuing a second bind while one is still connecting;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags are checked twice: when onCreateItemContextMenu decides which entries to add,
     * and again in onContextItemSelected before acting on a selection.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The last text passed to setTrackTitle, saved in the instance state. Stop handling compares
     * it with the no_track string to decide whether to blank the title line.
     */
    private String statusText;

    /**
     * Flipped on every blink tick; its current value is applied to the time view before it is
     * inverted.
     */
    private boolean progressVisible = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity on the main thread, so callbacks from the info tasks post their
     * dialog changes through it onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; the three receivers register and unregister through it in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 when none. It is consumed
     * once, by refreshAdapter or onServiceConnected, whichever runs first with both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up lazily by findViewById wherever they are needed, so a null field just means the
     * view has not been found yet.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * trackTitleView and seekBar are set to null in onStop, and trackTitleView also in playTrack,
     * so the next lookup fetches them again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand; it
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 on a fresh start that did not come from the notification; it is
     * cleared once the request is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared again by the next onPause.
     */
    private boolean retainedInstance;
    /**
     * The refresh item from the options menu, or null when the menu has not been created or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can replay it; it is saved across recreation.
     */
    private boolean refreshShown;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean refreshNeeded;

    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so index and state changes are then shared with the
     * service.
     */
    private Playlist playlist;

    /**
     * Created in onCreate and then read without null checks by playTrack, the click handlers and
     * the state receiver.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Receives the AudioService binding. It syncs the controls, makes sure the service holds a
     * playlist, and then consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff below and changes nothing unless the service
            // already holds this playlist, so a screen reopened during playback shows the live
            // title, time and buttons at once.
            syncPlayerState();

            // A session paused on this playlist gets its blinking time back, since onStop stopped
            // the blink.
            if (audioService != null)
            {
                if (isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this playlist with player type
                // 3 and auto-play off, so the play button and row taps work without further setup.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // A service busy with some other playlist is left alone here; this screen
                    // keeps its own list and hands it over only when the user plays from it.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service's instance replaces the local one, so the current index and
                        // player state shown are those of the list that is playing; the adapter is
                        // pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only after the playlist is in place in the service. An explicit
                // track from the intent wins over the generic first-track request, and both flags
                // are cleared so a reconnect cannot replay. As in refreshAdapter, auto-play starts
                // only while the service is stopped, or paused on a different playlist.
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !matchesCurrentPlaylist);
                // With a stopped service and autoPlayTrack 4, track 4 starts and the field returns
                // to -1. With the service paused on this same playlist nothing starts, yet both
                // flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Connection to the optional cache service. While it is connected, the download, queue, cancel
     * and delete actions call it directly instead of sending AudioCacheService intents, and
     * isFileCached can resolve cache paths.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264815_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            progressTask = null;
        }
    };

    /**
     * Blinks the elapsed time while paused. Each tick applies progressVisible and then inverts it,
     * so starting from false the first tick hides the text and the second shows it again;
     * resetBlink stops the timer and forces the text visible.
     */
    private BlinkTimer progressRunner = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView
                    .setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Listens on the local broadcast manager for state, position, now-playing text, track and
     * error broadcasts from AudioService, between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped while the service holds a different playlist or none, so
            // another screen's playback cannot change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button and resets the seek bar and time to zero,
                    // since the new track has no position yet. The title is read from the service
                    // rather than from the broadcast.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // syncPlayerState restarts the one-second timeUpdater chain, which stops
                        // reposting itself once the service no longer reports playing.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // The play button returns and the time starts blinking to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked unless it already shows the no_track text, so that
                        // text survives a stop while real titles are cleared.
                        if ((statusText != null) &&
                            !statusText.equals(Radio264815.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = Radio264815.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar when it exists and set the time text in both
                // branches, formatted by TimeFormatter.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track text. A real title that arrives
                // while the service is stopped is replaced by an empty string if the line
                // currently shows something other than no_track; otherwise the title is shown as
                // received.
                if ((title == null) || (title.length() == 0))
                {
                    title = Radio264815.this.getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    !statusText.equals(Radio264815.this.getString(R.string.no_track)))
                {
                    title = "";
                }

                setTrackTitle(title);
            }

            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title line as it was.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with files on disk and with the service's
     * playback, off the main thread. doInBackground returns whether any record changed, and
     * onPostExecute then redraws the list. It reaches the activity through its activity field and
     * stops between rows once cancelled, as onStop requests.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264815 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            final Radio264815 activity = this.activity;
            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both network checks are read once per run, so a connectivity change during the
                // loop does not affect the remaining rows.
                boolean hasWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();

                // With a connected audio service the rows are also matched against the playing
                // item; the branch further down, used without a service, does only the file
                // checks.
                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false, so the status
                    // update at the end of the loop is skipped for every row; AudioItem.empty()
                    // only fills the comparison slot.
                    AudioItem currentItem = isCurrent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before every row, so cancel(true) from onStop ends
                    // the loop at the next row.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem audioItem = activity.audioCacheService.getItem(uri);
                                // A row marked cached whose file is gone is unmarked. A DOWNLOADED
                                // row not yet marked is marked cached when its file exists, or
                                // reset to NONE when it does not. The file lookup happens only
                                // when hasWifi is true; otherwise the file counts as missing.
                                if (audioItem.cached)
                                {
                                    boolean cachedFileExists = hasWifi && activity.isFileCached(audioItem.fileName);
                                    if (!cachedFileExists)
                                    {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (audioItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = hasWifi && activity.isFileCached(audioItem.fileName);
                                    if (cachedFileExists)
                                        activity.audioCacheService.markCached(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = audioItem.state;
                                // Queued downloads are resubmitted when downloads are allowed, but
                                // live streams and non-downloadable items stay queued.
                                if (isOnline &&
                                    (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING)) &&
                                         (!isCurrent || !isCurrentItem))
                                {
                                    // A row still showing PLAYING or STREAMING that is not the
                                    // service's current item, or that belongs to a playlist the
                                    // service is not playing, is set to STOPPED and the list is
                                    // marked for redraw.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped current item keeps its record
                            // unchanged here.
                            if (isCurrent && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service there is no current item, so only the cached-file
                    // checks run and playback markers are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem audioItem = activity.audioCacheService.getItem(uri);
                                if (audioItem.cached)
                                {
                                    boolean cachedFileExists = hasWifi && activity.isFileCached(audioItem.fileName);
                                    if (!cachedFileExists)
                                    {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (audioItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = hasWifi && activity.isFileCached(audioItem.fileName);
                                    if (cachedFileExists)
                                        activity.audioCacheService.markCached(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The flag is boxed because the raw-typed task hands an Object to onPostExecute, which
            // unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task leaves the list untouched even if records changed.
            if (!isCancelled() && changed)
            {
                final Radio264815 activity = this.activity;
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and time once and, while the service reports playing, reposts itself
     * one second later, forming a chain that ends by itself when playback stops. A position of -1
     * counts as none: the bar gets -1 and the text shows 0:00. syncPlayerState removes the
     * runnable before posting, so only one chain runs.
     */
    private Runnable timeUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar, and onStop removes pending
                    // callbacks from it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(timeUpdater, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");

                    // Without a seek bar, the chain runs on the time view instead.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative indexes are ignored. A tap plays that row at once and records a Radio Play
     * analytics event.
     */
    @Override
    public void onItemClick(final int index)
    {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264815");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index)
    {
        // Item ids carry the row index and group ids carry the action, which onContextItemSelected
        // decodes. A missing item still gets a generic header but no info entry, and an invalid
        // index adds no entries at all.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(AudioContextMenuGroup.INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device, as reported by hasPhone.
            if (showRingtoneMenu && hasPhone())
                menu.add(AudioContextMenuGroup.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(AudioContextMenuGroup.NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(AudioContextMenuGroup.ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(AudioContextMenuGroup.SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for the track context menu. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also
     * serve as runtime permission request codes, so onRequestPermissionsResult can tell which
     * sound type was asked for.
     */
    final class AudioContextMenuGroup
    {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
        public static final int INFO = 6;
        public static final int DOWNLOAD = 11;
        public static final int QUEUE_DOWNLOAD = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int PLAY_TRACK = 14;
        public static final int PLAY_TRACK1 = 15;
        public static final int PAUSE_TRACK = 16;
        public static final int STOP_TRACK = 17;
        public static final int REMOVE_CACHE = 18;
        public static final int DELETE_CACHED_TRACK = 19;
    }

    /**
     * Receives the replies from Radio264815_PlaylistManager between onStart and onStop. A loaded
     * or expanded playlist replaces the current one, keeps the activity's modes, is synced with
     * the service and shown; a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds this one, and it stays false without a service, so the
                // audioService calls guarded by it run only when audioService is non-null.
                boolean matchesCurrentPlaylist = false;
                if (audioService != null)
                    matchesCurrentPlaylist = ((audioService.getPlaylist() == null) ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist gets the activity's modes: the saved shuffle mode and the
                // current playlist's repeat mode (OFF without one).
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio264815_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything as it was.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the service's current track select the matching row
                    // before the adapter redraws.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    // Save the newly loaded playlist.
                    savePlaylist();

                    // Only then is the service pointed at the new instance, so a service playing
                    // some other playlist keeps it.
                    if (matchesCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed afterwards, and a session paused on this playlist
                    // blinks again.
                    syncPlayerState();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlink();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist is not available, could not be loaded.
                // Expand the playlist to get a listing of the files.
                //
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED but without the save, since the expand request
                // already asks the manager to save after expanding. It ends by hiding the refresh
                // progress whether or not a playlist arrived.
                boolean matchesCurrentPlaylist = false;
                if (audioService != null)
                {
                    matchesCurrentPlaylist = ((audioService.getPlaylist() == null) ||
                                               audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio264815_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (matchesCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only an
                // expansion error changes the screen, by hiding the refresh progress.
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Dispatches control-bar clicks by view id: play, pause, stop, previous, next and the shuffle
     * and repeat indicators. Other ids and a null view do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The service is given this playlist and player type 3 before the play
                        // intent, and TRACK_INDEX resumes at the playlist's current index, or 0
                        // without a playlist. Nothing happens while the service is not connected.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Radio264815.this, audioService.getClass());
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264815");
                    }
                    break;
                }

                case R.id.pause:
                {
                    // Pause and stop go to the service as intents and are ignored while it is not
                    // connected.
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Radio264815.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Radio264815.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    // When the service plays this playlist it moves to the previous track itself.
                    // Otherwise only the local playlist cursor moves back and the rows are
                    // redrawn, so the next play starts there.
                    if (isPlayingThisPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            Radio264815.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = Radio264815.this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(
                                Radio264815.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            Radio264815.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // As with previous: when the service is busy elsewhere or unbound, the
                            // local cursor advances with reason MANUAL.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = Radio264815.this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(
                                Radio264815.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL counts as on, so a click turns it off;
                    // setShuffleMode saves the choice and shows the toast.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode
                    // is read from the playlist and counts as OFF when there is no playlist.
                    Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
                }
            }
        }
    }

    /**
     * Decodes the row index from the item id and the action from the group id set in
     * onCreateItemContextMenu. Items with id -1 and groups the switch does not list go to the
     * superclass. Every listed group returns true even when its preconditions fail, so the press
     * is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != AudioContextMenuGroup.INFO)
            {
                switch (groupId)
                {
                    case AudioContextMenuGroup.RINGTONE:
                        if (showRingtoneMenu)
                        {
                            // Writing system sound settings needs WRITE_SETTINGS first. Without it
                            // the user is sent to the system screen, and the action resumes from
                            // onActivityResult.
                            if (canWriteSettings())
                                startRingtoneAction(AudioContextMenuGroup.RINGTONE, index);
                            else
                                requestWriteSettingsPermission(AudioContextMenuGroup.RINGTONE, index);
                            return true;
                        }
                        break;
                    case AudioContextMenuGroup.NOTIFICATION_SOUND:
                        if (showNotificationMenu)
                        {
                            if (canWriteSettings())
                                startRingtoneAction(AudioContextMenuGroup.NOTIFICATION_SOUND, index);
                            else
                                requestWriteSettingsPermission(AudioContextMenuGroup.NOTIFICATION_SOUND, index);
                            return true;
                        }
                        break;
                    case AudioContextMenuGroup.ALARM_SOUND:
                        if (showAlarmMenu)
                        {
                            if (canWriteSettings())
                                startRingtoneAction(AudioContextMenuGroup.ALARM_SOUND, index);
                            else
                                requestWriteSettingsPermission(AudioContextMenuGroup.ALARM_SOUND, index);
                            return true;
                        }
                        break;
                    case AudioContextMenuGroup.SHARE:
                        if (showShareMenu)
                        {
                            Intent intent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    String listeningText = describeItem(audioItem);
                                    // If describeItem yields an empty string, the share text names
                                    // the station instead.
                                    if (listeningText.length() == 0)
                                        listeningText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                                }
                                else
                                {
                                    Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case AudioContextMenuGroup.DOWNLOAD:
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Fresh request codes keep PendingIntent from returning an earlier
                                // one for the same action and component with its old extras,
                                // because extras are not part of PendingIntent identity.
                                final int reqCode = RequestCodes.next();
                                final Playlist plist = playlist;
                                final String title = audioItem.title;

                                // This PLAY intent is fired once the download finishes. It carries
                                // the track index, player type 3, the playlist id, the manager's
                                // action prefix, the title when present, and a pending LOAD intent
                                // for this screen's playlist file.
                                Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
                                    Radio264815.this, AudioService.class);

                                playIntent.putExtra(
                                    "com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                                    index
                                );
                                playIntent.putExtra(
                                    "com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
                                    3
                                );

                                if (plist != null)
                                {
                                    playIntent.putExtra(
                                        "com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                        plist.id
                                    );
                                }

                                playIntent.putExtra(
                                    "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264815_PlaylistManager.getActionPrefix()
                                );

                                if ((title != null) && !title.isEmpty())
                                {
                                    playIntent.putExtra(
                                        "com.dalroren.radio.al.alam.extra.TITLE",
                                        title
                                    );
                                }

                                Intent loadIntent = Radio264815_PlaylistManager.createLoadIntent(
                                    Radio264815.this,
                                    "Radio264815_playlist.json");

                                playIntent.putExtra(
                                    "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio264815.this, RequestCodes.next(), loadIntent, 0)
                                );

                                PendingIntent playAudio = PendingIntent.getService(Radio264815.this, reqCode, playIntent, 0);
                                // A null PendingIntent leads to an error toast, and the press
                                // still counts as handled.
                                if (playAudio != null)
                                {
                                    // A connected cache service downloads directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same pending
                                    // PLAY intent to AudioCacheService.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, playAudio);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                            Radio264815.this.getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playAudio);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio264815");
                                    return true;
                                }

                                Toast.makeText(
                                    Radio264815.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                                return true;
                            }
                        }
                        break;
                    case AudioContextMenuGroup.QUEUE_DOWNLOAD:
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            // Queueing skips live streams and non-downloadable items, like the
                            // download branch. When the cache service is not connected it uses an
                            // intent with AUTOPLAY false.
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                    Radio264815.this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case AudioContextMenuGroup.CANCEL_DOWNLOAD:
                        // Cancelling needs the connected cache service; unlike the download
                        // actions, there is no intent fallback.
                        if ((playlist != null) && (audioCacheService != null))
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case AudioContextMenuGroup.PLAY_TRACK:
                    case AudioContextMenuGroup.PLAY_TRACK1:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264815");
                        return true;
                    case AudioContextMenuGroup.PAUSE_TRACK:
                        // Pause and stop act only when the service holds this playlist and the row
                        // is the playlist's current index; for other rows the press is consumed
                        // without effect.
                        if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Radio264815.this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                        break;
                    case AudioContextMenuGroup.STOP_TRACK:
                        if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                Radio264815.this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                        break;
                    case AudioContextMenuGroup.REMOVE_CACHE:
                        if ((audioService != null) &&
                            (playlist != null))
                        {
                            // active records whether anything was reset. The service's current
                            // track is stopped first and its cache progress set to 0; another row
                            // only has its progress reset, which needs the cache service.
                            boolean active = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null)
                                    audioCacheService.updateProgress(playlist.getUri(index), 0);

                                active = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                                active = true;
                            }

                            if (active)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case AudioContextMenuGroup.DELETE_CACHED_TRACK:
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                    Radio264815.this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                // The item is parked in pendingTrackItem and the progress dialog 3 is shown;
                // onPrepareDialog starts the fetch for it and later replaces it with the info
                // dialog.
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            // Reached by every listed group that did not return earlier, so those presses count as
            // handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If the permission is now granted, the remembered
            // action resumes; a refusal forgets it.
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionGroup != -1) &&
                        (pendingPermissionItem != -1))
                    {
                        startRingtoneAction(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step for sound actions. It stores group and index, then makes sure
     * external storage can be written before setRingtone runs. Without that permission it requests
     * it, after a rationale dialog when the system asks for one, using the group as request code
     * so onRequestPermissionsResult can finish the job. With the permission, the matching
     * RingtoneManager type is applied at once and the pending values are cleared.
     */
    private void startRingtoneAction(int group, final int index)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(Radio264815.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio264815.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the group just stored (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Radio264815.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            } else
            {
                ActivityCompat.requestPermissions(Radio264815.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
            return;
        }

        switch (group)
        {
            case AudioContextMenuGroup.RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case AudioContextMenuGroup.NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AudioContextMenuGroup.ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Stores the action, explains the need, then opens the system write-settings screen for this
     * package; the answer comes back in onActivityResult under request code 50. Declining or
     * cancelling the dialog forgets the pending action.
     */
    private void requestWriteSettingsPermission(int group, final int item)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this application rather
                            // than a general list.
                            intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back presses
     * and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed by startRingtoneAction. An empty
     * grantResults, which the platform delivers when the request is interrupted, counts as denied.
     * The pending action is cleared afterwards in every case, so a refused permission is not
     * retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case AudioContextMenuGroup.RINGTONE:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case AudioContextMenuGroup.NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AudioContextMenuGroup.ALARM_SOUND:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Builds the share sentence for one item: the title with artist, album and year in
     * parentheses, joined by commas and skipping empty parts, then the URI for remote items;
     * without a title the URI alone is used. For title Song, no artist, album Live and year 1999
     * the text is Song (Live, 1999). The result is passed through the listening_to string,
     * including for a null item, where the inserted text is empty.
     */
    private String describeItem(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle != null) &&
                (itemTitle.length() > 0))
            {
                String artistName = item.artist;
                String albumTitle = item.album;
                String yearText = item.year;

                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasYear = (yearText != null) && (yearText.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String detailedText = itemTitle + " (";
                    if (hasArtist)
                    {
                        detailedText = detailedText + artistName;
                        if (hasAlbum)
                            detailedText = detailedText + ", " + albumTitle;
                        if (hasYear)
                            detailedText = detailedText + ", " + yearText;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            detailedText = detailedText + albumTitle;
                            if (hasYear)
                                detailedText = detailedText + ", " + yearText;
                        }
                        else if (hasYear)
                        {
                            detailedText = detailedText + yearText;
                        }
                    }
                    detailedText = detailedText + ")";
                    itemTitle = detailedText;
                }

                itemText = itemTitle;
                // Remote items get their URI after a space, so shared text carries a link to the
                // stream.
                if (item.isRemote())
                {
                    if (itemTitle.length() > 0)
                        itemText = itemText + " ";
                    itemText = itemText + item.uri;
                }
            }
            else
            {
                String itemUri = item.uri;
                if ((itemUri != null) && (itemUri.length() > 0))
                    itemText = item.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar for the toolbar. A colorOnPrimary of 0xffffffff makes it take the
     * text color from the theme named by R.attr.toolbar_theme, keeping the previous text color if
     * that theme is absent; any other value is used as given. The accent starts as the text color
     * and is replaced by the theme's accent when the theme exists. Play, pause and stop icons are
     * tinted with SRC_IN and the title and time text recolored, each only if present in the
     * layout.
     */
    private void applyToolbarTheme(int colorOnPrimary)
    {
        if (colorOnPrimary == 0xffffffff)
        {
            final int toolbarThemeAttrId = R.attr.toolbar_theme;
            int toolbarThemeId = ThemeUtils.getThemeResId(this, toolbarThemeAttrId);
            if (toolbarThemeId != 0)
            {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                colorOnPrimary = primaryColor;
                toolbarTextColor = colorOnPrimary;
            }
        }
        else
        {
            toolbarTextColor = colorOnPrimary;
        }

        toolbarAccentColor = toolbarTextColor;

        final int toolbarThemeAttrId = R.attr.toolbar_theme;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, toolbarThemeAttrId);
        if (toolbarThemeId != 0)
        {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
        }

        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarTextColor);

        final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(toolbarTextColor);

        final ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null )
        {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Aligns a freshly loaded or expanded playlist with what the service is playing, then hands it
     * to the service with player type 3. A service holding a different playlist keeps it and
     * returns early without a handoff. A service with no playlist simply receives the new one
     * without index changes.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                if (!oldPlaylist.matches(this.playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(playlist))
                        return;

                    // The old index is kept when it still points at the item the service is
                    // playing; otherwise the item is looked up with indexOf and then by URI.
                    // Example: the service plays the track at old index 3 and the reloaded list
                    // places it at 5, so row 5 becomes current. A result of -1 fails isValidIndex
                    // and leaves the index untouched.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                        !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(newIndex))
                        playlist.setCurrentIndex(newIndex);
                }
                // The player state is copied so savePlaybackState stores the service's state for
                // this list.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * True for a non-null value that differs from lastHtml. lastHtml holds the last stream URI
     * whose info request failed, so for that URI this returns false and the dialog opens without a
     * new fetch.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists. Without a connected cache service, or with a null or empty name, it returns false.
     */
    private boolean isFileCached(String filePath)
    {
        if ((audioCacheService != null) &&
            (filePath != null) &&
            (filePath.length() > 0))
        {
            String cachePath = audioCacheService.getFilePath(filePath);
            File cacheFile = new File(cachePath);
            return cacheFile.exists();
        }
        return false;
    }

    /**
     * Saved and restored under LastBad7Html; written by the stream-info error callback and read by
     * isNewHtml.
     */
    volatile String lastHtml;
    /**
     * The item whose info is being fetched. It is parceled across recreation so the fetch can
     * start again, and cleared when the result arrives or the wait is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Texts for the track-info dialog, filled by setTrackInfo and the track callbacks and kept
     * across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog, saved on recreation and reapplied in onPrepareDialog; it
     * is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Set just before showDialog(2) and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * The running info task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private TrackInfoLoader progressTask;
    private CacheSyncTask cacheTask;

    /**
     * Returns radio_event: the lowercased type name with a suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264815_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the material key.
        return helper.isReachable(this, "material");
    }

    /**
     * Shows the playlist and consumes any pending auto-play. The adapter is created on first use
     * and retargeted afterwards, then the list scrolls to the row saved by savePlaybackState.
     * Auto-play follows the same rules as in onServiceConnected; without a playlist or a service
     * the flags stay set for onServiceConnected to use.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio264815));
        }
        else
        {
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex defaults to 0, so a first visit starts at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchesCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither request pending, the method ends here without touching the flags.
                if (!autoPlayPending)
                    return;

                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchesCurrentPlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from this screen's four resource arrays
     * (track files, titles, descriptions and types) and to save it as Radio264815_playlist.json
     * afterwards. A playlist built by the expander with this screen's path, class-name id, saved
     * shuffle mode and repeat OFF is set as the manager's current playlist before the service
     * starts. The reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * progress shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.action.EXPAND", null,
            Radio264815.this.getApplicationContext(),
            Radio264815_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264815/radio_playlist_1041433_437239_264815";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio264815_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio264815_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264815_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264815_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264815_track_types);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            "Radio264815_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * The SAVE intent names only the file; the playlist itself is passed through the manager's
     * static current playlist, which is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.action.SAVE", null,
            Radio264815.this, Radio264815_PlaylistManager.class);

        String filename = "Radio264815_playlist.json";
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            filename
        );

        Radio264815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS; one day is
     * 86,400,000 ms. The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.action.LOAD", null,
            Radio264815.this, Radio264815_PlaylistManager.class);
        String filename = "Radio264815_playlist.json";
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True when the service is known and holds a playlist that isSamePlaylist matches with this
     * one. It gates the state receiver, syncPlayerState, the pause button and the next and
     * previous buttons.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlink()
    {
        if (progressRunner != null)
            progressRunner.start();
    }

    /**
     * Stopping the blink also forces the time back to visible, since it may have stopped in its
     * hidden phase; nothing happens before the time view has been found.
     */
    private void resetBlink()
    {
        if ((progressRunner != null) && (timeCurrentView != null))
        {
            progressRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The saved PLAYLIST_MODE, else the playlist's or the service's mode, else SEQUENTIAL. Loaded
     * and built playlists start from it, and the shuffle toggle compares against it.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        // getString returns null when the key is absent, so the fallbacks below run; a stored name
        // that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Repeat mode of the current playlist, or OFF when there is no playlist or no mode.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode()
    {
        return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The seek bar is looked up on demand because onStop clears the field.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Collapses the refresh action view and clears the flag that would expand it once the menu
     * exists.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshShown = false;
    }

    /**
     * The time view is looked up on demand; until the layout has it, the text is dropped.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * With the menu item present the progress shows at once and no request is kept; before the
     * menu exists, refreshShown records the request and onCreateOptionsMenu replays it.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItem item = refreshMenuItem;
            MenuItemCompat.expandActionView(item);
            refreshShown = false;
        }
        else
        {
            refreshShown = true;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(Radio264815.this);
        return true;
    }

    /**
     * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) &&
            (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            return false;
        return true;
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this playlist;
     * otherwise the play button shows. For example, a Playing broadcast for this list shows pause,
     * while syncPlayerState on a paused service shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean updateButtons = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            int visibility = updateButtons
                ? View.GONE
                : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            int visibility = updateButtons
                ? View.VISIBLE
                : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores it as
     * PLAYLIST_MODE, the value getPlaylistMode prefers. commit writes synchronously, so the next
     * read sees it. A null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies the mode to the service and the local playlist, stores it as REPEAT_MODE in the
     * shared audio preferences, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        final AudioService audioService = this.audioService;
        if (audioService != null)
            audioService.setRepeatMode(mode);

        final Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && (message.length() > 0))
            showToast(message);
    }

    /**
     * Preferences shared by name for audio settings, separate from getPreferences, which holds
     * this activity's list position and playback snapshot.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound through SetRingtoneService,
     * passing the item, the playlist folder and the RingtoneManager type. A toast explains the
     * refusal when external storage is not mounted, there is no playlist, the index is invalid,
     * the item is a live stream, or a ringtone is requested on a device without a phone.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final Playlist playlist = this.playlist;

                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);

                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Fills the info texts for a track. With stream info, the title gets the current song after
     * two line separators, and the stream block lists status, listeners, peak, maximum and
     * bitrate; without it, the block is empty. Artist, album and year are cleared, and the
     * non-stream callback fills them after this call.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                : item.title;

            // A nonzero status reads as online, zero as offline.
            int statusString = (info.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline;

            shoutcastText = new StringBuilder().
                append(getString(statusString)).
                append(lineSeparator).
                append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).
                append(lineSeparator).
                append(getString(R.string.metadata_peak_listeners, info.peakListeners)).
                append(lineSeparator).
                append(getString(R.string.metadata_max_listeners, info.maxListeners)).
                append(lineSeparator).
                append(getString(R.string.metadata_bitrate, info.bitrate)).
                toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Readable name of a RingtoneManager type for error toasts; other types throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the screen in a fixed order: controls inflated from the stub and wired to this
     * listener, the list set up, saved state restored, auto-play requests read from the intent,
     * the playlist built or requested, and the toolbar themed last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264815_activity_title);

        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of overriding it.
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list must exist in the layout; later code reads recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while the track info dialog is shown or its data is being fetched.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Info dialog state is restored so a fetch or dialog interrupted by recreation can
            // continue, and the last title line is shown again.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Auto-play requests are read only on a fresh start, so recreation does not restart
            // playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play of track 0 is requested on a fresh start that did not come from the
        // notification; an explicit AutoPlayTrack takes priority where the flags are consumed.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is still loading, its broadcast will deliver the playlist. Otherwise
        // expandable sources are loaded from the saved file with a one-day maximum age, or 0 when
        // track info is pending, and fixed ones are built directly from the resource arrays.
        if (!Radio264815_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio264815_track_types,
                    R.array.Radio264815_track_files);
            if (playlistExpandable)
            {
                this.refreshNeeded = true;

                loadPlaylist(this.showingTrackInfo || trackInfoPending
                    ? 0
                    : TimeUnit.DAYS.toMillis(1));
            }
            else
            {
                // The fixed playlist gets this screen's path, the saved shuffle mode, repeat OFF
                // and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264815/radio_playlist_1041433_437239_264815";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Radio264815_track_files, R.array.Radio264815_track_titles,
                    R.array.Radio264815_track_descriptions, R.array.Radio264815_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();

                this.playlist = tracks.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start during a load, the flags are set from the resource arrays; after
            // recreation the restored values stand. An expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this,
                    R.array.Radio264815_track_types,
                    R.array.Radio264815_track_files);

                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }

            if (Radio264815_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        // 0xffffffff makes applyToolbarTheme read the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable playlists, returning from the background refreshes the ad and reacts to the
     * manager's last saved status: EXPANDED expands again, SAVED reloads with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio264815_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
        }
    }

    /**
     * The list position and playback snapshot are saved every time the screen pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when none is fully visible), plus the
     * playlist's player state name and current index, in the activity's own preferences;
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1)
                itemIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds to AudioService unless it is bound or a bind is in flight, registers the three local
     * receivers that are not yet registered, and syncs the controls; onStop undoes each step. The
     * START intent asks for player type 3.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null,
                Radio264815.this, AudioService.class);
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter playbackFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter containerFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            containerFilter.addAction("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            containerFilter.addAction("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            containerFilter.addAction("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            containerFilter.addAction("com.dalroren.radio.al.alam.Radio264815.PlaylistManager.broadcast.ERROR");
            containerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, containerFilter);
        }

        syncPlayerState();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Copies the service state into the controls when it plays this playlist: the title if the
     * title view has not been looked up yet, the time, the one-second updater while playing, and
     * the play or pause button. A service without a track shows 0:00.
     */
    private void syncPlayerState()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is refreshed only when trackTitleView is null, as after playTrack or
                // onStop, which set it to null.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                String timeText = (seekPosition != -1)
                    ? TimeFormatter.format(seekPosition)
                    : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing the runnable before posting keeps a single update chain when
                        // this runs repeatedly.
                        timeCurrentView.removeCallbacks(timeUpdater);
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist to index and asks the service to play it, taking the item from the
     * adapter to confirm the row exists. Without a connected service nothing is sent. If the
     * activity is not bound, the same play intent is used to bind; otherwise the controls are
     * synced right away.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(index);

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Radio264815.this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

            startService(intent);
            // trackTitleView is cleared so the following syncPlayerState, or the one after
            // binding, rereads the now-playing title.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerState();
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, unregisters the receivers, stops the blink and time updates, and drops cached views
     * so they are looked up again on return.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio264815_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // serviceBinding is cleared here together with serviceBound, so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        resetBlink();
        if (seekBar != null)
            seekBar.removeCallbacks(timeUpdater);
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(timeUpdater);

        // seekBar and trackTitleView are found again on demand; timeCurrentView is kept.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Saves the info dialog state, the refresh flags, the expandable flag and the title line; the
     * scroll offset is stored only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshShown);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows track info in an inflated audio_track_info view, kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
     * info loads. OK and cancel on dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait stops the task, forgets the item and removes the
                        // dialog, so a later request builds a fresh one; with no task running the
                        // dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * A background other than 0xffffffff colors the control bar and is kept in toolbarColor; the
     * toolbar theme is then applied with the supplied text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int colorOnPrimary)
    {
        if (backgroundColor != 0xffffffff)
        {
            final int controlsBackground = backgroundColor;
            this.toolbarColor = controlsBackground;

            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsBackground);
            }
        }

        applyToolbarTheme(colorOnPrimary);
    }

    /**
     * Cancels a running info task, then drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; the next onPause clears
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the info fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // The views are filled only while showingTrackInfo is set. It is set before
                // showDialog(2) is called.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    {
                        TextView view = (TextView)trackInfoView.findViewById(
                            R.id.title_text);
                        if (view != null)
                        {
                            String title = trackInfoTitle;
                            if ((title == null) || title.isEmpty())
                                title = getString(R.string.track_has_no_title);
                            view.setText(title);
                        }
                    }
                    {
                        // Artist, album, year, stream and description each hide their heading,
                        // divider and text when empty, so the dialog shows only the fields that
                        // have values.
                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView view = (TextView)trackInfoView.findViewById(
                            R.id.artist_text);
                        if ((trackInfoArtist != null) && !trackInfoArtist.isEmpty())
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                    {
                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView view = (TextView)trackInfoView.findViewById(
                            R.id.album_text);
                        if ((trackInfoAlbum != null) && !trackInfoAlbum.isEmpty())
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                    {
                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView view = (TextView)trackInfoView.findViewById(
                            R.id.year_text);
                        if ((trackInfoYear != null) && !trackInfoYear.isEmpty())
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                    {
                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView view = (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && !trackInfoShoutcast.isEmpty())
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                    {
                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView view = (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                        if ((trackInfoDescription != null) && !trackInfoDescription.isEmpty())
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (view != null)
                            {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its content.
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
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                final AudioItem item = pendingTrackItem;
                // Without an item, the progress dialog is removed through the handler after
                // prepare returns, not during it.
                if (item == null)
                {
                    if (handler != null)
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
                else if (item.type.isLiveStream())
                {
                    // Live streams fetch stream info unless isNewHtml rejects the URI, being null
                    // or the last one that failed, in which case the dialog opens without stream
                    // details.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Recording the failed uri stops isNewHtml from retrying the same
                                // stream straight away. The empty info follows in onStreamInfo.
                                lastHtml = item.uri;
                            }
                        };

                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // handler can stop it.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // The callback clears the task and item at once. Then, on the main thread, it
                    // closes the progress dialog, fills the base texts with setTrackInfo and
                    // overlays artist, album and year from the result (empty when the result is
                    // null) before opening dialog 2.
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo result)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        setTrackInfo(item, StreamInfo.empty());
                                        trackInfoArtist = (result != null) ? result.artist : "";
                                        trackInfoAlbum = (result != null) ? result.album : "";
                                        trackInfoYear = (result != null) ? result.year : "";
                                        trackInfoScrollY = 0;
                                        Radio264815.this.showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor; other items are
                    // fetched by URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder when it has one:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A playlist still
                            // loading (null) counts as no folder.
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + uri
                                : uri;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows the dialog with the item's own title and description.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the running task and the parked item, then on the main thread replaces the progress
     * dialog with dialog 2, filled from item and info and scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    Radio264815.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, forces share into the toolbar with its icon or removes it, and
     * keeps the refresh item only when refreshNeeded is set, replaying a refresh-progress request
     * made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without refreshNeeded, the refresh item is removed and refreshMenuItem cleared, so
        // showRefreshItem and hideRefreshItem then only update the flag.
        if (this.refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShown)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true when this screen handled the item. Shuffle items apply the mode but leave
     * handled false, so the superclass also sees them; repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The go-to-current-track item shows the no-current-track toast and does nothing else.
            case R.id.goto_current_track:
            {
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved before expansion, so refreshAdapter can scroll back
                // to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264815");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Radio264815.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String listeningText = "";
                // Share text prefers the service's now-playing title, skipping the no_track text,
                // plus the URI of a remote current item. Without a service track it describes the
                // playlist's current item, and if that yields nothing it names the station.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) &&
                        !itemTitle.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (listeningText.length() > 0)
                                listeningText = listeningText + " ";
                            listeningText = listeningText + audioItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningText = describeItem(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
        {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
