/*
 * Shows a playlist of radio streams and audio tracks and controls playback of it. It builds or
 * loads a Playlist, lists it in a RecyclerView through AudioListAdapter, and drives a bound
 * AudioService by starting it with action intents. onStart binds the service and registers three
 * local broadcast receivers, and onStop undoes both, so service updates reach this screen only
 * while it is started. Loading and expansion run in a separate playlist manager service, whose
 * result broadcasts replace the playlist and resync the player. Context menu actions cover track
 * info dialogs, ringtone setting behind a settings and storage permission flow, sharing and cache
 * downloads.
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

/**
 * The activity is its own click listener for the player buttons and its own item and context menu
 * listener for the adapter rows. Those three roles meet in playTrack, setRingtone and showDialog.
 */
public class Radio264112 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable is its only user here, and
     * it always passes the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch gives a background other than -1. It is
     * then painted on the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is saved with the instance state,
     * reset to 0 whenever new info is shown, and applied in onPrepareDialog once the view has laid
     * out.
     */
    int scrollY;
    /**
     * These six strings are the contents of dialog 2. showTrackInfo or the track info listener
     * fills them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the stream statistics block that showTrackInfo builds for live streams. Non-stream
     * lookups set it to "", which hides that section.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view was found. It is
     * compared with the no_track string to decide whether a stop should blank the title, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog should be on screen; the dialog's OK button and its cancel
     * clear it. A restored true value also makes onCreate pass 0 as the playlist's max age,
     * instead of the one-day value.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog and onSaveInstanceState find the dialog's
     * views through it, so it is null until dialog 2 has been created once.
     */
    private View infoView;
    /**
     * Passed to StationNames.getName to build the fallback share text when an item or the service
     * yields no message.
     */
    int stationIndex = -1;

    /**
     * Each of the three receivers is non-null exactly while it is registered. onStart creates and
     * registers it when it is null, and onStop unregisters and nulls it, so a start never
     * registers a second copy.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it without a null check, so it must be set
     * before the first start.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. onServiceConnected replaces it with the service's instance
     * when both are the same list, and the manager broadcasts replace it with a freshly loaded or
     * expanded one.
     */
    private Playlist playlist;
    /**
     * Holds the last stream address for which the info lookup reported code -1 or -3; hasNewHtml
     * then refuses a new lookup for that address. It is volatile, so a write made on any thread is
     * visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once,
     * either by onServiceConnected or by refreshList, whichever first finds both playlist and
     * service present, and it may then start track 0.
     */
    private boolean autoPlayPending;
    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight;
     * serviceBound becomes true once the connection callback runs. onStop clears both after
     * unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * True when the track resources must be expanded or loaded through the playlist manager, not
     * built directly. It gates the save in onStop and the reload in onRestart, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * shareEnabled controls the share entry of the row context menu and its handler;
     * shareActionEnabled controls the toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Records that refresh progress was requested before onCreateOptionsMenu had set refreshItem.
     * The menu creation then replays the request through updateRefreshMenu.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * The item whose info dialog is being prepared. It is set before showDialog(3) and saved as a
     * parcelable, so a lookup interrupted by recreation restarts when the progress dialog is
     * prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel and onDestroy cancel it and null it,
     * and the finished lookups null it before showing results.
     */
    TrackInfoTask infoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader ringtoneTask;
    /**
     * Cancelled and nulled in onStop, so no sync pass keeps working on the activity after it
     * stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * These three flags gate both the context menu entries and their handlers for ringtone,
     * notification sound and alarm sound.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change retains state, and
     * cleared in onPause.
     */
    private boolean resumePending;
    /**
     * Together with pendingRequestCode, this carries a ringtone request across the settings screen
     * and the permission dialog; -1 means nothing is pending. Every outcome path resets both to
     * -1.
     */
    private int pendingItemIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Refreshed from PodcastPreferences on every start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so each showToast call updates the same toast's text
     * and shows it again.
     */
    private Toast toast = null;

    /**
     * currentTimeView and seekBar are looked up lazily. When the layout has no seek bar,
     * progressUpdater posts itself through currentTimeView.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * applyToolbarTheme overwrites both colors. These initial values stay in effect only when it
     * gets -1 and no toolbar_theme attribute resolves.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarBackgroundColor = -536870913;

    /**
     * The title view and the buttons are looked up lazily and cached. onStop nulls trackTitleView
     * so that the next updateNowPlaying sets the title again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blink tick. It starts false, so the first tick hides the time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it runs posted work on the main thread. The info lookup
     * callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, taken only when there is no
     * saved state. It is set back to -1 once onServiceConnected or refreshList has handled it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds share text for one item: the title, then a parenthesised list of whichever of album,
     * artist and year are non-empty, then the URI for remote items. For title "Song", no album,
     * artist "X" and year "1999", the text is "Song (X, 1999)". Without a title, only the URI is
     * used. A null item gives an empty message.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                message = title;
                // The separators are only written between parts that exist. With only a year, the
                // result is "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", ";
                            message += artist;
                        }
                        if (hasYear) {
                            message += ", ";
                            message += year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", ";
                            message += year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                // For remote items the URI is appended after a space, so the shared text also
                // points at the stream or file.
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                // A titleless item falls back to its URI. When that is also empty, the message
                // stays empty.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        // Every path ends in the listening_to format string, with the assembled message as its
        // argument.
        return getString(R.string.listening_to, message);
    }

    /**
     * Completes the binding started in onStart or playTrack. It stores the service, syncs
     * playlists in both directions and consumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder hands out the service through serviceReference. Every later use checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio264112.this.serviceBound = true;

            // Requery playback state and update UI
            Radio264112.this.updateNowPlaying();
            // If the service is already paused on this playlist when the screen binds, the
            // paused-time blink restarts, because onStop stopped it.
            if (
                    Radio264112.this.audioService != null
                            &&
                    Radio264112.this.isPlayingThisPlaylist()
                            &&
                    Radio264112.this.audioService.getState() ==
                            AudioService.PlaybackState.Paused
                    )
            {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds the same list, the screen adopts the service's
            // instance, so its current index and state come from the player. When the service
            // holds nothing, it takes this screen's list instead.
            if (Radio264112.this.playlist != null && Radio264112.this.audioService != null) {
                Playlist servicePlaylist = Radio264112.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service holding a different, non-empty list keeps it. This screen's
                    // playlist is left unchanged in that case.
                    if (Radio264112.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio264112.this.playlist = servicePlaylist;
                        // Each handover of a playlist to the service sets playerType to 3 and
                        // turns auto-play off, as every other handover in this class does.
                        Radio264112.this.audioService.playerType = 3;
                        Radio264112.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio264112.this.list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio264112.this.audioService.setPlaylist(Radio264112.this.playlist);
                    Radio264112.this.audioService.playerType = 3;
                    Radio264112.this.audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent takes priority over the
                // default auto-play of track 0. Both flags are cleared so a later reconnect does
                // not start playback again. The return skips the track-0 branch. As in refreshList,
                // either plays only when the service is stopped, or is paused on a different
                // playlist.
                boolean comingFromService = Radio264112.this.playlist.isSamePlaylist(Radio264112.this.audioService.getPlaylist());
                // Example: a service paused on another screen's list gives true, so auto-play may
                // take over. A service paused on this same list gives false, so a pause the user
                // made is not overridden.
                boolean mayPlay = Radio264112.this.audioService.isStopped()
                        || (Radio264112.this.audioService.isPaused() && !comingFromService);
                if (Radio264112.this.autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        Radio264112.this.playTrack(Radio264112.this.autoPlayTrackIndex);
                    }
                    Radio264112.this.autoPlayTrackIndex = -1;
                    Radio264112.this.autoPlayPending = false;
                    return;
                }
                if (Radio264112.this.autoPlayPending) {
                    if (mayPlay) {
                        Radio264112.this.playTrack(0);
                    }
                    Radio264112.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio264112.this.serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache data file and then requests a load under a screen-specific
     * file name.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264112_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            ringtoneTask = null;
        }
    };

    /**
     * cacheBound and audioCacheService are set only by audioCacheConnection. While
     * audioCacheService is null, the download and delete actions instead start AudioCacheService
     * with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Runs only once the time view has been looked up; before that, ticks do
                    // nothing and blinkVisible keeps its value.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second while it plays and reschedules itself only while
     * isPlaying is true, so it stops by itself on pause or stop. It posts through seekBar when
     * present and through currentTimeView otherwise; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The seek bar still receives -1,
                    // and the time reads "0:00".
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Reflects service broadcasts in the controls and the list. Every action is ignored unless the
     * service's playlist is this screen's, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. Any other value, or a
                // missing extra, makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing shows the pause button, stops the blink with the time visible, and
                    // resets progress to zero before any position arrives.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped :
                        // The seek bar is looked up again here because onStop nulls the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title that already shows the no_track text is kept. Any other title is
                        // blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying reschedules the position polling, so playing progress
                    // resumes even after a pause.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time keeps its last position and blinks until the next state change
                    // stops the blinker.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change, so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek updates move the seek bar when it exists, and they update the time text in
                // either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                        "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (
                    "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                            action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text that arrives
                // while the service is stopped and the title already holds real text is blanked,
                // matching the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (
                            Radio264112.this.audioService != null
                                    &&
                            Radio264112.this.audioService.getState() ==
                                    AudioService.PlaybackState.Stopped
                                    &&
                            Radio264112.this.statusText != null
                                    &&
                            !Radio264112.this.statusText.equals(getString(R.string.no_track))
                            ) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (
                    "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(
                            action)) {
                // Nothing to do on track changes
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Returns true when the address is non-null and differs from the last one that failed. After a
     * lookup for address A reports -1 or -3, asking about A again shows empty info at once, while
     * a different address B is still looked up.
     */
    private boolean hasNewHtml(String html) {
        return !(html == null || html.equals(lastBadHtml));
    }

    /**
     * Resolves the cached file name to a path through the cache service. It returns false when the
     * service is absent or the name is null or empty.
     */
    private boolean localFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Clears the lookup state at once, then on the handler builds the dialog fields and shows
     * dialog 2. For an item titled "Station" whose info has song title "Tune", the title becomes
     * "Station", two line separators, then "Tune". The statistics are five lines (status, current
     * and unique listeners, peak, max, bitrate), joined with no separator after the last.
     */
    private void showTrackInfo(final AudioItem pending, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one.
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String description = "";
                    // A null info, or the instance StreamInfo.empty() returns, gives the item
                    // title alone and an empty statistics block, which hides that section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = pending.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = pending.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = pending.title;
                        }
                        // Any non-zero status selects the online text; zero selects offline.
                        description += getString(
                                info.status != 0
                                        ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine;
                        description += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine;
                        description += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine;
                        description += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked because stream info has none, so those
                    // dialog sections hide.
                    trackShoutcast = description;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pending.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(pending.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this screen's playlist, to the service's playlist (which may be
     * the same object), and to the shared preferences under PLAYLIST_MODE, where getPlaylistMode
     * reads it first. The toast appears only for a non-empty message; the options menu passes
     * null.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist, then
     * stores it under REPEAT_MODE. The toast rule matches setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's list differs from this screen's current list but is the same list as the new one,
     * the service's current item is located in the new list. If it is another list altogether, the
     * method returns and the service is untouched. The service's state is then copied and the new
     * list handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches compares with the list this screen held before the replacement. When
                // they match, no index search is needed, and only the state copy and the handover
                // follow.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: if service index 2 still holds the service's current item, 2 is
                    // kept. If the list changed and that item is now at 5 in the new list, 5 is
                    // used. If the item is not found, its URI is tried, and -1 leaves the new
                    // list's index unchanged because isValidIndex rejects it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // Copying the service state means savePlaylistState records the player's real
                // state for this list.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new one is handed over without an index search
            // or a state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    private void updatePlayPauseVisibility(boolean visible) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist. Otherwise the play button shows, so another screen's playback never shows
        // pause here.
        if (visible && isPlayingThisPlaylist()) {
            visible = true;
        } else {
            visible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Stores the pending ringtone request, then asks for confirmation. OK opens the system
     * write-settings screen for this package with REQUEST_CODE_SYSTEM, and onActivityResult
     * continues to the storage permission step. The other button, or a cancel, drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestCode = requestType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then either acts at once when storage permission is already granted or
     * asks for it. A rationale dialog comes first when the platform says one should be shown. The
     * grant comes back in onRequestPermissionsResult, which reads pendingItemIndex to know which
     * track to set.
     */
    private void requestStoragePermission(final int requestType, final int index) {
        pendingRequestCode = requestType;
        pendingItemIndex = index;
        if (
                ContextCompat.checkSelfPermission(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE")
                        !=
                        PackageManager.PERMISSION_GRANTED
                ) {
            if (
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE")
                    ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Radio264112.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // With permission already held, the request code picks the RingtoneManager type
            // directly, and the pending request is cleared afterwards.
            switch (requestType) {
                case REQUEST_CODE_RINGTONE :
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION :
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM :
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Null or empty messages show nothing.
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
     * Looks the time view up on first use. Calls before the layout has the view do nothing.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * An argument of -1 means the text color is resolved from the toolbar_theme attribute; any
     * other value is used as given. The background color starts as the text color and becomes the
     * theme's accent color when the attribute resolves. The play, pause and stop icons and the
     * title and time text are then tinted with the text color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarBackgroundColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarBackgroundColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(toolbarTextColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarTextColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index holding an item, a type that is
     * not a live stream and, for the ringtone type, a phone radio. Each failed check shows its own
     * long toast. On success the item, the playlist folder and the type go to SetRingtoneService,
     * whose broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // phone ringtone is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives into the saved state
        // even when no view exists yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local cursor to the track, then, when the adapter has an item there and a service
     * is known, hands the playlist over and starts the play action with the track index. With no
     * service reference, only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        AudioItem trackInfo = null;
        if (adapter != null) {
            trackInfo = adapter.getItem(trackIndex);
        }
        if (trackInfo != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra(
                        "com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                        trackIndex);
                startService(serviceIntent);
                // Nulling the cached title view makes updateNowPlaying set the title again, since
                // it only writes the title when that reference is null.
                trackTitleView = null;
                // When not yet bound, binding with the same intent lets onServiceConnected refresh
                // the views; when bound, they refresh now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE :
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION :
                    nameId = R.string.notification_sound;
                    break;
                default :
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built with this screen's id, path and modes as the manager's current
     * one, then asks the manager to expand it from the track resource arrays and save the result
     * to the JSON file. Refresh progress shows meanwhile, and the outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264112_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The path and id match the playlist built in onCreate, so results carry the same
        // identity.
        expander.path = "Radio264112/radio_playlist_1041433_437239_264112";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist workPlaylist = expander.build();
        Radio264112_PlaylistManager.setCurrentPlaylist(workPlaylist);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264112_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264112_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264112_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264112_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264112_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }


    /**
     * Creates the adapter on first use or gives it the current playlist, scrolls to the saved row,
     * then consumes at most one pending auto-play. Example: a fresh launch with AutoPlayTrack 4
     * and a stopped service plays track 4 and clears both flags. A paused service on this same
     * list plays nothing, but the flags are still cleared.
     */
    private void refreshList() {

        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new AudioListAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio264112));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses the activity's own file, separate from the shared file getPrefs
        // opens; savePlaylistState writes listIndex there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service yet, both flags stay set so that onServiceConnected can act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean comingFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (
                        audioService.isStopped()
                                ||
                                (audioService.isPaused() && !comingFromService)
                        ) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Returning here leaves autoPlayPending false, which is already its value.
                if (!autoPlayPending) {
                    return;
                }
                boolean comingFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (
                        audioService.isStopped()
                                || (audioService.isPaused() && !comingFromService)
                        ) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the local playlist's mode, then the service's, and SEQUENTIAL when
     * none of them exists. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and, when a playlist
     * exists, its player state and current index. refreshList later scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 the system write-settings grant is checked; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists, and otherwise remembers the
     * request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when no menu item exists yet.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It sets the title if the cached view was
     * dropped, shows the current time, restarts polling while playing, and sets play or pause
     * visibility from isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(positionText);
                // A pending update is removed first, so calls from onStart, the Playing broadcast
                // and playTrack keep one update running.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                String timeText = "0:00";
                setTimeText(timeText);
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseVisibility(isPlaying);
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself reaches the manager through
        // setCurrentPlaylist.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.action.SAVE", null, this,
                Radio264112_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264112_playlist.json");
        Radio264112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, so a click with no adapter position does not start playback.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264112");
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected, and its item id carries
     * the row position that the handler reads back. Entries appear only for a valid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row holds an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264112_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared checker with the
     * "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the grant is now held and a request is
     * pending, the storage permission step follows. If it is still missing, the request is
     * dropped. A grant with nothing pending does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SYSTEM) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings && pendingItemIndex != -1 && pendingRequestCode != -1) {
                requestStoragePermission(pendingRequestCode, pendingItemIndex);
            } else if (!canWriteSettings) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player and mode buttons. Play restarts at the playlist's current index. Prev and
     * next drive the service when it holds this list and otherwise only move the local cursor.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands this screen's playlist to the service first, which takes over
                // from any other list the service held.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264112");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, preference first, so it flips what the user
                // last chose.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode initialRepeatMode =
                        playlist != null && playlist.repeatMode != null
                                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(initialRepeatMode) {
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index that onCreateItemContextMenu stored, and the group id picks the
     * action. Cases that return true skip the analytics event at the end; only those that break
     * out of the switch reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1 :
                    if (ringtoneEnabled) {
                        // Setting a ringtone needs the write-settings grant first, then the
                        // storage permission, then setRingtone; this entry point starts whichever
                        // step is missing.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    return true;
                case 2 :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                        }
                    }
                    return true;
                case 3 :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                        }
                    }
                    return true;
                case 4 :
                    if (shareEnabled) {
                        Intent app = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                // A share text that is still empty falls back to the station name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                                }
                                app = new Intent(Intent.ACTION_SEND);
                                app.setType("text/plain");
                                app.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (app != null) {
                            startActivity(app);
                        }
                    }
                    return true;
                case 6 :
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // Storing the item and showing dialog 3 makes onPrepareDialog start
                            // the lookup for it.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads a non-live item and plays it afterwards. A PLAY intent for
                // AudioService carries the index, player type, playlist id, manager prefix, title,
                // and a pending intent that reloads the saved playlist JSON. That PLAY intent is
                // wrapped in its own PendingIntent and given to the cache download. Each
                // PendingIntent gets a fresh RequestCodes number, so they are not merged with
                // earlier ones.
                case 11 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264112_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio264112_PlaylistManager.createLoadIntent(this,
                                    "Radio264112_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", pi);
                            PendingIntent autoplay = PendingIntent.getService(this,
                                requestCode, intent, 0);
                            // With a pending intent, the download is started through the bound
                            // cache service or by an intent, and the switch breaks so the event is
                            // logged. A null pending intent shows an error and returns without
                            // logging.
                            if (autoplay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplay);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(serviceIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Queues a download without auto-play, under the same downloadable and non-live
                // rule.
                case 12 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                case 13 :
                    // Cancelling works only through the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both groups play the row and then fall through to the analytics event.
                case 14 :
                case 15 :
                    playTrack(index);
                    break;
                case 16 :
                    // Pause applies only when this row is the current one of the playlist the
                    // service holds.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 17 :
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 18 :
                    // This local shadows the field of the same name, so the menu's refresh flag is
                    // untouched.
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        // For the current track, playback stops before the saved progress resets
                        // to 0. Other rows only reset progress, which needs the cache service. The
                        // rows redraw when anything was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy through the bound service, or by an intent
                            // to AudioCacheService when none is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default :
                    return super.onContextItemSelected(item);
            }
            // Reached only by the cases that break out of the switch.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264112");
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the player controls and wires their buttons, restores saved screen state, reads the
     * launch extras, then chooses the playlist source. An expandable playlist is loaded through
     * the manager. A plain one is built from the resource arrays at once. While the manager is
     * busy, the restored flags are kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264112_activity_title);

        // Set up player controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own view id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        boolean isOrientationChange = false;
        // The "ShowingTrackInfo" flag doubles as the orientation-change marker, and the keys must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            isOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isOrientationChange;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted info lookup also counts as a recreation, so the playlist is requested
            // with max age 0 instead of the one-day value.
            if (pendingItem != null) {
                isOrientationChange = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on first creation, so a rotation does not restart
            // the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, the source of the playlist is
        // decided here.
        if (!Radio264112_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264112_track_types,
                    R.array.Radio264112_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a cached playlist up to a day old
                boolean freshStart = !showingTrackInfo && !isOrientationChange;
                long maxAge = 0L;
                if (freshStart) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Without expandable entries, the playlist is built straight from the four
                // resource arrays and shown at once; no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264112/radio_playlist_1041433_437239_264112";
                expander = expander.fromResources(this,
                        R.array.Radio264112_track_files,
                        R.array.Radio264112_track_titles,
                        R.array.Radio264112_track_descriptions,
                        R.array.Radio264112_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the restored flags are used, or they are computed on a
            // fresh start. Progress is shown if an expansion is running, and its result arrives
            // through the receiver registered in onStart.
            playlistExpandable = savedInstanceState != null ? playlistExpandable :
                    Playlist.isExpandable(this,
                            R.array.Radio264112_track_types,
                            R.array.Radio264112_track_files);
            needRefresh = savedInstanceState != null ? needRefresh : playlistExpandable;
            if (Radio264112_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to resolve the text color from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2 :
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3 :
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                // Cancelling the progress dialog stops the lookup and removes the
                                // dialog, so a later request gets a new one. With no task running,
                                // the cancel only dismisses it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            default :
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only when needRefresh is set, and a progress request made earlier is replayed
     * on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();

    }

    /**
     * Set in onServiceConnected and nulled in onDestroy. onStop leaves it set, so an
     * updateNowPlaying call from the next onStart can use it before the rebind completes.
     */
    private AudioService audioService;

    /**
     * Handles toolbar actions. Share builds its text from the service's current track when the
     * service has one, then from the playlist's current item, then from the station name. Items
     * not handled here are offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The service's track is used whenever it has one, even a track from another
                // screen's playlist. A remote track adds its URI after the text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += curItem.uri;
                    }
                } else if (
                        playlist != null
                                &&
                        playlist.getCurrentIndex() != -1
                        ) {
                    AudioItem playItem = playlist.getCurrentItem();
                    message = describeItem(playItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so each is also offered to
                // super.onOptionsItemSelected.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The current scroll position is stored before expansion, so refreshList returns
                // to it once the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264112");
                handled = true;
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored row and track current for the next refreshList.
        savePlaylistState();
        resumePending = false;
    }

    /**
     * Dialog 2 fills each section from the track fields and hides any section whose text is empty.
     * Dialog 3 starts the info lookup for pendingItem, or dismisses itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int dialogIndex, Dialog dialog) {
        super.onPrepareDialog(dialogIndex, dialog);
        if (dialogIndex == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                        trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title));
                }
                View header = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView text = (TextView)infoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are hidden or shown together.
                // Artist, album, year, statistics and description all follow this rule.
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView)infoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView)infoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                header = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView)infoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrollY holds the restored or reset offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogIndex == 3) {
            final AudioItem pending = pendingItem;
            if (pending != null) {
                // Live streams use stream info, unless their address failed before. Other items
                // read tags from an asset or a remote file.
                if (pending.type.isLiveStream()) {
                    // A new address starts a network lookup. A known failed one shows the dialog
                    // at once with empty info.
                    if (hasNewHtml(pending.uri)) {
                        pendingItem = pending;
                        StreamInfoTask.TrackListener streamInfoListener = new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(pending, streamInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Codes -1 and -3 mean the server has no info for this address;
                                // onStreamInfo follows with the empty info.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Keeping the task in infoTask lets the progress dialog's cancel stop it.
                        StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                        infoTask = task;
                        task.execute(pending.uri);
                    } else {
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                } else {
                    pendingItem = pending;
                    // The listener clears the lookup state at once and moves the dialog changes
                    // onto the handler. A null info leaves artist, album and year empty.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackTitle = pending.title;
                                        trackShoutcast = "";
                                        trackArtist = info != null ? info.artist : "";
                                        trackAlbum = info != null ? info.album : "";
                                        trackYear = info != null ? info.year : "";
                                        trackDescription = pending.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        infoTask = assetTask;
                        try {
                            // A playlist folder is prefixed to the asset name, so folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            String fileName = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            assetTask.execute(assetFd);

                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pending, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(pending.uri);
                    }

                }
                return;
            }
            // A dialog 3 prepared with no pending item, as after a recreation once the lookup
            // finished, is removed on the next loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three ringtone codes sets the stored track with the matching type; a
     * denial does nothing. Other codes go to super. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                  int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE :
               if (
                        (grantResults.length > 0)
                                &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION :
                if (
                        (grantResults.length > 0)
                                &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM :
                if (
                        (grantResults.length > 0)
                                &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When returning to an expandable screen, the ad is refreshed and the manager's last status
     * decides the next step. EXPANDED re-expands from resources, SAVED reloads the file when it is
     * at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264112_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that state is being retained across a configuration change.
        resumePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog shows; otherwise the last stored scrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action and player type 3 unless a bind is already bound or
     * requested. It then registers the three receivers and refreshes the now-playing views.
     * Binding is asynchronous, so onServiceConnected completes the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These actions must match the strings tested in AudioServiceReceiver.onReceive.
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Receives SetRingtoneService's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Covers every result the playlist manager reports for this screen's file.
            IntentFilter intentFilter =
            new IntentFilter("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();

    }

    /**
     * Receives the outcome of SetRingtoneService; both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to update
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the
     * current one and is synced with the service. A failed load falls back to expansion, and an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isServiceResetNeeded = false;
            // The loaded playlist keeps this screen's shuffle mode and the repeat mode of the
            // previous list. It is saved back through the manager after loading.
            if ("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because isSamePlaylist compares with
                // the old list. An empty service, or one holding this screen's list, then receives
                // the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isServiceResetNeeded = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio264112_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Order: replace, sync with the service (which may decline when the service
                    // holds another list), redraw and consume auto-play, save, then force the
                    // handover when the check above asked for it.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isServiceResetNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (
                            audioService != null
                                    &&
                            isPlayingThisPlaylist()
                                    &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused
                            )
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else
            if ("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file falls back to expanding from the track resources.
                expandPlaylist();
            } else
            if ("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover rule as for a load. No save follows here, because the expansion
                // request already asked the manager to save afterwards.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isServiceResetNeeded = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio264112_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isServiceResetNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else
            if ("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            }
            else
            if ("com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws. Only an
                    // expansion error changes the screen, by hiding the refresh progress.
                    PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);
                    switch (parsedStatus) {
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING :
                            break;
                        case ERROR_SAVING :
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the allowed age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264112.PlaylistManager.action.LOAD", null, this,
                Radio264112_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264112_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache sync, unbinds, and unregisters the receivers. It stops the blink and the
     * position polling and drops the cached views, so nothing touches this screen while it is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264112_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Unbinding happens only when bound, so bindRequested resets with it, and the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        // The seek bar and title references are dropped, so they are looked up again after the
        // restart.
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the title color is always
     * passed on, and -1 selects the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of the playlist's items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads every value through it.
         */
        Radio264112 activity;

        /**
         * Walks the playlist, skipping items the cache does not know. It corrects each item's
         * cached flag against the file on disk, promotes or resets DOWNLOADED entries, and
         * re-queues QUEUED downloads when allowed. Items that are not current lose PLAYING or
         * STREAMING, and the service's current item gets its live status. Without a service only
         * the flag correction runs. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison is made against an empty
                    // item.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag without both conditions true is cleared, so
                                    // the row no longer claims a local copy.
                                    if (!(storageAvailable && activity.localFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.localFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged while stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.localFileExists(cacheItem.fileName)) {
                                        // Items that need no correction skip the change flag, so
                                        // the list is redrawn only when something was written.
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.localFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a pass that finished uncancelled and changed at least one
         * item.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Codes 1 to 3 select the ringtone, notification or alarm type in requestStoragePermission and
     * onRequestPermissionsResult. Code 50 tags the return from the write-settings screen.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_SYSTEM = 50;
}
