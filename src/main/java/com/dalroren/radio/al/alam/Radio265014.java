/*
 * Runs a radio track-list screen: it shows the playlist in a RecyclerView, drives playback through
 * a bound AudioService, and keeps its controls in step with local broadcasts. The list is either
 * built from resource arrays in onCreate or loaded and expanded by Radio265014_PlaylistManager,
 * whose LOADED, NOT_LOADED and EXPANDED broadcasts swap it in through changePlaylist and
 * refreshTrackList. onStart binds the player and registers the receivers, onServiceConnected
 * reconciles this screen's playlist with the player's and may auto-play, and onStop undoes the
 * binding and registrations. Row context menus route track info lookups through dialogs 3 and 2.
 * Ringtone, notification and alarm requests pass through the write-settings and storage permission
 * steps to SetRingtoneService, with pendingPermissionRequest and pendingPermissionArg carrying
 * each request across the round trips.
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
 * Acts as the adapter's item-click and context-menu listener as well as the controls'
 * View.OnClickListener. refreshTrackList passes this activity for all three roles when it creates
 * the AudioListAdapter, and onCreate registers it on the play, pause and stop buttons.
 */
public class Radio265014 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receives the result of one StreamInfoTask that onPrepareDialog starts for a live-stream row.
     * The item is kept so the result dialog and the error toast can name the track the lookup was
     * for, even if another row has been picked since.
     */
    private class RemoteInfoTaskListener implements StreamInfoTask.TrackListener {
        private AudioItem task_item;

        public RemoteInfoTaskListener(AudioItem item) {
            task_item = item;
        }

        /**
         * Hands off to showTrackInfo, which itself clears pendingTrackItem and trackInfoTask and
         * posts the dialog work to the activity's handler.
         */
        public void onStreamInfo(StreamInfo info) {
            // The empty info that follows an error is not shown: onError has told the user.
            if (info != StreamInfo.empty()) {
                showTrackInfo(task_item, info);
            }
        }

        /**
         * State is cleared before posting, so a new lookup can start at once. Only codes -1 and
         * -3 mean the server has no info for the stream, so it is not asked again.
         */
        public void onError(String url, int code) {
            if (code == -1 || code == -3) {
                // Recording the url makes differsFromLastHtml false for it, so the next info
                // request for the same stream skips the network and goes straight to showTrackInfo
                // with StreamInfo.empty(). Any other error code leaves lastHtml alone, and the
                // stream is asked again the next time.
                lastHtml = url;
            }
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(task_item));
            }
        }
    }

    /**
     * Closes the progress dialog and shows a long toast naming the track, with the no-title text
     * when the title is empty.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private AudioItem task_item;

        public TrackInfoErrorRunnable(AudioItem item) {
            task_item = item;
        }

        public void run() {
            // Removing dialog 3 rather than dismissing it means the next showDialog(3) builds it
            // anew, and onPrepareDialog runs the lookup again.
            removeDialog(3);
            String message = getString(R.string.track_info_error);
            if (task_item != null) {
                String title = task_item.title;
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                // The generic track_info_error text is kept only when no item is known. With an
                // item the formatted message replaces it, so a row with an empty title still gets
                // a readable name in the toast.
                message = getString(R.string.track_info_error_with_title, new Object[]{title});
            }
            Toast.makeText(Radio265014.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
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
     * Swaps in the lists produced by Radio265014_PlaylistManager. LOADED and EXPANDED replace the
     * playlist, NOT_LOADED starts an expansion instead, SAVED needs no work, and ERROR matters
     * only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                Playlist loadedPlaylist;
                // Decided before playlist is replaced, so the test compares the player's list with
                // the old one. A player that holds no list, or is following this screen's list,
                // gets the new list too, while a player on some other list keeps it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                // Both modes come from the list being replaced or from the saved preference, so
                // the new list carries them over instead of the values it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio265014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // changePlaylist runs first so the player keeps its current track in the new
                    // list. refreshTrackList then shows the list and may auto-play, and
                    // savePlaylist writes the loaded list back and makes it the manager's current
                    // one.
                    changePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restores the blinking time display when the player is paused on this list,
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list came back, so the list is expanded from the resource arrays.
                // expandPlaylist also starts the refresh animation that the later EXPANDED or
                // ERROR answer stops.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED, but without savePlaylist or updateNowPlaying. The expand
                // request was sent with SAVE_AFTER_EXPANDING set, so no separate save request is
                // sent from here.
                boolean updateService;
                Playlist expandedPlaylist;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expandedPlaylist = Radio265014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    changePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so the animation started in expandPlaylist
                // ends with this answer.
                stopRefreshAnimation();
            } else if (!"com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion is handled. It undoes the pending state that
                        // expandPlaylist set through startRefreshAnimation.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Background pass that brings each playlist item's cache entry in line with the files on disk,
     * the network and the player's state, and reports whether anything changed. onStop cancels it,
     * and the loops test isCancelled() between items, so a cancelled pass stops early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio265014 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Network state is read once, so every item in one pass is judged against the same
                // values.
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();
                // Without a connected player only the cached and downloaded flags are reconciled;
                // no playback states are written.
                if (audioService == null) {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A cached entry stays cached only while on Wi-Fi with its file
                                // present. On mobile data, for example, a cached entry is unmarked
                                // even though its file exists.
                                if (cacheItem.cached) {
                                    if (!onWifi || !isFileCached(cacheItem.fileName)) {
                                        audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet marked cached is promoted when on
                                    // Wi-Fi with its file present and reset to NONE otherwise;
                                    // both outcomes count as a change.
                                    if (onWifi && isFileCached(cacheItem.fileName)) {
                                        audioCacheService.markCached(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean sameList;
                    AudioItem currentItem;
                    // When the player is on another list, AudioItem.empty() is what each item is
                    // compared with instead of the player's current item.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        sameList = true;
                    } else {
                        sameList = false;
                    }
                    if (sameList) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        boolean isCurrent;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (item.isSameAs(currentItem)) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        if (audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!onWifi || !isFileCached(cacheItem.fileName)) {
                                    audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && isFileCached(cacheItem.fileName)) {
                                    audioCacheService.markCached(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Read from the cacheItem fetched at the start of this item, before
                            // the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are handed back to the download queue when
                            // downloading is allowed, but only for downloadable items that are not
                            // live streams.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                // A PLAYING or STREAMING mark on any item that is not the player's
                                // current track on this list becomes STOPPED.
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Everything after this applies only to the player's current track on this
                        // list.
                        if (!sameList || !isCurrent) {
                            continue;
                        }
                        // A playing track is marked STREAMING or PLAYING depending on isStreaming,
                        // and the continue skips the paused check. A stopped player leaves the
                        // mark as set above.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        if (audioService.isPaused()) {
                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Drops every broadcast unless the player's list is this screen's list, so playback of another
     * list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                    // A missing STATE extra makes valueOf throw, as does a name outside
                    // PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE"));
                    intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        default:
                            break;

                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                                break;
                            }
                            break;

                        // updateNowPlaying restarts the one-second progress ticker. The time view
                        // is forced VISIBLE because the blinker may have stopped while it was
                        // INVISIBLE.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;

                        // Preparing shows the pause button at once and resets the seek bar and the
                        // time to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text. For
                            // example, "Song A" becomes "" while the no_track text is kept.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows show each track's play state, so every state change redraws them;
                    // recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same SEEK_POSITION value drives both the seek bar and the formatted
                    // elapsed time. Without a seek bar only the time text changes.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text is replaced by
                    // "" when the player is stopped and the title shows something other than
                    // no_track, matching how the Stopped state clears it.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else {
                    // TRACK_CHANGED needs nothing here. An ERROR broadcast that carries a message
                    // shows that message in the title line.
                    if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The -1 values mark "none": no pending permission request or row, no auto-play track and no
     * known rotation. The Handler is tied to the looper of the thread that constructs the
     * activity, the main thread, so every runnable posted on it touches views from there.
     */
    public Radio265014() {
        fallbackTextId = -1;
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        toolbarDefaultColor = 0xdfffffff;
        toolbarAccentColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder hands over the service through its serviceReference; the null checks
                // below cover a reference that yields nothing.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                updateNowPlaying();
                if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinker != null)
                    blinker.start();
                // A player with no list, or an empty one, adopts this list without auto-playing. A
                // player already on the same playlist keeps its own instance, and this screen and
                // its adapter switch to that instance so the current index and state match what is
                // playing.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An AutoPlayTrack from the launching intent takes precedence over
                    // autoPlayPending, and both are cleared so later calls do not replay it.
                    // refreshTrackList holds the same step, so whichever of the connection and the
                    // list arrives second triggers it. For example, a launch with AutoPlayTrack 2
                    // while the player is stopped gives playTrack(2).
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag drops; audioService keeps its last reference.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Selects the shared cache file, then asks for this screen's cache data to be
                // loaded.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestLoad("Radio265014_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheHelper = null;
            }
        };
        // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the controls
        // do not shift while blinking.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // blinkVisible starts false, so the first tick hides the time, the next shows it,
                // and they alternate from then on.
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reschedules itself every 1000 ms only while the player is playing, so it stops by itself
        // on pause or stop. It posts on the seek bar when there is one and on the time view
        // otherwise, which is why onStop removes it from both. A position of -1 shows as 0:00.
        progressRunnable = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000L);
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1)
                            setCurrentTimeText(TimeFormatter.format(position));
                        else
                            setCurrentTimeText("0:00");
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }


    private static String getEventName() {
        // The "Radio" category gives "radio_event".
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * The current list's mode, which lists swapped in by the playlist manager receiver keep.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A missing list or a null mode gives OFF.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sends the manager an EXPAND request for the resource-defined list and starts the refresh
     * animation. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast that
     * PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265014_PlaylistManager.class);
        // The expander describes the list with its path, AUTOMATIC source, the current shuffle
        // mode and this class's name as id, the same fields onCreate sets when it builds the list
        // straight from resources. Repeat is OFF here; the receiver applies the current repeat
        // mode when the expanded list arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265014/radio_playlist_1041433_437239_265014";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // The manager is given this list as its current one before the request starts; the
        // receiver later reads the result back through getCurrentPlaylist.
        Radio265014_PlaylistManager.setCurrentPlaylist(playlist);
        // The four array resource ids tell the manager where the track files, titles, descriptions
        // and types come from. The file name is the same one loadPlaylist and savePlaylist use.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265014_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265014_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265014_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265014_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265014_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Passed to StationNames.getName to build the share text when no track text is available.
     */
    private int fallbackTextId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the info dialog (id 2) is meant to be shown. Its OK button and cancelling clear
     * it, and it is saved in the bundle so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The row whose info is being fetched; non-null from the context-menu pick until the lookup
     * finishes, fails or is cancelled. onPrepareDialog for id 3 reads it, so it must be set before
     * showDialog(3).
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These fields hold the text that dialog 2 shows. They are filled before showDialog(2) and
     * saved in the bundle, so the dialog can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Url of the last stream that reported no info; differsFromLastHtml compares against it. It is
     * written from the lookup listener's onError, read when the next lookup is chosen, and kept
     * across recreation through the bundle.
     */
    volatile String lastHtml;
    /**
     * Whether the track resources need expanding. It gates saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * starts the animation then.
     */
    private boolean progressStartPending;
    /**
     * Set on a fresh launch, so track 0 starts once both the list and the player are ready.
     */
    private boolean autoPlayPending;
    /**
     * Request code 1, 2 or 3 and the list row of a sound request in progress, or -1 when there is
     * none. They outlive the confirmation dialog, the system permission request and the
     * write-settings screen, so the request can be finished later.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionArg;
    /**
     * The list this screen shows; replaced when the manager delivers a loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Builds the sharing text from the title, with any artist, album and year in parentheses, plus
     * the uri for remote items. Without a title the uri alone is used. The result always goes
     * through the listening_to format, even when the inner text is empty.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Present parts are joined with ", " inside one pair of parentheses. For example,
                // title "Song" with no artist, album "Best" and year "1999" gives "Song (Best,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist) {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if (hasAlbum) {
                            title = (new StringBuilder()).append(title).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if (hasYear) {
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        title = (new StringBuilder()).append(title).append(year).toString();
                    }
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                text = title;
                // Remote items get their uri after a space, so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(item.uri).toString();
                }
            } else {
                // Without a title, a null or empty uri leaves the text "".
                String uri = item.uri;
                text = "";
                if (uri != null) {
                    text = "";
                    if (uri.length() > 0)
                        text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Analytics names. The category is also the activity type and the base of getEventName.
     */
    private static final String EVENT_CATEGORY = "Radio";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";

    /**
     * Stores the request first so the dialog callbacks and onRequestPermissionsResult can finish
     * it. With storage permission already granted it saves at once and clears the request.
     * Otherwise it shows the rationale dialog or asks the system directly, and returns with the
     * request still stored.
     */
    private void checkStoragePermissionAndSave(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale is true after an earlier denial; the user then sees the
            // file_save_permission_request text before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system request, with the stored code so
                        // onRequestPermissionsResult can route it.
                        switch (which) {
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: 
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: 
                                ActivityCompat.requestPermissions(Radio265014.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequest);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button drops the request, as Cancel
                        // does.
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }

                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4 for ringtone, notification and alarm. For
        // example, code 3 on row 5 calls setAsSound(5, 4).
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;

            case 2:
                setAsSound(position, 2);
                break;

            case 3:
                setAsSound(position, 4);
                break;
        }
        // Cleared here only on the granted path; the other paths leave the request for the
        // callbacks.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager to load the saved list file. maxAgeMillis is the maximum age in
     * milliseconds and is passed through unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.action.LOAD", null, this, Radio265014_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265014_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager's answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Clears the lookup state at once so a new request can start, then on the main handler
     * replaces the progress dialog with the info dialog. With stream info the title becomes the
     * item title, a blank line and the song title, e.g. "Station", two separators, "Tune". The
     * stream text lists status, current and unique listeners, peak, maximum and bitrate, one per
     * line.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String text;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        text = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(trackItem.title).append(text).append(text).append(streamInfo.getSongTitle()).toString();
                        else
                            trackInfoTitle = trackItem.title;
                        // A non-zero status counts as online, zero as offline.
                        text = (new StringBuilder()).append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(text).append(getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
                            })).append(text).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(streamInfo.peakListeners)
                            })).append(text).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(streamInfo.maxListeners)
                            })).append(text).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(streamInfo.bitrate)
                            })).toString();
                    } else {
                        // Null or empty info leaves only the item title and an empty stream text,
                        // which onPrepareDialog hides.
                        trackInfoTitle = trackItem.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Stream items have no tags here, so artist, album and year are blanked and
                    // their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(trackItem.uri);
                }
            });
    }

    /**
     * Applies the shuffle mode to this list and to the player's list and saves its name under
     * PLAYLIST_MODE, which getPlaylistMode reads back before anything else. The toast shows only
     * for a non-empty message; the menu items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        prefs = getAppPreferences();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode on the player, on this list and in REPEAT_MODE. The player is told
     * through setRepeatMode rather than through its list, as shuffle is.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same listener gets both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Collapses the refresh item's action view and drops any start still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * With the menu item present the action view is expanded now. Without it the request is
     * remembered in progressStartPending, e.g. when onCreate finds an expansion already running
     * before the menu exists.
     */
    private void startRefreshAnimation() {
        boolean noMenuItem = true;
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = noMenuItem;
        }
        progressStartPending = pending;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service holds
     * this list. Missing buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = true;
        if (!playing || !isPlayingThisPlaylist())
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service gives for it.
     */
    private boolean isFileCached(String fileName) {
        boolean cached;
        if (audioCacheService == null || fileName == null || fileName.length() <= 0)
            cached = false;
        else if (!(new File(audioCacheService.getFilePath(fileName))).exists())
            cached = false;
        else
            cached = true;
        return cached;
    }

    /**
     * False for null. Otherwise true unless url equals lastHtml.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system screen that lets this
     * app write system settings, with request code 50 so onActivityResult can continue to the
     * storage step. Cancel, other buttons and dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: 
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE: 
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }

        });
    }

    // Hands the new playlist to the audio service, keeping the current track when it is the same list.
    private void changePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A player list that still matches the old list needs no index work. Otherwise the
                // player must be on the same playlist as the new one, or this returns without
                // handing the player anything.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is used only if it points at the player's current item.
                    // Otherwise the current item is found in the new list by identity, then by
                    // uri; an index not valid there leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so savePlaybackState records it with the list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so each new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colour 0xffffffff (-1) means no colour was given, so the text colour comes from the toolbar
     * theme, as with onCreate's call with -1; without a toolbar theme the constructor's 0xdfffffff
     * stays. Any other value is used as it is. The accent falls back to that default, and the
     * default tints the play, pause and stop icons and colours the title and time texts.
     */
    private void applyToolbarTheme(int color) {
        int themeResId;
        if (color != 0xffffffff) {
            toolbarDefaultColor = color;
        } else {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeResId);
                toolbarDefaultColor = ThemeUtils.getTextColor(context);
            }
        }
        toolbarAccentColor = toolbarDefaultColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarDefaultColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarDefaultColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarDefaultColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid row, not a live
     * stream, and for ringtones (type 1) a phone radio. Passing them all starts SetRingtoneService
     * with the item, the list's folder and the type. Each failure shows its own long toast, and
     * the storage and live-stream messages name the sound type.
     */
    private void setAsSound(int position , final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null){
                AudioItem audioItem= playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only ringtones need telephony; notification and alarm sounds go ahead on
                        // devices without it.
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is not found, because the receivers compare against
     * it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up on first use and then kept.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves this list to the row, then has the player adopt the list and start that index. Nothing
     * is sent when the adapter has no item there or the player is not connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference lets updateNowPlaying set the title again, since it sets
            // the title only when trackTitleView is null.
            trackTitleView = null;
            // Without a binding the same play intent is used to bind, and onServiceConnected
            // refreshes the display once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid types, for ringtone, notification and alarm. Any other value, e.g.
     * 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Holds the shuffle and repeat preferences under a fixed name, unlike the per-activity
     * preferences savePlaybackState uses.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: the saved PLAYLIST_MODE, then this list's mode, then the player's, then SEQUENTIAL. A
     * stored name outside ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is), the list's player state and its current
     * index in this activity's preferences; refreshTrackList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the player is connected, this screen has a list and the player is on the
        // same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so this is true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null manager counts as having telephony. Otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Inflates the controls, restores saved state, reads the launch extras, then either starts a
     * load through the manager or builds the list from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265014_activity_title);
        // The stub is replaced by the radio_controls layout; if inflating yields nothing the stub
        // is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the ids from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean autoPlay = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // autoPlay here marks a restore with an info dialog showing or a lookup pending; it
            // only turns off the load's maximum age below.
            autoPlay = showingTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                autoPlay = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a launch with no saved state that did not come from a notification sets
        // autoPlayPending, so a rotation or a return from the notification does not restart
        // playback.
        boolean freshLaunch = bundle == null && !fromNotification;
        autoPlayPending = freshLaunch;
        if (!Radio265014_PlaylistManager.isLoading(this)) {
            boolean refresh;
            // An expandable list is loaded through the manager with a 24-hour maximum age
            // (86400000 ms), or with 0 when restoring a dialog or lookup, and the receiver
            // installs it. Otherwise the list is built straight from the resource arrays and shown
            // at once.
            boolean expandable = Playlist.isExpandable(this, R.array.Radio265014_track_types, R.array.Radio265014_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                boolean useMaxAge = (showingTrackInfo || autoPlay) ? false : true;
                loadPlaylist(useMaxAge ? 86400000L : 0L);
                refresh = false;
            } else {
                refresh = true;
            }
            if (refresh) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio265014/radio_playlist_1041433_437239_265014";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio265014_track_files, R.array.Radio265014_track_titles, R.array.Radio265014_track_descriptions, R.array.Radio265014_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is already loading, the flags are recomputed only on a fresh
            // create, because a restore takes them from the bundle. An expansion in progress gets
            // its animation back.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265014_track_types, R.array.Radio265014_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio265014_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        boolean serv = serviceBound;
        boolean binding = serviceBinding;
        // serviceBinding stops a second bind while a request from playTrack or an earlier start is
        // still pending.
        if (!serv && !binding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes time, buttons and title for a player whose state may have changed while this
        // screen was stopped.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is still saving or expanding.
        if (playlistExpandable && !Radio265014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // The views are dropped so the next uses look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup, then clears the lookup and player references before the
        // base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause saves the scroll row, the player state and the current track.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is recreated for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status expands again and
        // SAVED reloads with a 24-hour maximum age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys mirror the ones onCreate reads back.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is shown; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // 0xffffffff (-1) means no swatch colour; any other value becomes the controls'
        // background.
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour is passed on even when the background is left alone.
        applyToolbarTheme(textColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the spinner cancels the lookup too; with no running task the cancel
                // does nothing more.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream details, description) is GONE when its
        // text is empty. Otherwise it is shown with its heading and line.
        if (id == 2) {
            // The fields are written into the view only when showingTrackInfo is set; otherwise
            // the dialog keeps what it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is reapplied in a posted runnable after the new text is
                    // set; only the branch with a shown description does this.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
            return;
        }
        if (id == 3) {
            AudioItem pending = pendingTrackItem;
            // Without a pending item there is nothing to fetch, so the spinner is removed and a
            // short toast says the request might have been cancelled.
            if (pending == null) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio265014.this, R.string.track_info_might_have_been_canceled, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
            final AudioItem item = pending;
            // Live streams ask the stream server unless the url has already reported no info, in
            // which case showTrackInfo runs with empty info.
            if (item.type.isLiveStream()) {
                if (differsFromLastHtml(item.uri)) {
                    pendingTrackItem = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new RemoteInfoTaskListener(item));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] {
                        item.uri
                    });
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
                return;
            }
            // Files are read for their tags: assets through AssetInfoTask and anything else
            // through RemoteInfoTask, both reporting to the listener below.
            pendingTrackItem = item;
            TrackInfoListener listener = new TrackInfoListener() {

                @Override
                public final void onTrackInfo(final TrackInfo trackInfo) {
                    // A file whose tags can't be read gives no info.
                    if (trackInfo == null) {
                        onTrackInfoError();
                        return;
                    }
                    // Cleared before posting, so a new lookup can start while the dialog is being
                    // shown.
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                                // The file's tags replace the stored fields; the stream section is
                                // blanked and the description comes from the playlist item.
                                trackInfoTitle = trackInfo.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }

                public final void onTrackInfoError() {
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(item));
                    }
                }

            };
            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                trackInfoTask = assetInfoTask;
                try {
                    String path = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // The list folder is prefixed to the uri, e.g. folder "music" and uri "a.mp3"
                    // open "music/a.mp3".
                    if (folder != null && !"".equals(folder)) {
                        path = (new StringBuilder()).append(folder).append("/").append(path).toString();
                    }
                    // openFd throws IOException when the asset cannot be opened, e.g. for a
                    // missing path; the catch then reports the error the same way the listener
                    // does.
                    AssetFileDescriptor descriptor = getAssets().openFd(path);
                    assetInfoTask.execute(new AssetFileDescriptor[] {
                        descriptor
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(item));
                    }
                }
                return;
            }
            // Non-asset files go to RemoteInfoTask with the item uri.
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] {
                item.uri
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The layout that holds the views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // Share always shows as an action.
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a start requested
        // before the menu existed is replayed here. Otherwise the item is removed and
        // refreshMenuItem cleared, so the animation calls skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        // Each play is logged under the Radio category with this screen's name.
        Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row, which
        // onContextItemSelected reads back. The info entry needs an item, the ringtone entry also
        // needs telephony, and each sound or share entry needs its allowed flag.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted. The codes map to sound
                // types as in checkStoragePermissionAndSave, and the row comes from
                // pendingPermissionArg.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, so one result finishes at most one stored request.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the player and starts it at the list's current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the player when it is on this list. Otherwise only this
                // list's index moves and the rows are redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a press
                // while ONE_TRACK sets ALL_TRACKS and shows repeating_all_songs.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Marks the item as handled. Anything left false goes to super, including the two shuffle
        // items after they set the mode.
        boolean useRadioList = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                useRadioList = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                useRadioList = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The share text comes, in order, from the player's now-playing text (skipping the
            // no_track text) plus the uri of a remote current item; else this list's current item
            // through getListeningToText; else the fallback station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = getListeningToText(item);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackTextId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                useRadioList = true;
                break;
            }

            // The repeat items act only when a list exists, and otherwise pass on to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    useRadioList = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    useRadioList = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    useRadioList = true;
                }
                break;

            // Saves the scroll position and state before requesting a fresh expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_REFRESH, "Radio265014");
                useRadioList = true;
                break;
        }
        if (!useRadioList) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids carry the row; -1 goes straight to super.
        int position = menuItem.getItemId();
        switch (position) {
            case -1:
                return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound requests first need permission to write system settings. With it they go on to
            // the storage check; without it they go to the settings screen, whose result
            // onActivityResult picks up.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSave(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSave(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSave(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // The shared text falls back to the station name when it is empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    int toastResId;
                    String text;
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(position);
                        if (current != null) {
                            text = getListeningToText(current);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{
                                        StationNames.getName(this, fallbackTextId)
                                });
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastResId = R.string.error_no_playlist;
                        Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        boolean live = current.type.isLiveStream();
                        // pendingTrackItem must be set before showDialog(3), since onPrepareDialog
                        // for that dialog reads it to start the lookup.
                        pendingTrackItem = current;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the row and plays it when done. The play request and a playlist reload
            // request are wrapped as PendingIntents and given to the cache service, or to a
            // DOWNLOAD intent when that service is not connected.
            case 11:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // With flags 0, an existing one with the same code and an equal intent
                        // would be reused with its old extras, such as another row's TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = current.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265014_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio265014_PlaylistManager.createLoadIntent(this, "Radio265014_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(current.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", current.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues a download of a downloadable row that is not a live stream.
            case 12:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(current.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", current.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the connected cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                        return true;
                    }
                }
                break;

            // Stop (17) and pause (16) act only on the row the player is currently on in this
            // list.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            // Resets the row's stored progress to 0, stopping playback first when it is the
            // current row, then redraws the rows.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean progressUpdated = false;
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String url = playlist.getUri(position);
                            audioCacheService.updateProgress(url, 0);
                        }
                        progressUpdated = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(position);
                        audioCacheService.updateProgress(url, 0);
                        progressUpdated = true;
                    }
                    if (progressUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Both ids play the row the same way a tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
                return true;

            // Deletes the row's cached file, through an intent when the cache service is not
            // connected.
            case 19:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(current.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", current.uri);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code requestWriteSettingsPermission uses. If writing is now allowed and a
        // request is stored, it goes on to the storage step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    checkStoragePermissionAndSave(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Makes this list the manager's current one before starting the SAVE request with the shared
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.action.SAVE", null, this, Radio265014_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265014_playlist.json");
        Radio265014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless the player is on this list. The title is set only when trackTitleView is
     * null, as after playTrack or onStop, and the ticker is removed before being posted, so at
     * most one is pending on the time view.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, and otherwise
     * gives it the new list. It then scrolls to the saved listIndex and runs the auto-play step.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265014));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !sameList). Auto-play starts while the
                // service is stopped, or when it is paused on some other list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Delivers the player and manager broadcasts within this process only.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Started while the player is paused; stopped on play, prepare, stop and onStop.
     */
    private BlinkTimer blinker;
    private Toast toast;
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private boolean alarmAllowed;

    private boolean blinkVisible;

    /**
     * Last text given to setTrackTitle, kept across recreation.
     */
    private String statusText;

    private boolean showShareAction;

    private boolean shareAllowed;

    private boolean ringtoneAllowed;

    private boolean notificationAllowed;

    private boolean cacheServiceBound;

    private ServiceConnection cacheConnection;

    private ServiceConnection playerConnection;

    private boolean serviceBound;

    /**
     * True from a bind request until onStop runs after the binding completed.
     */
    private boolean serviceBinding;

    private PlayerType playerType;

    private AudioService audioService;

    private final Handler handler;

    private AudioCacheService audioCacheService;

    private int autoPlayTrack;

    private int rotation;

    private Runnable progressRunnable;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private int toolbarAccentColor;

    private int toolbarDefaultColor;

    private TrackInfoLoader audioCacheHelper;
}
