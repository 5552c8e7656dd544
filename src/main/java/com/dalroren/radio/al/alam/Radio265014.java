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

public class Radio265014 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stream info callback tied to one item. Results and errors both end up on handler.
     */
    private class RemoteInfoTaskListener implements StreamInfoTask.TrackListener {
        private AudioItem task_item;

        public RemoteInfoTaskListener(AudioItem audioitem) {
            task_item = audioitem;
        }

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
     * Closes the progress dialog and shows a long toast (1) naming the track, with the no-title
     * text when the title is empty.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        private AudioItem task_item;

        public TrackInfoErrorRunnable(AudioItem audioitem) {
            task_item = audioitem;
        }

        public void run() {
            removeDialog(3);
            String message = getString(R.string.track_info_error);
            if (task_item != null) {
                String s1 = task_item.title;
                if (s1 == null || s1.length() == 0) {
                    s1 = getString(R.string.track_has_no_title);
                }
                message = getString(R.string.track_info_error_with_title, new Object[]{s1});
            }
            Toast.makeText(Radio265014.this, message, 1).show();
        }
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
     * Handles playlist manager results. A loaded or expanded list replaces this screen's list, and
     * it also replaces the service's list when the service is idle or holds the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean flag1;
                Playlist playlist1;
                // Computed before the field is reassigned below. It asks whether the service is
                // idle or still holds the old list, and only then does the loaded list replace the
                // service's list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                // The current repeat and shuffle modes are read before the swap and copied onto
                // the new list.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                playlist1 = Radio265014_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    changePlaylist(playlist);
                    refreshTrackList();
                    // Only the loaded branch saves here. The expand request already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (flag1) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion. The result is handled
                // below as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean flag2;
                Playlist playlist2;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                Playlist.RepeatMode repeatmode1 = getRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                playlist2 = Radio265014_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    changePlaylist(playlist);
                    refreshTrackList();
                    if (flag2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so progressStartPending is cleared after
                // every expansion attempt.
                startRefreshAnimation();
            } else if (!"com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // A null STATUS extra is skipped, but valueOf throws IllegalArgumentException
                    // for a name that is not a PlaylistStatus.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s);
                    switch (playliststatus) {
                        // Only a failed expansion is handled. It undoes the pending state that
                        // expandPlaylist set through stopRefreshAnimation.
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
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
     * Brings the cache service's per-URL records in line with the files on disk and with what the
     * audio service is playing. Returns true when any record changed, so onPostExecute redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio265014 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skipped after cancel, so a stopped activity does not redraw from a pass that was cut
            // short.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... aobj) {
            boolean flag = false;
            if (playlist != null && audioCacheService != null) {
                // Network state is read once per run, so every item in a pass sees the same
                // values.
                boolean flag1 = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();
                // Without a bound audio service, only the cached and downloaded flags are
                // reconciled. Playback states are left as they are.
                if (audioService == null) {
                    int k = playlist.size();
                    // The loop checks isCancelled, so cancel(true) from onStop ends the pass
                    // between items.
                    for (int i = 0; i < k && !isCancelled(); i++) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            if (audioCacheService.isAvailable(s)) {
                                CacheItem cacheitem = audioCacheService.getItem(s);
                                if (cacheitem.cached) {
                                    // A cached record stays cached only while on Wi-Fi and while
                                    // its file still exists. Otherwise the cached flag is cleared.
                                    if (!flag1 || !isFileCached(cacheitem.fileName)) {
                                        audioCacheService.markCached(s, false);
                                        flag = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (flag1 && isFileCached(cacheitem.fileName)) {
                                        audioCacheService.markCached(s, true);
                                    } else {
                                        audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean flag2;
                    AudioItem audioitem1;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        flag2 = true;
                    } else {
                        flag2 = false;
                    }
                    if (flag2) {
                        audioitem1 = audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, rows are compared against an
                        // empty item, so no row here counts as the current one.
                        audioitem1 = AudioItem.empty();
                    }
                    int k = playlist.size();
                    for (int i1 = 0; i1 < k && !isCancelled(); i1++) {
                        boolean flag3;
                        AudioItem audioitem2 = playlist.getItem(i1);
                        if (audioitem2 == null) {
                            continue;
                        }
                        String s1 = audioitem2.uri;
                        if (audioitem2.isSameAs(audioitem1)) {
                            flag3 = true;
                        } else {
                            flag3 = false;
                        }
                        if (audioCacheService.isAvailable(s1)) {
                            CacheItem cacheitem1 = audioCacheService.getItem(s1);
                            if (cacheitem1.cached) {
                                if (!flag1 || !isFileCached(cacheitem1.fileName)) {
                                    audioCacheService.markCached(s1, false);
                                    flag = true;
                                }
                            } else if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                if (flag1 && isFileCached(cacheitem1.fileName)) {
                                    audioCacheService.markCached(s1, true);
                                } else {
                                    audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                                }
                                flag = true;
                            }
                            CacheItem.CacheState cachestate1 = cacheitem1.state;
                            // Queued downloads are submitted again only when online, and only for
                            // downloadable items that are not live streams.
                            if (online && cachestate1 == CacheItem.CacheState.QUEUED) {
                                if (audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()) {
                                    audioCacheService.queueDownload(audioitem2.uri);
                                }
                            } else if ((cachestate1 == CacheItem.CacheState.PLAYING || cachestate1 == CacheItem.CacheState.STREAMING) && (!flag2 || !flag3)) {
                                audioCacheService.setItemStatus(s1, CacheItem.CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // Rows other than the current one stop here. The current one has its state
                        // copied from the service below.
                        if (!flag2 || !flag3) {
                            continue;
                        }
                        // Playing is checked before paused, and streaming versus local playback
                        // selects STREAMING or PLAYING.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setItemStatus(s1, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setItemStatus(s1, CacheItem.CacheState.PLAYING);
                            }
                            flag = true;
                            continue;
                        }
                        if (audioService.isPaused()) {
                            audioCacheService.setItemStatus(s1, CacheItem.CacheState.PAUSED);
                            flag = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(flag);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so this screen
            // only mirrors its own list.
            if (isPlayingThisPlaylist()) {
                if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState. valueOf throws
                    // IllegalArgumentException on an unknown name and NullPointerException when
                    // the extra is missing.
                    AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE"));
                    intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                    switch (playbackstate) {
                        default:
                            break;

                        // The time text blinks only while paused. Every other state stops the
                        // blinker and forces the text visible, so it never stays hidden mid-blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                                break;
                            }
                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(0);
                                break;
                            }
                            break;

                        // Preparing a track resets the seek bar and the time to the start before
                        // any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(0);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The seek bar reference is dropped in onStop, so it is looked up
                            // again before the reset.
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
                                currentTimeView.setVisibility(0);
                            }
                            // A stop clears the title unless it already shows the no-track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // recyclerView is set in onCreate. The rows are redrawn after every state
                    // change, so per-row play state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int j = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(j);
                        setCurrentTimeText(TimeFormatter.format(j));
                    } else {
                        int i = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. Text that arrives while the service is
                    // stopped is blanked unless the title already shows no-track.
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                    setTrackTitle(s);
                } else {
                    // Track changes need no handling here. Title and time are driven by the other
                    // broadcasts.
                    if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    // An error message replaces the track title. A missing message leaves the
                    // title as it is.
                    if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                        String s1 = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                        if (s1 != null) {
                            setTrackTitle(s1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 marks "none" for the permission request and its row, the auto-play track and the
     * rotation. Both toolbar colors start at 0xdfffffff until a theme or swatch is applied.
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
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                updateNowPlaying();
                // Receivers are unregistered while stopped, so a Paused broadcast may have been
                // missed. The blinker is restarted here after a rebind.
                if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinker != null)
                    blinker.start();
                if (playlist != null && audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    // An idle service, with no list or an empty one, takes this screen's list. If
                    // the service already holds the same list, this screen adopts the service's
                    // instance so both share the current index and state. A different list in the
                    // service is left untouched.
                    if (playlist1 == null || playlist1.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playlist1)) {
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (audiolistadapter != null)
                            audiolistadapter.setPlaylist(playlist1);
                    }
                    // An explicit track from the launching intent wins over the default start at
                    // track 0. Both are cleared, so auto-play happens at most once here.
                    boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !flag) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || audioService.isPaused() && !flag) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.requestLoad("Radio265014_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheServiceBound = false;
                audioCacheHelper = null;
            }
        };
        // Toggles between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's space, so the
        // controls do not shift while blinking.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int i;
                    if (blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    currentTimeView.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Updates the seek bar and time once, then reposts itself every 1000 ms only while the
        // service is playing. Pausing or stopping ends the chain.
        progressRunnable = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int l = audioService.getPosition();
                        // -1 means the service has no position, and the text then shows "0:00".
                        if (l != -1) {
                            seekBar.setProgress(l);
                            setCurrentTimeText(TimeFormatter.format(l));
                        } else {
                            seekBar.setProgress(l);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000L);
                    } else {
                        int j = audioService.getPosition();
                        if (j != -1)
                            setCurrentTimeText(TimeFormatter.format(j));
                        else
                            setCurrentTimeText("0:00");
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }


    /**
     * "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * The current list's mode, which lists swapped in by the playlist manager receiver keep.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager service to rebuild the list. The expander is published through
     * setCurrentPlaylist before startService, so the service can find it. The track arrays travel
     * as resource ids in the extras, and the result is saved after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265014_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio265014/radio_playlist_1041433_437239_265014";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        Playlist playlist = playlistexpander.build();
        Radio265014_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265014_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265014_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265014_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265014_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265014_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the refresh menu item does not exist yet, this only sets progressStartPending, and
        // onCreateOptionsMenu applies it once the menu is built.
        stopRefreshAnimation();
    }

    private int fallbackTextId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    volatile String lastHtml;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressStartPending;
    private boolean autoPlayPending;
    private int pendingPermissionRequest;
    private int pendingPermissionArg;
    private Playlist playlist;

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts, then wraps it in the
     * listening_to string. For example, title "Song", no artist, album "Live" and URL U give "Song
     * (Live) U". Without a title only the URL is used. With neither, an empty string is wrapped.
     */
    private String getListeningToText(AudioItem item) {
        String s = "";
        if (item != null) {
            String s1 = item.title;
            if (s1 != null && s1.length() > 0) {
                String s2 = item.artist;
                String s3 = item.album;
                String s4 = item.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s2 != null && s2.length() > 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (s3 != null && s3.length() > 0) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                if (s4 != null && s4.length() > 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                // The bracket opens only if artist, album or year is present. Each later part gets
                // ", " only when something came before it.
                if (flag || flag1 || flag2) {
                    s1 = (new StringBuilder()).append(s1).append(" (").toString();
                    if (flag) {
                        s1 = (new StringBuilder()).append(s1).append(s2).toString();
                        if (flag1) {
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s3).toString();
                        }
                        if (flag2) {
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s4).toString();
                        }
                    } else if (flag1) {
                        s1 = (new StringBuilder()).append(s1).append(s3).toString();
                        if (flag2) {
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s4).toString();
                        }
                    } else if (flag2) {
                        s1 = (new StringBuilder()).append(s1).append(s4).toString();
                    }
                    s1 = (new StringBuilder()).append(s1).append(")").toString();
                }
                s = s1;
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    }
                    s = (new StringBuilder()).append(s).append(item.uri).toString();
                }
            } else {
                String s5 = item.uri;
                s = "";
                if (s5 != null) {
                    s = "";
                    if (s5.length() > 0)
                        s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{s});
    }

    private static final String EVENT_CATEGORY = "Radio";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";

    /**
     * Stores the request and its row before anything else, so the permission callback and the
     * rationale dialog can find them. Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Any
     * other code does nothing when permission is already held. Both fields go back to -1 once
     * handled or declined.
     */
    private void checkStoragePermissionAndSave(int i, int j) {
        pendingPermissionRequest = i;
        pendingPermissionArg = j;
        // A non-zero result means WRITE_EXTERNAL_STORAGE is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        // -1 is the OK button and -2 is Cancel. Only OK goes on to the system
                        // request, with the stored code so onRequestPermissionsResult can route
                        // it.
                        switch (k) {
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            case -2: 
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            case -1: 
                                ActivityCompat.requestPermissions(Radio265014.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequest);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }

                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
            // Without the permission nothing is saved now. The work resumes from
            // onRequestPermissionsResult.
            return;
        }
        switch (i) {
            case 1:
                setAsSound(j, 1);
                break;

            case 2:
                setAsSound(j, 2);
                break;

            // Code 3 becomes type 4. getSoundTypeName accepts only 1, 2 and 4 and throws for
            // anything else.
            case 3:
                setAsSound(j, 4);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager to load the saved list file. l is the maximum age in milliseconds
     * and is passed through unchanged.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.action.LOAD", null, this, Radio265014_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265014_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then does the dialog work through handler, which runs on
     * the looper the activity was created on.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String s;
                    // Null and StationInfo.none() both mean no stream details. The title is then
                    // the item's own and the details text is empty, which hides that section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        s = System.getProperty("line.separator");
                        // A known song title goes below the item title after a blank line, using
                        // two separators.
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(trackItem.title).append(s).append(s).append(streamInfo.getSongTitle()).toString();
                        else
                            trackInfoTitle = trackItem.title;
                        // Status 0 shows as offline and any other value as online. The lines are
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        s = (new StringBuilder()).append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s).append(getString(R.string.metadata_current_listeners, new Object[] {
                                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
                            })).append(s).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(streamInfo.peakListeners)
                            })).append(s).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(streamInfo.maxListeners)
                            })).append(s).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(streamInfo.bitrate)
                            })).toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    // Stream lookups carry no artist, album or year. Clearing them hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new dialog starts scrolled to the top. Only a restored one keeps its saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(trackItem.uri);
                }
            });
    }

    /**
     * Sets the shuffle mode on this screen's list and on the service's list, whichever exist, and
     * commits it under PLAYLIST_MODE. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        SharedPreferences sharedpreferences;
        SharedPreferences.Editor editor;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if (playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Same as setPlaylistMode for repeat mode, stored under REPEAT_MODE. The service is told
     * directly rather than through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The same listener gets both buttons and tells them apart by its which argument: -1 for OK,
     * -2 for Cancel.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Also clears progressStartPending, so a menu built later does not apply the pending call
     * again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    private void stopRefreshAnimation() {
        boolean flag = true;
        boolean flag1;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag1 = false;
        } else {
            flag1 = flag;
        }
        progressStartPending = flag1;
    }

    /**
     * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE). Pause shows only when playing
     * and the service holds this list. Missing buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = true;
        if (!flag || !isPlayingThisPlaylist())
            flag1 = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (flag1)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (flag1)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists.
     */
    private boolean isFileCached(String s) {
        boolean flag;
        if (audioCacheService == null || s == null || s.length() <= 0)
            flag = false;
        else if (!(new File(audioCacheService.getFilePath(s))).exists())
            flag = false;
        else
            flag = true;
        return flag;
    }

    /**
     * False for null. Otherwise true unless s equals lastHtml.
     */
    private boolean differsFromLastHtml(String s) {
        return s != null && !s.equals(lastHtml);
    }

    /**
     * Stores the request first so onActivityResult can resume it. OK opens the system
     * write-settings screen for this package with request code 50. Cancel or dismissal clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingPermissionRequest = i;
        pendingPermissionArg = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    case -2: 
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    case -1: 
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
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
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, that item is
                    // looked up in the new list, first as the same item and then by URL. A miss
                    // gives -1, which isValidIndex rejects, so the new list keeps its own index.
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
                // The new list takes over the service's playback state, so the rows show what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 (0xffffffff as an int) means no color was given, and the text color comes from the
     * toolbar theme if one is set. The accent falls back to the default color. SRC_IN tints only
     * the icon shapes.
     */
    private void applyToolbarTheme(int i) {
        int j;
        if (i != 0xffffffff) {
            toolbarDefaultColor = i;
        } else {
            j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0) {
                Context context = ThemeUtils.getThemedContext(this, j);
                toolbarDefaultColor = ThemeUtils.getTextColor(context);
            }
        }
        toolbarAccentColor = toolbarDefaultColor;
        j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (j != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), toolbarDefaultColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(toolbarDefaultColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(toolbarDefaultColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if (imageview2 != null)
            imageview2.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams are refused, and a
     * ringtone also needs phone hardware. type is 1, 2 or 4, as in getSoundTypeName.
     */
    private void setAsSound(int i , final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null){
                AudioItem audioItem= playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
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
                        }), 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else{
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else{
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), 1).show();
        }
    }

    /**
     * statusText keeps the last title for saving and comparisons even when the view is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * The index is set before the service gets the list, so it starts at the chosen row. Clearing
     * trackTitleView makes updateNowPlaying copy the service's title once more. When the service
     * is not bound yet, binding lets onServiceConnected finish the update.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioitem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        int j;
        switch (i) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1:
                j = R.string.ringtone;
                break;

            case 2:
                j = R.string.notification_sound;
                break;

            case 4:
                j = R.string.alarm_sound;
                break;
        }
        return getString(j);
    }

    /**
     * Holds the shuffle and repeat modes, separately from the getPreferences file used for list
     * position and playback state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        String s = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shufflemode = s != null ? Playlist.ShuffleMode.valueOf(s) : null;
        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stored in this activity's own preferences, which refreshTrackList reads back. -1, meaning no
     * fully visible row, is saved as 0. Playback state and track are saved only when there is a
     * list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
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

    /**
     * True only when both exist and the service's list is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null manager counts as having telephony. Otherwise any phone type other than 0 (NONE)
     * does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265014_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 lets the inflated controls keep the ids from their own layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(8);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean autoPlay = false;
        // Restores dialog and lookup state. autoPlay marks that a track info dialog or a lookup is
        // being restored.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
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
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 happens only on a fresh launch that did not come from the
        // notification.
        boolean z = bundle == null && !fromNotification;
        autoPlayPending = z;
        // When the manager is already loading, no second load is started.
        if (!Radio265014_PlaylistManager.isLoading(this)) {
            boolean refresh;
            boolean z2 = Playlist.isExpandable(this, R.array.Radio265014_track_types, R.array.Radio265014_track_files);
            playlistExpandable = z2;
            if (z2) {
                needRefreshAction = true;
                // When no track info is being restored, a maximum age of one day is passed
                // (86400000 ms = 24 × 60 × 60 × 1000). Otherwise the age is 0.
                boolean z3 = (showingTrackInfo || autoPlay) ? false : true;
                loadPlaylist(z3 ? 86400000L : 0L);
                refresh = false;
            } else {
                refresh = true;
            }
            // A list that cannot be expanded is built right here from the resource arrays, with no
            // service round trip.
            if (refresh) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio265014/radio_playlist_1041433_437239_265014";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.fromResources(this, R.array.Radio265014_track_files, R.array.Radio265014_track_titles, R.array.Radio265014_track_descriptions, R.array.Radio265014_track_types);
                playlistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander2.shuffleMode = getPlaylistMode();
                playlistExpander2.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander2.id = getClass().getName();
                playlist = playlistExpander2.build();
                refreshTrackList();
            }
        } else {
            // With saved state, these flags already came from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265014_track_types, R.array.Radio265014_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio265014_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }
        // 3 is the music stream, so the volume keys change playback volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color yet, so the toolbar theme's colors are used.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        boolean serv = serviceBound;
        boolean flag = serviceBinding;
        // serviceBinding prevents a second bind while the first is still pending.
        if (!serv && !flag) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }

        // Each receiver is created once per start and set back to null in onStop, so registration
        // and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentfilter2.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter2.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentfilter2.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentfilter2.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter2);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter3);
            }
        }
        // Catches up with anything that changed while the receivers were unregistered.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is not saved while the manager is still saving or expanding.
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
        // Cached views are dropped, so the next lookups find them again.
        trackTitleView = null;
        seekBar = null;
        startRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelled so the lookup does not go on to show a dialog for a destroyed activity.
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
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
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
        // For expandable lists, an expanded status is taken up again through expandPlaylist. A
        // saved list is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long l = 86400000L;
                loadPlaylist(l);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown. Otherwise none is
        // saved, and a restore starts at 0.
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
    protected void onToolbarSwatchReady(int i, int j) {
        // -1 means no swatch color, and the controls' background is kept.
        if (i != 0xffffffff) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(j);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog1;
        switch (i) {
            default:
                dialog1 = super.onCreateDialog(i);
                break;
            // Dialog 2 shows track info and dialog 3 the lookup progress. OK or cancel on dialog 2
            // clears showingTrackInfo, so it is not reopened after a restore.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog1 = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog1 = progressdialog;
                break;
        }
        return dialog1;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog1) {
        super.onPrepareDialog(i, dialog1);
        // Each optional section (artist, album, year, stream details, description) is GONE (8)
        // when its text is empty. Otherwise it is shown with its heading and line.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String s = trackInfoTitle;
                    if (s == null || s.length() <= 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    textview.setText(s);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                View view3 = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                } else {
                    if (view3 != null) {
                        view3.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                View view4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view4 != null) {
                        view4.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                } else {
                    if (view4 != null) {
                        view4.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                View view5 = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view5 != null) {
                        view5.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (view5 != null) {
                    view5.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // Posted so the scroll runs after layout. Before layout the content has no
                    // height to scroll into.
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
        // Preparing the progress dialog is what starts the lookup.
        if (i == 3) {
            AudioItem pendingtracktem = pendingTrackItem;
            // With no pending item, the dialog is closed and the user is told the lookup may have
            // been cancelled.
            if (pendingtracktem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio265014.this, R.string.track_info_might_have_been_canceled, 0).show();
                        }
                    });
                }
                return;
            }
            final AudioItem audioitem1 = pendingtracktem;
            // Live streams go through a stream info request unless the URL equals lastHtml. In
            // that case the dialog opens without stream details.
            if (audioitem1.type.isLiveStream()) {
                if (differsFromLastHtml(audioitem1.uri)) {
                    pendingTrackItem = audioitem1;
                    StreamInfoTask streaminfotask = new StreamInfoTask(new RemoteInfoTaskListener(audioitem1));
                    trackInfoTask = streaminfotask;
                    streaminfotask.execute(new String[] {
                        audioitem1.uri
                    });
                } else {
                    showTrackInfo(audioitem1, StreamInfo.empty());
                }
                return;
            }
            pendingTrackItem = audioitem1;
            // Each callback clears the task state first, then posts the UI work to handler.
            TrackInfoListener trackinfolistener = new TrackInfoListener() {

                @Override
                public final void onTrackInfo(final TrackInfo trackinfo) {
                    // A file whose tags can't be read gives no info.
                    if (trackinfo == null) {
                        onTrackInfoError();
                        return;
                    }
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = trackinfo.title;
                                trackInfoArtist = trackinfo.artist;
                                trackInfoAlbum = trackinfo.album;
                                trackInfoYear = trackinfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioitem1.description;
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
                        handler.post(new TrackInfoErrorRunnable(audioitem1));
                    }
                }

            };
            // Asset tracks are opened from the app's assets under the playlist folder. For
            // example, URL "track.mp3" in folder "F" opens "F/track.mp3", and an empty folder uses
            // the URL as it is.
            if (audioitem1.isAsset()) {
                AssetInfoTask assetinfotask = new AssetInfoTask(trackinfolistener);
                trackInfoTask = assetinfotask;
                try {
                    String s = audioitem1.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        s = (new StringBuilder()).append(folder).append("/").append(s).toString();
                    }
                    AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s);
                    assetinfotask.execute(new AssetFileDescriptor[] {
                        assetfiledescriptor
                    });
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(audioitem1));
                    }
                }
                return;
            }
            RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackinfolistener);
            trackInfoTask = remoteinfotask;
            remoteinfotask.execute(new String[] {
                audioitem1.uri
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
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuitem;
        // 2 makes share always show as an action.
        if (showShareAction) {
            menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
            }
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A call made before the menu existed
        // is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                stopRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are not rows and are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        // Each entry uses the row position as its item id and its action as the group id.
        // onContextItemSelected reads both back. Ringtone is offered only with phone hardware.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextmenu.setHeaderTitle(audioItem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else{
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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
    public void onRequestPermissionsResult(int i, String s[], int ai[]) {
        switch (i) {
            case 1:
                // An empty result array means the request was interrupted, and 0 means granted.
                // The codes map to sound types as in checkStoragePermissionAndSave, and the row
                // comes from pendingPermissionArg.
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingPermissionArg, 1);
                }
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingPermissionArg, 2);
                }
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingPermissionArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, s, ai);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX falls back to 0 when there is no list.
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
                    return;
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return;
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                    return;
                }
            } else if (i == R.id.prev) {
                // When the service plays another list, prev and next only move this list's cursor
                // and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent3);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                return;
            } else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent4);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                return;
            } else if (i == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean useRadioList = false;
        switch (menuitem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                useRadioList = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                useRadioList = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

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
                // Without any track text, the share text falls back to the station name for
                // fallbackTextId.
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

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_REFRESH, "Radio265014");
                useRadioList = true;
                break;
        }
        // Items not handled here, including the shuffle items, go on to the base class.
        if (!useRadioList) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id carries the row position. -1 is not a row and goes straight to the base
        // class.
        int position = menuitem.getItemId();
        switch (position) {
            case -1:
                return super.onContextItemSelected(menuitem);
        }
        switch (menuitem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Write access to settings is checked first and storage permission second.
                    // Both paths keep the row in pendingPermissionArg.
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
                            Toast.makeText(this, toastResId, 1).show();
                        }
                    } else {
                        toastResId = R.string.error_no_playlist;
                        Toast.makeText(this, toastResId, 1).show();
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
                        // The progress dialog reads this item when it is prepared, so it is set
                        // before showDialog.
                        pendingTrackItem = current;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so requests for different
                        // rows are not treated by the system as the same PendingIntent.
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
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested through an intent to the cache service.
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
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                    }
                }
                break;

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

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Stop, pause and reset act only when the service holds this list and the row
                    // is playable.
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

            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // When playing this list, reset clears the service's current item. In both
                    // branches the stored progress for the row's URL goes to 0, and the rows are
                    // redrawn.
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

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, "Radio265014");
                return true;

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
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. That screen
        // returns no grant result, so canWriteSettings is checked again. With access, the stored
        // request continues to the storage permission step.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    checkStoragePermissionAndSave(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }

        }
        super.onActivityResult(i, j, intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265014.PlaylistManager.action.SAVE", null, this, Radio265014_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265014_playlist.json");
        // The list is published to the manager before the save intent is sent.
        Radio265014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is copied from the service only while trackTitleView is unset: on the
                // first run, after playTrack or after onStop. Later changes come from broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the one-second progress chain while playing.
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

    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter. Later calls swap the list into the existing
            // adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265014));
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            // Reads the position that savePlaybackState stored in this activity's own preferences.
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !flag). Auto-play starts while the
                // service is stopped, or when it is paused on some other list.
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is used at most once, even when playback did not start.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(0);
                }
            }
            // Once both a list and a service exist, the pending auto-play is dropped whether or
            // not it ran.
            autoPlayPending = false;
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    private BlinkTimer blinker;
    private Toast toast;
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private boolean alarmAllowed;

    private boolean blinkVisible;

    private String statusText;

    private boolean showShareAction;

    private boolean shareAllowed;

    private boolean ringtoneAllowed;

    private boolean notificationAllowed;

    private boolean cacheServiceBound;

    private ServiceConnection cacheConnection;

    private ServiceConnection playerConnection;

    private boolean serviceBound;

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
