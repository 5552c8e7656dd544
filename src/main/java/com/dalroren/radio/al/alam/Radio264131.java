/*
 * Runs a radio playlist screen: a RecyclerView of tracks sits above play, pause and stop controls,
 * and a bound AudioService does the playback, driven through start-service intents that carry
 * action strings and extras. The playlist is built directly from resource arrays in onCreate. When
 * Playlist.isExpandable reports that those arrays can expand, the Radio264131_PlaylistManager
 * service loads or expands the list instead and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so broadcast-driven UI updates arrive only between
 * those two calls. The playlist field, the audioService reference and the lazily looked-up view
 * fields are shared by the receivers, the service connection callbacks and the click handlers.
 * Most UI updates first check isServicePlayingPlaylist, so a service holding some other list does
 * not drive this screen.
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for AudioListAdapter; refreshPlaylistView passes this instance to the
 * adapter for all three roles.
 */
@SuppressWarnings({"unused", "ConstantConditions", "SimplifiableIfStatement"})
public class Radio264131
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    // One static checker is shared by every instance of this screen; isParentReachable asks it
    // about the "material" parent.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Its onReceive only evaluates isCacheSupported, a fixed flag of this player's configuration
    // that returns false, so a broadcast here changes no field or view.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            isCacheSupported();
        }
    }

    // Receives messages from AudioService about state changes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The action string picks one of the branches below; unknown actions fall through
            // every test and do nothing.
            final String action = intent.getAction();

            // Any broadcast is ignored while the service is unbound or holds a different list.
            // This keeps status from another screen's list off this screen's title, buttons and
            // seek bar, and it also blocks the now-playing and error branches.
            if (!isServicePlayingPlaylist())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                // A missing STATE extra gives null, and Enum.valueOf then throws
                // NullPointerException; a name outside the enum throws IllegalArgumentException.
                // The PLAYER_TYPE extra on the next line is read and discarded.
                final String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, blinking stops with the time left visible, and the seek bar
                    // and time restart at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows the pause button only because the early return above
                        // already proved that the service holds this list; updatePlayPauseButtons
                        // repeats that check itself.
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // isCacheTracking and hasTimeDisplay are fixed flags whose results are
                    // dropped. updatePlaybackUi then writes the current position and schedules
                    // progressUpdater to tick once a second.
                    case Playing:
                        isCacheTracking();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the blink timer toggles the time view's visibility on each
                    // tick; Preparing, Playing and Stopped each stop it and force the view visible
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here. If the
                        // layout has no seek bar, only the time text is reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it is not already the no_track text, so a
                        // "no track" message set by the now-playing branch stays on screen after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the whole list is redrawn so each row can show the new
                // state. recyclerView is assigned in onCreate and is not null-checked here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position goes straight to the bar and, through TimeFormatter, to the
                // time label. Without a seek bar, only the label changes.
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    hasTimeDisplay();
                    final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // hasNowPlayingDisplay is a fixed flag whose result is dropped. Empty text becomes
                // the no_track string. Example: the service is stopped, the title shows "Song A",
                // and the extra is "Song A"; the title becomes empty rather than stale.
                hasNowPlayingDisplay();
                String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch, because TRACK_CHANGED fails the first test; it
                // needs no separate handling. A broadcast without a message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Cancelled and cleared in onStop, so a sync never outlives the visible screen.
    private CacheSyncTask cacheSyncTask;

    // Receives messages from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives playlist messages from PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Each PlaylistManager action below either installs the list the manager now holds,
            // falls back to expanding, or reacts to an error status; PLAYLIST_SAVED matches no
            // branch and changes nothing.
            final String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares against the old
                // list. It is true when the service has no list or already holds this one. It is
                // false whenever audioService is null, which is why the setPlaylist call below
                // needs no null check.
                final boolean newPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes are read before the swap. The loaded list therefore
                // takes the old list's repeat mode (or OFF) and the shuffle mode saved in
                // preferences (or the old list's).
                final Playlist.RepeatMode newRepeatMode = getPlaylistRepeatMode();
                final Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                // The manager hands the result over through a static field rather than the intent.
                // Null means nothing is ready, and the whole branch is skipped.
                final Playlist loadedPlaylist = Radio264131_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Copies the service's current track position and player state onto the loaded
                    // list before the list is shown, so the row being played stays marked.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the list back through the manager's SAVE action at once, with the new
                    // repeat and shuffle modes applied.
                    savePlaylistToFile();

                    if (newPlaylist)
                    {
                        // Associate the new list with the audio service
                        audioService.setPlaylist(playlist);
                        // Marks the service with the player type this screen uses in every play
                        // intent it sends.
                        audioService.playerType = 3;
                    }
                    isCacheTracking();
                    hasTimeDisplay();
                    // Display "playing/paused" icon if the list is being played from this activity
                    updatePlaybackUi();
                    // onStop stops blinking, so a list loaded while the service is paused on it
                    // has to start the blink again.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                    isCacheSupported();
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list to load, the manager is asked to build the list from the
                // resource arrays instead, and the refresh progress view is started.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here: the
                // expand request already carries SAVE_AFTER_EXPANDING.
                final boolean newPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode newRepeatMode = getPlaylistRepeatMode();
                final Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio264131_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (newPlaylist)
                    {
                        // Associate the new list with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }
                // Runs even when no list was returned, so the refresh progress view always stops
                // after an expansion finishes.
                hideRefreshMenuItem();
            }
            else if (!"com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name goes through PlaylistStatus.valueOf, which throws on a name
                // outside the enum. Only ERROR_EXPANDING changes the UI, by stopping the refresh
                // progress; saving and loading errors leave it as it is.
                final String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    // Background pass that reconciles the cache service's per-track records with files on storage
    // and with the audio service's play state. The activity field must be set before execute,
    // because doInBackground dereferences it first. The Boolean result tells onPostExecute whether
    // to redraw the list.
    final class CacheSyncTask extends AsyncTask
    {
        Radio264131 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Without a playlist or a bound cache service there is nothing to reconcile, so false
            // is returned and the list is not redrawn.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return new Boolean(false);
            }

            boolean changed = false;

            // Both network checks are read once per run, so a change of network during the loop
            // does not affect this pass.
            boolean wifi = NetworkState.isWifi();
            boolean online = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
                // When the service holds another list, currentItem becomes AudioItem.empty(), so
                // no row of this list counts as playing.
                final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                final AudioItem currentItem = !samePlaylist ? AudioItem.empty() : activity.audioService.getCurrentItem();
                final int count = activity.playlist.size();

                // The cancellation check on each pass lets onStop end a long loop early; the
                // partial result is then discarded in onPostExecute.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    final String uri = item.uri;
                    final boolean playing = item.isSameAs(currentItem);

                    // Only URIs the cache service knows about are reconciled; other rows are
                    // skipped except for the play-state step further down.
                    if (activity.audioCacheService.isAvailable(uri))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached)
                        {
                            // The file is checked only on wifi. When not on wifi, wifiChanged
                            // stays false and a cached record is marked not cached. Example: wifi
                            // false and cached true lead to markCached(uri, false) and changed =
                            // true.
                            boolean wifiChanged = false;
                            if (wifi && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0)
                            {
                                final File file = new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName));
                                wifiChanged = file.exists();
                            }

                            // If the cached item doesn't exist on storage, set it to not cached.
                            if (!wifiChanged)
                            {
                                activity.audioCacheService.markCached(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A finished download becomes cached if its file exists (checked only
                            // on wifi) and otherwise goes back to NONE. Either way the record
                            // changed, so changed is set.
                            boolean wifiChanged = false;
                            if (wifi && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0)
                            {
                                final File file = new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName));
                                wifiChanged = file.exists();
                            }

                            // If the downloaded item doesn't exist on storage, set it "not cached"
                            if (wifiChanged)
                            {
                                activity.audioCacheService.markCached(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        // The state is read from the record fetched at the top of this pass,
                        // before the markCached or setItemStatus calls above.
                        final CacheItem.CacheState cacheItemState = cacheItem.state;

                        // Queued items are re-queued only while downloads are allowed, and never
                        // for live streams or items that are not downloadable. A re-queue does not
                        // set changed.
                        if (online && cacheItemState == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        }
                        else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                cacheItemState == CacheItem.CacheState.STREAMING)
                        {
                            // A record still showing PLAYING or STREAMING for a row the service is
                            // not on is reset to STOPPED, so only one row shows a live play state.
                            if (!samePlaylist || !playing)
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The row the service is on takes its state from the service: STREAMING or
                    // PLAYING while playing, PAUSED while paused. In any other service state the
                    // record is left alone.
                    if (samePlaylist && playing)
                    {
                        final CacheItem.CacheState newCacheState;

                        if (activity.audioService.isPlaying())
                        {
                            newCacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            newCacheState = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                            continue;
                        }
                        activity.audioCacheService.setItemStatus(uri, newCacheState);
                        changed = true;
                    }
                }
            }
            else
            {
                // Without an audio service only the file checks run; no play states are written.
                final int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    final String uri = item.uri;

                    // For each cached item, ensure that it still exists.
                    if (activity.audioCacheService.isAvailable(uri))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached)
                        {
                            boolean wifiChanged = false;
                            if (wifi && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0)
                            {
                                final File file = new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName));
                                wifiChanged = file.exists();
                            }

                            // If the cached item doesn't exist on storage, set it to not cached.
                            if (!wifiChanged)
                            {
                                activity.audioCacheService.markCached(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean wifiChanged = false;

                            if (wifi && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0)
                            {
                                final File file = new File(
                                        activity.audioCacheService.getFilePath(cacheItem.fileName));
                                wifiChanged = file.exists();
                            }

                            // If the downloaded item doesn't exist on storage, set it "not cached"
                            if (wifiChanged)
                            {
                                activity.audioCacheService.markCached(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object object)
        {
            Boolean result = (Boolean) object;

            // A cancelled task's result is dropped, so a list torn down by onStop is not redrawn.
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Set in onCreate and used by onStart and onStop; all three receivers go through this
    // in-process broadcast manager.
    private LocalBroadcastManager broadcastManager;
    // Passed unchanged to StationNames.getName when a share has no track label.
    int themeColor = -1;

    // Connection for AudioCacheService. On connect it keeps the service reference, selects the
    // "audio_cache.dat" file, asks for this screen's own cache file to be loaded, and then
    // evaluates the fixed cache flag.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264131_cache.dat");
            isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            cacheBound = false;
            // Losing the cache service drops the session along with the bound flag.
            cacheSession = null;
            isCacheSupported();
        }
    };

    // If this variable is not null, it means the user selected an audio track to get
    // its metadata and we're waiting to receive it.
    AudioItem pendingItem;
    // The metadata task currently running for the progress dialog; cancelled when that dialog is
    // cancelled and in onDestroy.
    TrackInfoTask trackInfoTask;
    // URI of the last stream whose metadata request failed. It is kept in saved state under
    // "LastBad7Html", and isHtmlChanged compares against it so that stream is not queried again.
    volatile String lastBadHtml;

    // Whether the playlist can be expanded and is handled by the playlist manager.
    private boolean playlistExpandable;

    // If set to true, playlist should auto-play when it is loaded/expanded.
    private boolean autoPlayPending;

    // Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Mirrors the text last passed to setTrackTitle, even when no title view exists. It is saved
    // as "StatusText" and compared against no_track by the receiver.
    private String statusText;
    // Found only in onCreateOptionsMenu when needRefreshAction is set; null means the progress
    // view cannot be shown yet, and updateRefreshMenuItem then defers through progressWhenReady.
    private MenuItem refreshMenuItem;

    // Progress animation should start when the refresh menu item is added
    private boolean progressWhenReady;

    // Whether the refresh menu item should be visible
    private boolean needRefreshAction;

    // Currently displaying a dialog showing detailed track info.
    boolean showingTrackInfo;

    // Detailed track info line.
    String trackInfoTitle, trackInfoAlbum, trackInfoYear, trackInfoArtist, trackInfoShoutcast,
            trackInfoDescription;

    // Saves scroll position of view containing track description field, if there is one.
    int trackInfoScrollY;

    // Used when showing the detailed track info dialog.
    private View trackInfoView;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // A sound request waiting for a permission: pendingRequestType is the context-menu group (1
    // ringtone, 2 notification, 3 alarm) and pendingRequestCode is the track index. -1 in either
    // means nothing is pending.
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

    // Read from PodcastPreferences on every onStart.
    private PlayerType playerMode = PlayerType.STREAM;

    // One Toast is reused by showToast, so quick mode changes replace the message instead of
    // queueing several toasts.
    private Toast toast = null;

    // toolbarColor comes from onToolbarSwatchReady. The primary and accent colors are rewritten by
    // applyToolbarColor, which tints the player controls with the primary one.
    private int toolbarColor;
    private int toolbarColorPrimary = -536870913;
    private int toolbarColorAccent = -536870913;

    private boolean shareMenuEnabled = true;   // show the share item in the options menu

    private boolean shareAllowed = true;    // whether a track can be shared from the context menu
    private boolean ringtoneAllowed = false;    // whether a track can be set as ringtone
    private boolean notificationAllowed = false;    // whether a track can be set as notification sound
    private boolean alarmAllowed = false;   // whether a track can be set as alarm sound

    // serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
    // request in flight. onStart binds only when both are false. onStop clears serviceBinding only
    // when the service was bound, so a bind that never connects keeps onStart from binding again.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    // Flipped on every blink tick to alternate the time view between shown and hidden.
    private boolean blinkVisible = false;

    // Created with the activity, so posted runnables run on the thread that created it; it is used
    // to defer dialog changes out of the current call.
    private final Handler handler = new Handler();

    // Read once in onCreate from the default display.
    private int displayRotation = -1;
    // Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
    // -1 means none. It is consumed by whichever of onServiceConnected and refreshPlaylistView
    // runs first with both a playlist and a service.
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Only here does serviceBound become true. The UI is then refreshed, and blinking
            // restarts if the service is paused on this list.
            serviceBound = true;
            hasTimeDisplay();

            // Display "playing/paused" icon if the list is being played from this activity
            updatePlaybackUi();
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // If the service doesn't have a playlist, associate our own.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this screen's list.
                // setAutoPlay receives the fixed cache flag, which is false.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSupported());
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSupported());
                    isCacheSupported();
                    final AudioListAdapter recyclerViewAdapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheSupported();

                // Play the given track number if requested
                if (autoPlayTrack >= 0)
                {
                    // An explicit track wins over autoPlayPending and ends the method. Playback
                    // starts only when the service is stopped, or paused on another list. Example:
                    // the service is paused on this same list, so nothing starts and the user's
                    // pause is kept.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // A plain fresh launch starts from the first track under the same
                // stopped-or-paused-elsewhere rule. The flag is cleared either way, so it fires at
                // most once.
                if (autoPlayPending)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view. blinkVisible starts false, so the first tick hides
            // the time, the next shows it, and so on. Without a time view, nothing changes.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Keeps the seek bar and time label moving once a second. It re-posts itself only while the
    // service reports playing, so the chain ends on its own after a pause or stop.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service has no position. The bar still receives -1 and the label
                // shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000L);
                }
            }
            else
            {
                // hasTimeDisplay's result is dropped. Without a seek bar the chain runs on the
                // time view instead; onStop removes the runnable from both views for that reason.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    // Fixed flags of this player's configuration.
    private static boolean isCacheTracking()
    {
        // These fixed flags configure the player: no cache tracking, no cache support, a time
        // display and a now-playing display. Their return values are ignored at most call sites.
        return false;
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    private static boolean hasNowPlayingDisplay()
    {
        return true;
    }

    private static boolean isCacheSupported()
    {
        return false;
    }

    private Playlist.RepeatMode getPlaylistRepeatMode()
    {
        // Falls back to OFF when there is no playlist or its repeat mode is null, so the
        // repeat-button switch in onClick always gets a value.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    //region Event Handlers
    @Override
    public final void onItemClick(final int track)
    {
        // A negative index, which does not name a row, is ignored.
        if (track < 0)
        {
            return;
        }

        playTrackAt(track);

        // Send event to analytics.
        getEventName();
        // The event-name and title lookups return values that are dropped; the logged event uses
        // fixed strings.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264131");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int track)
    {
        // Each added item encodes its action in the group id and the track index in the item id;
        // onContextItemSelected decodes both. Group 6 (track info) is added only when the row's
        // item exists, and the ringtone entry also requires a phone radio.
        if (playlist != null && playlist.isValidIndex(track))
        {
            final AudioItem item = playlist.getItem(track);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Parent Checker Overrides
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    //endregion

    //region Activity Overrides
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // When the permission now holds, the sound request is retried, and it still has to pass
        // the storage permission check. Otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestCode != -1)
                {
                    setSoundWithPermission(pendingRequestType, pendingRequestCode);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            // Play hands this screen's list to the service every time, then starts it at the
            // list's current index (0 without a list). With the service not yet bound, the click
            // does nothing.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Send event to analytics.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264131");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go to the service as intents. The service itself decides what
                    // they do to whichever list it holds, which need not be this one.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this list, the service moves to the previous track.
                // Otherwise only the local selection moves and the rows are redrawn; nothing
                // starts playing.
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors previous: the service advances when it holds this list, otherwise
                // the list advances locally with the MANUAL reason and is redrawn.
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();

                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu. -1 means the item carries no
        // index, and super handles it.
        final int index = item.getItemId();

        // Group 6 is track info, handled in the else branch below; every other group goes through
        // the labeled switch.
        if (index != -1)
        {
            final int groupId = item.getGroupId();

            if (groupId != 6)
            {
                Intent intent = null;

                // Inside the nested switch, "break menuGroups" leaves this whole switch and
                // returns true without analytics. A plain break leaves only the inner switch,
                // which reaches the Play analytics event. That happens for download-and-play and
                // for groups 14 and 15.
                menuGroups:
                switch (groupId)
                {
                    // The three sound groups check the system write-settings permission first;
                    // setSoundWithPermission then checks storage. When the matching allowed flag
                    // is false, the choice is still consumed and true is returned.
                    case 1:
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(1, index);
                                return true;
                            }
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(2, index);
                                return true;
                            }
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(3, index);
                                return true;
                            }
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareAllowed)
                        {
                            // Shares the row's label as plain text through an ACTION_SEND intent.
                            // A missing row or missing list only shows a toast.
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    String label = buildTrackLabel(audioItem);
                                    // buildTrackLabel wraps even an empty label in the
                                    // listening_to string, so this fallback to the station name
                                    // applies only when that formatted text is itself empty.
                                    if (label.length() == 0)
                                    {
                                        label = getString(R.string.listening_to,
                                                StationNames.getName(this, themeColor));
                                    }
                                    intent = new Intent("android.intent.action.SEND");

                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", label);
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

                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId)
                        {
                            // Download the row and play it when done. Only downloadable items that
                            // are not live streams qualify; others leave through "break
                            // menuGroups".
                            case 11:
                                // Download the track and play it when done.
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);

                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Each PendingIntent takes its own code from
                                        // RequestCodes.next, and PendingIntents are matched by
                                        // request code together with intent equality. The play
                                        // intent and the reload intent therefore stay separate
                                        // entries.
                                        int requestCode = RequestCodes.next();
                                        // This local copy shadows the field for the rest of the
                                        // case.
                                        final Playlist playlist = this.playlist;
                                        String title = audioItem.title;

                                        Intent intentPlay = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        intentPlay.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                                        intentPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                                        if (playlist != null)
                                        {
                                            intentPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }

                                        intentPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio264131_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty())
                                        {
                                            intentPlay.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                                        }

                                        // Allow the AudioService to request a reload of our playlist
                                        Intent reloadIntent =
                                                Radio264131_PlaylistManager.loadIntent(this,
                                                        "Radio264131_playlist.json");
                                        // The service receives a PendingIntent that reloads this
                                        // screen's saved JSON playlist through the manager, so it
                                        // can get the list back without this activity.
                                        intentPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                                intentPlay, 0);

                                        if (autoPlayIntent != null)
                                        {
                                            // A bound cache service takes the download directly.
                                            // Otherwise AudioCacheService is started with the
                                            // DOWNLOAD action, the source URI and the autoplay
                                            // intent to fire when the download finishes.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent intentDownload = new Intent(
                                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intentDownload.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                    audioItem.uri);
                                            intentDownload.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                            intentDownload.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                            startService(intentDownload);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Queue a download without playback, through the bound cache service
                            // or a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                // Download the track.
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);

                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            case 13:
                                // Cancel the download.
                                if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null)
                                    {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Groups 14 and 15 both start the row, the same as a plain row tap.
                            case 14:
                            case 15:
                                playTrackAt(index);
                                break;

                            case 16:
                                // Pause applies only when the service holds this list and this row
                                // is its current track. For any other row it is consumed silently.
                                // Auto-play is turned off so the service does not resume on its
                                // own.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroups;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroups;

                            case 18:
                                // Stopping the current row also resets its stored progress to 0.
                                // For any other row only the progress is reset, and only when a
                                // cache service is bound. The list is redrawn only if something
                                // changed.
                                if (audioService != null && playlist != null)
                                {
                                    boolean changedTrack = false;

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                                    {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();

                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                                        }
                                        changedTrack = true;
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                                        changedTrack = true;
                                    }

                                    if (changedTrack)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            case 19:
                                // Delete the cached file.
                                if (playlist != null)
                                {
                                    // Deletes the cached file directly through the bound cache
                                    // service, or through a DELETE intent when it is not bound.
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                // Groups this screen does not know are left to the base class.
                                return super.onContextItemSelected(item);
                        }
                        // Send event to analytics.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264131");
                        return true;
                }
            }
            else if (playlist != null)
            {
                // Track info: the item is remembered in pendingItem and the progress dialog is
                // shown. onPrepareDialog for dialog 3 then starts the metadata fetch. The
                // isLiveStream result on the next line is dropped.
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // An item without a track index is left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264131_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            // The stub is replaced by the radio_controls layout before the button lookups below,
            // which search the whole window for R.id.play, pause and stop.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls again, and it finds a view only if
            // radio_controls carries that id.
            musicControls.setInflatedId(View.NO_ID);
            final View playerView = musicControls.inflate();

            if (playerView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: the next line dereferences the view without a
        // null check, and most list updates in this class assume it exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state, if there is one.
        boolean gettingTrackInfo = false;

        // A recreated activity takes back the track-info dialog state, the last failed stream and
        // the title. gettingTrackInfo becomes true when either the dialog was up or a metadata
        // fetch was pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key must match onSaveInstanceState exactly, "LastBad7Html" included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on a fresh start that wasn't triggered by a notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is still busy, possibly for an earlier instance, no second request is
        // sent. The refresh flags are derived anew only on a fresh start; otherwise they come from
        // the saved state.
        if (Radio264131_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // We'll need a refresh action if the playlist can expand
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264131_track_types,
                        R.array.Radio264131_track_files);
            }

            // An expansion already running resumes the refresh progress. If the menu does not
            // exist yet, it is only marked for onCreateOptionsMenu.
            if (Radio264131_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            // isExpandable reports whether the list can be expanded. Only an expandable list
            // goes through the manager and its saved file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264131_track_types,
                    R.array.Radio264131_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accept a day-old saved playlist unless a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that cannot expand is built at once from four resource arrays, so no
                // manager round trip or broadcast is needed. Its id is the class name, the same id
                // expandPlaylist gives its lists.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Radio264131/radio_playlist_1041433_437239_264131";

                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this, R.array.Radio264131_track_files,
                                R.array.Radio264131_track_titles,
                                R.array.Radio264131_track_descriptions,
                                R.array.Radio264131_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                // A list built here always starts with repeat OFF; only the shuffle mode comes
                // from preferences.
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyToolbarColor take the title color from the toolbar theme, when one is set.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
                // The detailed track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Dialog 2 shows detailed track info. Its inflated view is kept in trackInfoView,
                // because onPrepareDialog fills it and onSaveInstanceState reads its scroll
                // position. OK and cancel both clear showingTrackInfo, so a closed dialog is not
                // restored after recreation.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialogInterface,
                                            final int i)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                // Display the indeterminate progress dialog
                final ProgressDialog trackInfoProgress = new ProgressDialog(this);

                // Dialog 3 is an indeterminate wait while metadata loads; onPrepareDialog starts
                // the actual fetch.
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds a fresh one. Without a running task, the
                        // cancel changes nothing here.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoProgress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the list can expand. If a progress start was requested
        // before the menu existed, it runs now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch and clearing audioService here is the last cleanup; unbinding
        // already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean processed;

        final int itemId = item.getItemId();
        switch (itemId)
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistView can
                // scroll back once the new list arrives.
                savePlaybackPosition();
                expandPlaylist();

                // Send event to analytics.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264131");
                processed = true;
                break;

            // The three repeat items need a playlist. Without one, processed stays false and the
            // base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.share:
                String title = "";

                // With a track in the service, the text is listening_to plus the now-playing text,
                // and a remote item adds its URI after a space. Example: now playing "Song A" and
                // remote URI U give the formatted "Song A" text, then " U".
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentAudioItem = audioService.getCurrentItem();

                    if (currentAudioItem != null && currentAudioItem.isRemote())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += currentAudioItem.uri;
                    }
                }
                // Playback has not started, but a track has been selected
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                processed = true;
                break;

            // The shuffle items report processed = false, so after the mode change the base class
            // also receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        // Items not handled here go to the base class, and its answer becomes the result.
        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Save how far down the list the user has scrolled.
        super.onPause();
        savePlaybackPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only during
        // a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Fields are filled only while the dialog is meant to be up and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (titleText != null)
                {
                    String title = getString(R.string.track_has_no_title);

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                // Each detail section follows the same rule: heading, divider and text are shown
                // when the value is non-empty and hidden with GONE otherwise, so no empty heading
                // is left behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the old scroll position of the description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to run after the new text has been laid out;
                        // scrolling immediately could be clamped to the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3:
            {
                final AudioItem item = this.pendingItem;

                // Dialog 3 without a pending item, as after a restore without one, is removed. The
                // removal is posted so it runs after the dialog finishes showing.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // If the user selected a stream, get its metadata unless it failed for this stream before.
                if (item.type.isLiveStream())
                {
                    // A live stream is queried only if its URI is non-null and is not the one that
                    // failed last time. Otherwise the dialog opens directly with empty stream
                    // info.
                    if (isHtmlChanged(item.uri))
                    {
                        this.pendingItem = item;
                        final StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener()
                        {
                            @Override
                            public void onStreamInfo(final StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(final String url, final int code)
                            {
                                // The failed URI is remembered, and it is kept across recreation
                                // in saved state. onStreamInfo follows with the empty info.
                                lastBadHtml = item.uri;
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        break;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    break;
                }

                this.pendingItem = item;
                // Handles file and remote metadata. Null info counts as a failure and only closes
                // the progress dialog. A result fills the detail fields, keeping the item's own
                // title when the metadata title is empty, and opens dialog 2 at the top of its
                // scroll.
                final TrackInfoListener trackListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        if (info == null)
                        {
                            onTrackInfoFailed();
                            return;
                        }
                        final String title = info.title, album = info.album, artist = info.artist,
                                year = info.year;
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    public void onTrackInfoFailed()
                    {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                };

                // Display local file info
                if (item.isAsset())
                {
                    // Bundled assets are read from the playlist's folder when one is set: folder
                    // "f" and URI "a.mp3" open "f/a.mp3". Without a folder, the URI is the asset
                    // path.
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (final IOException e)
                    {
                        // A file that cannot be opened clears the fetch state, and the progress
                        // dialog is removed through a post, the same way as the empty-item case.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other non-stream item has its metadata fetched from its URI by
                // RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        // The request code is the sound type that setSoundWithPermission passed in, and 3 maps to
        // sound type 4 as it does there. Example: alarm on track 5 gives code 3, then
        // setItemAsSound(5, 4).
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestCode, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestCode, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingRequestCode, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a managed list is refreshed on return. If the manager finished an expansion, the
        // list is expanded again; if it holds a saved list, that list is reloaded with a one-day
        // age limit.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistManagerStatus = Radio264131_PlaylistManager.getStatus(this);

            if (playlistManagerStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistManagerStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle currentState)
    {
        super.onSaveInstanceState(currentState);

        // Save the AudioItem we might be getting metadata for
        if (pendingItem != null)
        {
            // The item is stored only while a fetch is pending; onCreate treats its presence as
            // "still getting track info".
            currentState.putParcelable("GettingTrackInfo", pendingItem);
        }
        currentState.putString("LastBad7Html", lastBadHtml);

        // Save state of track info dialog
        currentState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken only while the dialog is showing. Otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                currentState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys mirror the reads in onCreate, which must use the same strings.
        currentState.putString("TrackInfoTitle", trackInfoTitle);
        currentState.putString("TrackInfoAlbum", trackInfoAlbum);
        currentState.putString("TrackInfoArtist", trackInfoArtist);
        currentState.putString("TrackInfoYear", trackInfoYear);
        currentState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        currentState.putString("TrackInfoDescription", trackInfoDescription);

        currentState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        currentState.putBoolean("NeedRefreshAction", needRefreshAction);
        currentState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        currentState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get current player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceBinding)
        {
            // BIND_AUTO_CREATE creates the service if it is not running. The intent carries this
            // screen's START action and player type.
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for messages from AudioService.
        if (audioServiceReceiver == null)
        {
            // These five actions are the ones the AudioServiceReceiver branches on.
            // CATEGORY_DEFAULT is added because a filter matches only when every category of the
            // intent is also in the filter.
            IntentFilter audioServiceFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Listen for messages from the SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            // The ringtone receiver gets the RINGTONE_SET and ERROR results of setItemAsSound.
            IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listen for messages from PlaylistManager
        if (playlistReceiver == null)
        {
            // All five manager actions are registered, including PLAYLIST_SAVED, which the
            // receiver does not act on.
            IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a first start the bind is still pending, audioService is null and this does nothing;
        // onServiceConnected redraws later. On later starts audioService still holds the previous
        // reference, because only onDestroy clears it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Don't update the playlist file for a playlist that is already being saved or expanded.
        if (playlistExpandable && !Radio264131_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so this write does not compete
            // with one already in progress.
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is neither unbound nor reset here.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkController.stop();

        // Both views may carry the progress chain, so it is removed from each; a chain left posted
        // would keep polling the service after the screen stops.
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Nulling the title view makes updatePlaybackUi set the title again on the next start.
        // Nulling seekBar makes the receiver look it up afresh.
        trackTitleView = null;

        seekBar = null;
        // Stops the refresh progress and drops any progress start that was still waiting for the
        // menu.
        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int title)
    {
        // -1 means no background color from the swatch; the controls then keep their current
        // background.
        if (background != -1)
        {
            toolbarColor = background;

            final LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

            if (playerControls != null)
            {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout, which holds the recycler, the music_controls stub and
        // the content ad area.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Helper Methods

    private void applyToolbarColor(int titleColor)
    {
        // -1 asks for the primary color of the toolbar theme. If that theme attribute is 0,
        // toolbarColorPrimary keeps its previous value. Any other value is used as the title color
        // directly.
        if (titleColor == -1)
        {
            int customToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (customToolbarTheme != 0)
            {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, customToolbarTheme));
                toolbarColorPrimary = titleColor;
            }
        }
        else
        {
            toolbarColorPrimary = titleColor;
        }
        // The accent starts equal to the primary color and is replaced only when a toolbar theme
        // exists.
        toolbarColorAccent = toolbarColorPrimary;

        int customAppTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (customAppTheme != 0)
        {
            toolbarColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, customAppTheme),
                    toolbarColorPrimary);
        }
        // Refresh the player control colors.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        // SRC_IN keeps each icon's shape and replaces its pixels with the primary color, and the
        // same color goes to the title and time texts.
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(toolbarColorPrimary);
        }
        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(toolbarColorPrimary);
        }
        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setSoundWithPermission(final int soundType, final int index)
    {
        // The track index and sound type are stored first, because the permission dialog and the
        // permission result both resume the request from these fields.
        pendingRequestType = soundType;
        pendingRequestCode = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the message is shown first. OK requests the permission with
            // the sound type as request code; cancel, dismiss or any other button drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain the request before asking for the permission
                String permissionRequestMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onCloseAction = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264131.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelAction = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                };
                showPermissionDialog(permissionRequestMessage, onCloseAction, onCancelAction);
                return;
            }
            // Otherwise, directly request permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }

        // Context-menu group 3 becomes sound type 4 for setItemAsSound; groups 1 and 2 keep their
        // values.
        switch (soundType)
        {
            case 1:
                setItemAsSound(index, 1);
                break;

            case 2:
                setItemAsSound(index, 2);
                break;

            case 3:
                setItemAsSound(index, 4);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    private void loadPlaylist(final long maxAge)
    {
        // Asks the manager for this screen's saved JSON playlist, accepting it only if it is no
        // older than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.LOAD", null, this,
                Radio264131_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264131_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean isHtmlChanged(final String html)
    {
        // True only for a non-null URI other than the last failed one. Example: the last failure
        // was U, so U gives false and its metadata is not fetched again.
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int soundType, final int index)
    {
        // Unlike setSoundWithPermission, OK here opens the system write-settings page for this
        // package with request code 50; onActivityResult resumes the stored request from there.
        pendingRequestType = soundType;
        pendingRequestCode = index;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onCloseAction = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelAction = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        };
        showPermissionDialog(permissionRequestMessage, onCloseAction, onCancelAction);
    }

    private void showToast(final String message)
    {
        // Null or empty messages are ignored. The single Toast is created once with empty text and
        // then only re-texted.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Builds "title (album, artist, year)" with only the non-empty parts, then appends the URI for
    // remote items. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". Without a
    // title, the URI alone is used. The result is always wrapped in listening_to, with an empty
    // label for a null item.
    private String buildTrackLabel(final AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = false, hasArtist = false, hasYear = false;

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                label = item.title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    label += " (";

                    if (hasAlbum)
                    {
                        label += album;

                        if (hasArtist)
                        {
                            label += ", ";
                            label += artist;
                        }

                        if (hasYear)
                        {
                            label += ", ";
                            label += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        label += artist;

                        if (hasYear)
                        {
                            label += ", ";
                            label += year;
                        }
                    }
                    else if (hasYear)
                    {
                        label += year;
                    }
                    label += ")";
                }

                if (item.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private void setItemAsSound(final int index, final int type)
    {
        // Needs mounted external storage before anything else; the toast names the sound type
        // through getSoundTypeName.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if (item != null)
            {
                // Live streams cannot become sounds. A ringtone also needs a phone radio;
                // notification and alarm sounds do not.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the type are handed to SetRingtoneService,
                // which answers through SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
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

    private void setTimeText(final String text)
    {
        // The time view is looked up once and then reused. Without one in the layout, the text is
        // dropped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    //region Player Helper Methods

    private void playTrackAt(final int index)
    {
        if (playlist != null)
        {
            // The adapter shows this same list, so the index set on the playlist is the row
            // fetched from the adapter on the next line.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Nothing starts without a row or a service reference. The service gets this list with
        // auto-play off, then a play intent for the index.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes updatePlaybackUi write the new track's title, because
            // it sets the title only when this field is null.
            trackTitleView = null;

            // When not bound, the play intent is used to bind again. The method returns early, and
            // onServiceConnected redraws the UI once the connection arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(final String text)
    {
        // The text is stored before the view check so saved state keeps the title even when the
        // layout has no title view.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(final int type)
    {
        int resId;

        // Sound types 1, 2 and 4 name ringtone, notification and alarm. Any other value throws
        // IllegalArgumentException.
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName()
    {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // The manager's current playlist is set to a list built without resource arrays before the
        // service starts. The array resource ids travel in the intent, and SAVE_AFTER_EXPANDING
        // makes the manager save the expanded list, so the EXPANDED receiver does not save it
        // again.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264131_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Radio264131/radio_playlist_1041433_437239_264131";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio264131_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264131_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264131_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264131_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264131_track_types);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264131_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress at once, or defers it until the menu exists.
        updateRefreshMenuItem();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // Associate this activity's Playlist instance with the adapter.
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only swap in the new list, keeping the adapter and its scroll state.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264131));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Get the old scroll position, if one is saved.
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null)
        {
            // Scrolls to the row stored by savePlaybackPosition, or to row 0 when none was stored.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Play the requested track
        if (playlist != null && audioService != null)
        {
            // Uses the same rule as onServiceConnected: play only when the service is stopped, or
            // paused on another list. Without a bound service the method returns early, leaving
            // autoPlayTrack and autoPlayPending for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens only while the service is stopped, or paused on another
                // list. A service already busy with this list keeps what it is doing.
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
        // setPlaylistMode and setRepeatMode.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        final SharedPreferences prefs = getPlayerPreferences();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name goes through valueOf, which throws on a name outside the enum. Without a
        // stored value the mode comes from the playlist, then from the service, then defaults to
        // SEQUENTIAL.
        Playlist.ShuffleMode retVal = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (retVal == null)
        {
            // Get the shuffle mode from the playlist if there is one. Otherwise, get its default value.
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retVal;
    }

    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored. When no row is fully visible, -1 is stored as
            // 0.
            final int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            final int listIndex = currentIndex != -1 ? currentIndex : 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The list's player state and current track are stored with the scroll
                    // position; commit writes them synchronously before returning.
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

    private boolean isServicePlayingPlaylist()
    {
        // True whenever the service holds this list, whatever its play state, so callers still
        // check isPlaying or getState separately.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from Android M on; on older versions the method answers
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshMenuItem()
    {
        // Shows the progress by expanding the refresh item's action view. Without a menu item yet,
        // progressWhenReady makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a later menu creation does not show
        // stale progress.
        progressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        if (audioService != null && isServicePlayingPlaylist())
        {
            // The title is written only when the title view is not cached yet, which happens after
            // onStop or playTrackAt. The time falls back to 0:00 when the service reports position
            // -1.
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();

                final String newPosition = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(newPosition);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // The earlier post is removed first, so repeated calls keep a single
                    // once-a-second chain instead of stacking several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Makes the service use the given playlist, keeping the current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // With no service list, the new list is simply installed. Otherwise the service's current
        // track is carried over to the new list before the service receives it.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The check uses the playlist field, which callers have already set to
                // newPlaylist. A service list that matches it gets only the state copied; one that
                // is not the same list makes the method return without handing anything to the
                // service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. Example: the service plays URI U, and U sits at row 2
                    // of the new list, so row 2 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when the track is gone, leaves the
                    // new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The fetch state is cleared at once. The dialog swap is posted because onPrepareDialog
        // for dialog 3 calls this method directly, and that dialog cannot be removed while it is
        // still being prepared. The isHtmlChanged result inside the runnable is dropped.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyStreamInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private void applyStreamInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The check is by reference against StreamInfo.empty(). In that case only the item title
        // is shown and the stream section is blank.
        if (streamInfo == null || streamInfo == StreamInfo.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String lineSep = System.getProperty("line.separator");
            // The song title goes below the station title after two line separators. Example:
            // "Station" and "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                    item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;
            // Five lines are built: online or offline from a non-zero status, current and unique
            // listeners, peak, max, and bitrate, joined with the platform line separator.
            trackInfoShoutcast = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        // Stream info has no artist, album or year, so those sections are hidden; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // Set the shuffle mode on the playlist and the audio service.
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            // The shuffle mode is set on this screen's list and on the service's list, which may
            // be the same object, and stored by enum name in preferences.
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember this value in our preferences
        final SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Display a toast indicating the update.
        if (message != null && message.length() > 0)
        {
            // Menu items pass null and show no toast; the shuffle button passes a message.
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // Set the repeat mode on the playlist and the audio service.
        if (audioService != null)
        {
            // Unlike shuffle, repeat mode reaches the service through its setter rather than
            // through the service's playlist field.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // Remember this value in our preferences
        final SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display a toast indicating the update.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showPermissionDialog(final String permissionRequestMessage,
                                      final DialogInterface.OnClickListener onCloseAction,
                                      final DialogInterface.OnCancelListener onCancelAction)
    {
        // The same click listener serves both buttons and tells them apart by the button id; a
        // back press or outside tap goes to the cancel listener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(permissionRequestMessage)
                .setPositiveButton(android.R.string.ok, onCloseAction)
                .setNegativeButton(android.R.string.cancel, onCloseAction)
                .setOnCancelListener(onCancelAction);
        builder.create().show();
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // Exactly one of play and pause is visible. "Playing" counts only when the service holds
        // this list, so another list's playback shows the play button here. The stop button is
        // left unchanged.
        final boolean playingShown = playing && isServicePlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingShown)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingShown)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylistToFile()
    {
        // The intent carries only the file name; the list itself is handed over through the
        // manager's static current playlist, which has to be set before the service starts.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264131.PlaylistManager.action.SAVE", null, this,
                Radio264131_PlaylistManager.class);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264131_playlist.json");
        Radio264131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion
}
