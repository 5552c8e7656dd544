/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, using both direct calls and start intents. The playlist is either built on the
 * spot from resource arrays or requested from Radio264216_PlaylistManager, whose LOADED or
 * EXPANDED broadcast installs it here and passes it to the service through syncServicePlaylist.
 * onStart binds the service and registers the local receivers, and onStop undoes both, so
 * service-driven UI updates arrive only between those calls. Row menus route tracks to playback,
 * the download cache, a track info dialog filled by background fetch tasks, or SetRingtoneService
 * after permission steps.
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
import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.AdvanceReason;
import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row click and row
 * context menu callback, so every control on the screen reports back to this one object.
 */
public class Radio264216 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Created without a looper argument, so its posts run on the thread that constructs the
     * activity; the track info code routes its dialog changes through it.
     */
    private final Handler handler = new Handler();
    // Components
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read again in
     * onPrepareDialog and onSaveInstanceState to fill the fields and capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null, and
     * refreshPlaybackUi rewrites the title only while it is null, so a reset makes the next
     * refresh show the service's now-playing text.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and reset in onStop; while it
     * is null, the progress loop and position broadcasts update just the time text and the loop
     * runs on timeCurrentView.
     */
    private SeekBar seekBar;
    /**
     * Play and pause share one slot: updatePlayPauseButtons makes one of them visible and hides
     * the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Playlist shown by the list. onServiceConnected can swap it for the service's own instance
     * and PlaylistManagerReceiver for the manager's result, so code reads this field again instead
     * of keeping a copy.
     */
    private Playlist playlist;
    // Audio service
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from issuing a
     * second bindService while one is in flight, and both reset in onStop after unbinding.
     * audioService itself is set to null only in onDestroy.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection. While audioCacheService is null, the download and delete menu
     * actions start AudioCacheService with intents instead of calling it.
     */
    private boolean cacheBound;
    /**
     * The three receivers below are registered on this local broadcast manager in onStart and
     * unregistered in onStop; a non-null field means the receiver is registered.
     */
    private LocalBroadcastManager localBroadcasts;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Polls the service once a second while it plays: each run reads the position, writes it to
     * the seek bar when one is present and to the time text, and reschedules itself only if the
     * service still plays, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is connected, and then the loop is not rescheduled
            // either.
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    // A position of -1 means the service has none, and the text shows 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the view it runs on; onStop removes it from both the seek
                        // bar and the time view so no run outlives the stop.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track info dialog state. These fields are written in onSaveInstanceState and read back in
     * onCreate, so the dialog reopens with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, set when the info menu item is chosen and cleared when a
     * result is handled, the fetch is cancelled or the activity is destroyed. A restored value
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task, cancelled with interruption when the fetching dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask fetchTask;
    /**
     * Uri of the last live stream whose info fetch failed with code -3 or -1; isNewHtml skips
     * fetching that uri again and the dialog opens with empty stream info. volatile makes a write
     * from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
     * it decides whether onCreate loads from disk, onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist are ready. It starts
     * true on a fresh launch, false after recreation or when opened from the notification, and is
     * cleared by the first check that has both.
     */
    private boolean autoPlayPending;
    private boolean pausedForRetain;
    /**
     * Refresh menu item, non-null only while the menu keeps it because needRefreshAction is set;
     * expanding its action view shows refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu starts it; it is also saved in the instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private TrackInfoLoader cacheRequest;
    private CacheSyncTask syncTask;
    /**
     * Last text passed to setTrackTitle, kept even if the view is missing; it is saved across
     * recreation and compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so successive messages go through the same toast object.
     */
    private Toast toast = null;
    /**
     * Colors used by applyToolbarColors; the text and accent defaults stand until the toolbar
     * theme or the palette swatch supplies values.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * Per-feature switches read when the row menu is built and when its items are chosen; a false
     * switch hides the item and makes its handler do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate, or -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Blinks the time text while playback is paused: started on the Paused state and in
     * onServiceConnected or after a load when the service is paused on this playlist; stopped,
     * with the text made visible, on Preparing, Playing and Stopped when the time view exists, and
     * in onStop.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the audio service. On connect it refreshes the controls and reconciles the
     * two playlists before any auto play runs, because playTrack hands the activity's playlist to
     * the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow allow for
            // it yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Update the UI if the service is already playing the current playlist.
            refreshPlaybackUi();
            // If the player is paused when the activity starts, start the blink controller.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // An empty service takes this activity's playlist; a service already holding the same
            // playlist keeps its own instance and the activity and adapter switch to it, so both
            // share one current index and player state. A service on a different playlist is left
            // as is unless auto play below starts a track.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service does not have a playlist yet so set it.
                    audioService.setPlaylist(playlist);
                    // Each hand-over in this class sets playerType to 3 and turns the service's
                    // auto play off, leaving start decisions to this activity.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already has a playlist so test if it is playing from the same one.
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Use the playlist held by the service.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track wins over the generic auto-play of track 0. Both flags are
                // cleared so a later reconnect does not start playback again.
                // Auto-play never interrupts other playback. It starts only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped,
                // playTrack(2) runs and both flags clear; if the service is playing another
                // playlist, nothing starts but the flags still clear, so a later reconnect does
                // not retry.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };
    /**
     * Connection for the download cache service: on connect it selects the cache data file and
     * asks for this activity's cache file to load; on disconnect the pending cache request is
     * dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264216_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }

    };
    /**
     * Request code and track index held while a permission dialog or the system settings screen is
     * open, so the save can resume in onRequestPermissionsResult or onActivityResult; -1 in either
     * means nothing is pending. Callers pass the track index through the ringtoneType parameter.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Private constants
    private static final String PLAYLIST_RESOURCE_NAME = "Radio264216/radio_playlist_1041433_437239_264216";
    /**
     * File name shared by the load, save and expand requests, so all three address the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio264216_playlist.json";
    /**
     * Prefix for the playlist manager's action names and for the broadcast actions
     * PlaylistManagerReceiver listens to.
     */
    private static final String PLAYLIST_MANAGER_CLASS = "com.dalroren.radio.al.alam.Radio264216.PlaylistManager";
    /**
     * SharedPreferences keys written by savePlaylistState.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance state bundle; AUTO_PLAY_TRACK is also the name of the launching
     * intent's extra.
     */
    private static final String BADHTML7_HTM = "LastBad7Html";
    private static final String TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EVENT_CATEGORY = "Radio";
    // Permission request codes
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;
    private static boolean featureFlag = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Station index passed to StationNames.getName for the fallback share text.
     */
    int sharePosition = -1;

    /**
     * Builds share text for an item: the title, then artist, album and genre in parentheses, then
     * the uri for remote items, all placed in the listening_to string. Example: title Song, artist
     * A, genre G and remote uri U give Song (A, G) U. An item without a title uses its uri alone,
     * and a null item yields the format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemGenre = audioItem.genre;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasGenre = itemGenre != null && itemGenre.length() > 0;
                // Parentheses are added only when at least one of the three parts is present; the
                // first present part opens the list and each later one is prefixed by a comma, so
                // title Song with only album B gives Song (B).
                if (hasArtist || hasAlbum || hasGenre) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasGenre) {
                            itemTitle += ", " + itemGenre;
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasGenre) {
                            itemTitle += ", " + itemGenre;
                        }
                    } else if (hasGenre) {
                        itemTitle += itemGenre;
                    }
                    itemTitle += ")";
                }
                // Remote items carry their uri after a space, so the shared text includes the
                // stream address.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                text = itemTitle;
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access: it saves the request in the
     * pending pair, then either asks for storage permission, with an explanation dialog first when
     * the platform says one should be shown, or sets the sound at once when permission is already
     * held.
     */
    private void requestStoragePermissionAndSave(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Do we need to show the request permission rationale message?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Display a message explaining why we need the permission to the user.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK asks for the permission with the saved request code; Cancel,
                                // any other button or backing out clears the pending pair so no
                                // later result acts on it.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button.
                                        ActivityCompat.requestPermissions(Radio264216.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel button.
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }

                        }

                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the request code picks the RingtoneManager type.
            // Example: code 2 calls setAsSound(track, TYPE_NOTIFICATION). The pair is cleared
            // afterwards because no callback will follow.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to expandPlaylist.
     * Callers pass 24*60*60*1000 = 86,400,000 ms, one day, or 0 while track info is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Try to load the playlist from disk.
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASS + ".action.LOAD", null, this, Radio264216_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Finishes a track info fetch: clears the fetch state, then on the handler replaces the
     * "Fetching..." dialog with the track info dialog. StreamInfo.empty() is compared by identity
     * and treated like null, so only the title and description are shown.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo fetchedInfo) {
        // The fetch state is cleared first, so a cancel of the fetching dialog arriving now finds
        // no task and leaves the posted dialog work intact.
        fetchTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Dialog changes go through the handler whatever thread delivered the fetch result.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss the "Fetching..." dialog.
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    // Compose the title.
                    String infoTitle;
                    // The stream statistics text lists the online state (a nonzero status reads as
                    // online), current and unique listeners, peak listeners, maximum listeners and
                    // bitrate, one per line.
                    String infoShoutcast;
                    if (fetchedInfo != null && fetchedInfo != StreamInfo.empty()) {
                        // Example: a station titled Radio whose stream reports song Tune gives
                        // Radio, two line breaks, then Tune; an empty song title leaves the
                        // station title alone.
                        String nextLine = System.getProperty("line.separator");
                        if (fetchedInfo.getSongTitle().length() > 0) {
                            infoTitle = track.title + nextLine + nextLine + fetchedInfo.getSongTitle();
                        } else {
                            infoTitle = track.title;
                        }
                        // Compose the SHOUTcast info.
                        infoShoutcast = getString(fetchedInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nextLine
                                + getString(R.string.metadata_current_listeners, fetchedInfo.currentListeners, fetchedInfo.uniqueListeners)
                                + nextLine
                                + getString(R.string.metadata_peak_listeners, fetchedInfo.peakListeners)
                                + nextLine
                                + getString(R.string.metadata_max_listeners, fetchedInfo.maxListeners)
                                + nextLine
                                + getString(R.string.metadata_bitrate, fetchedInfo.bitrate);
                    } else {
                        infoTitle = track.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are cleared because a stream result carries none of
                    // them, which hides those sections in onPrepareDialog.
                    trackInfoTitle = infoTitle;
                    trackInfoShoutcast = infoShoutcast;
                    // Clear the info fields that aren't applicable to an online track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Get the description.
                    trackInfoDescription = track.description;
                    // Show the results in a dialog and scroll to the top.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, since onPrepareDialog fills
                    // the fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }

            });
        }
    }

    /**
     * Sets shuffle on the activity's playlist and on the service's playlist, which may be a
     * different object, then stores the mode name under PLAYLIST_MODE, which getPlaylistMode reads
     * before anything else. The toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String shuffleMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Set the shuffle mode on the service's playlist too.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (shuffleMessage != null && shuffleMessage.length() > 0) {
            showToast(shuffleMessage);
        }
    }

    /**
     * Applies repeat to the service and to the activity's playlist and stores the mode name under
     * REPEAT_MODE; as with shuffle, the toast is skipped for a null or empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String repeatMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by the button id; backing out or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the caller asks for it and the service is playing this activity's
     * playlist; otherwise play is shown. Example: a Paused broadcast passes false, so play returns
     * even though a track is loaded.
     */
    private void updatePlayPauseButtons(boolean forcePauseState) {
        boolean needsPause = forcePauseState && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (needsPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (needsPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed stream uri; a null uri counts as
     * not new, so no fetch starts for it.
     */
    private boolean isNewHtml(String htmlUri) {
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot write system settings: it stores the
     * pending pair and explains the need; OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK button.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel button.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and then only
     * its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text color to the play, pause and stop icons and to the title and time
     * text. A value of -1 means derive it from the toolbar theme, and with no theme set the
     * previous color stays. The accent color comes from the same theme with the text color as
     * fallback.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // Find the main theme colors.
        int toolbarThemeId;
        if (toolbarTextColor == -1) {
            toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.toolbarTextColor = toolbarTextColor;
            }
        } else {
            this.toolbarTextColor = toolbarTextColor;
        }
        toolbarAccentColor = this.toolbarTextColor;
        toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarTextColor);
        }
        ImageView playIcon;
        playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        playIcon = (ImageView) findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a track to SetRingtoneService after checks that each end in a toast on failure:
     * external storage must be mounted, the index valid, the item not a live stream, and a
     * ringtone also needs telephony. The service reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        // Before we can get the ringtone, sdcard storage needs to be available.
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem soundItem = null;
                if (playlist.isValidIndex(position)) {
                    soundItem = playlist.getItem(position);
                }
                if (soundItem != null) {
                    if (soundItem.type.isLiveStream()) {
                        Toast.makeText(Radio264216.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio264216.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Radio264216.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", soundItem);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Radio264216.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio264216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio264216.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use, so it keeps working after onStop drops cached views.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a track: moves the playlist cursor, gives the playlist to the service and sends the
     * play action with the index. Nothing is sent unless the adapter has an item at the position
     * and the service reference exists. The service is started, not only bound, so playback is not
     * tied to this activity's binding.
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
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forces refreshPlaybackUi to reread the now-playing title for the new track.
            trackTitleView = null;
            // When unbound, a bind is requested and onServiceConnected refreshes the UI later;
            // when bound, the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text first so it is saved even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Checks whether the cached copy of a file is present on storage.
    private boolean cachedFileExists(String filePath) {
        // Null or empty paths and a missing cache service give false; otherwise the path is
        // resolved through the cache service's getFilePath and checked on storage.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a playlist that
        // is neither this activity's nor the same as the new one, it returns early and the service
        // keeps what it plays.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current track sits in the new list: its present
                    // index if that entry still matches the playing item, otherwise a search by
                    // item and then by uri. Example: the service is at index 4 but the playing
                    // item now sits at 6; indexOf returns 6 and the new playlist's cursor moves
                    // there.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list and
                // savePlaylistState report the same state as the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the key material.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264216_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    /**
     * False only when a TelephonyManager exists and reports no phone type; a missing manager
     * counts as telephony present. The ringtone menu item and ringtone setting depend on it.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, and callers here pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a refresh from the resource arrays: the manager receives a playlist configuration
     * with path, automatic source, current shuffle, repeat off and the class name as id, plus the
     * four resource array ids, then expands, saves and broadcasts PLAYLIST_EXPANDED. Refresh
     * progress shows until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager service to expand the master track list.
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASS + ".action.EXPAND", null, getApplicationContext(), Radio264216_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = PLAYLIST_RESOURCE_NAME;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts off here; PlaylistManagerReceiver copies the previous repeat mode onto the
        // result.
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264216_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264216_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264216_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264216_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264216_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position and runs any pending auto play. Auto play needs the service; when it
     * is not connected yet, onServiceConnected repeats the check, so whichever of the two arrives
     * second starts playback.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Update the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264216));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Get the position of the first visible list item from SharedPreferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; 0 when nothing was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play the requested track if needed.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean resetTrack = !playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as onServiceConnected: start only when the service is stopped, or
                    // paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && resetTrack)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean resetTrack = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && resetTrack)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so the flag is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode by preference order: the stored PLAYLIST_MODE name, the activity's playlist,
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                playlistMode = ShuffleMode.valueOf(modeName);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist also its player
     * state and current index. Runs in onPause and before a refresh.
     */
    private void savePlaylistState() {
        // Save the position of the first fully-visible list item in SharedPreferences.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save the current list index.
                    prefsEditor.putInt("listIndex", listIndex);
                    // Save the player state and track number.
                    if (playlist != null) {
                        PlaybackState playerState = playlist.playerState;
                        prefsEditor.putString(PREF_PLAYER_STATE, playerState.name());
                        int playerTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playerTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Compares by isSamePlaylist, so the service may hold a different object of the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime check only from API 23; older versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows refresh progress by expanding the Refresh item's action view; without a menu yet,
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void updateRefreshMenuItem() {
        // Start the refresh progress on the Refresh menu item.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Set the flag to start the progress animation when the action becomes ready.
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshAnimation() {
        // Stop the refresh progress on the Refresh menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the controls with the service when it plays this playlist: the title if not yet shown,
     * the position as time text, a one-second progress loop while playing, and the play or pause
     * button. Removing the callback before posting keeps a single loop running.
     */
    private void refreshPlaybackUi() {
        // Update the UI.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Refresh the time text.
                int curPos = audioService.getPosition();
                String durationText = "0:00";
                if (curPos != -1) {
                    durationText = TimeFormatter.format(curPos);
                }
                setTimeText(durationText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Gives the manager the current playlist and asks it to save under PLAYLIST_FILENAME; the
     * manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASS + ".action.SAVE", null, this, Radio264216_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio264216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row is played and a Play event is logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264216");
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the track index,
     * which onContextItemSelected reads back. Track info needs a non-null item, the ringtone item
     * also needs telephony, and the others follow their feature switches.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextId) {
        if (playlist != null && playlist.isValidIndex(contextId)) {
            AudioItem item = playlist.getItem(contextId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, contextId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, contextId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, contextId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission; with access granted, the saved request continues to the
     * storage permission step, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as start intents;
     * previous and next go to the service only when it plays this playlist, otherwise they just
     * move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 with no playlist.
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264216");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio264216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio264216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, showing
                // the matching message.
                ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu items by group id, with the track index in the item id. Most cases return
     * directly; play (14 and 15) and a scheduled download-and-play (11) break out to log a Play
     * event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_ID) {
            switch (item.getGroupId()) {
                // Track info: the fetching dialog opens and onPrepareDialog starts the fetch for
                // pendingTrack.
                case 6:
                    // Track info: save a reference to the item and show the "Fetching..." dialog while the metadata is retrieved.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrack = track;
                            showDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                    return true;
                // Download applies only to downloadable, non-live items: queued on the bound cache
                // service, or sent as a DOWNLOAD intent with autoplay off.
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(downloadItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                // Cancel needs the bound cache service; without it nothing is cancelled.
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Remove download deletes the cached copy directly, or through a DELETE intent
                // while the cache service is not bound.
                case 19:
                    // Remove download.
                    if (playlist != null) {
                        AudioItem uncacheItem = playlist.getItem(trackIndex);
                        if (uncacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(uncacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", uncacheItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Play.
                    playTrack(trackIndex);
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                case 16:
                    // Pause.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying) {
                            boolean isCurrent = playlist.isCurrentIndex(trackIndex);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                    }
                    return true;
                case 17:
                    // Stop.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying) {
                            boolean isCurrent = playlist.isCurrentIndex(trackIndex);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                    }
                    return true;
                // Stop download: when the row is the playing track, playback stops first; the
                // cache progress for its uri is then reset to 0 and the list redrawn, which needs
                // the bound cache service unless the row was playing.
                case 18:
                    // Stop download.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Download and play when done: a play intent for this row is wrapped in a
                // PendingIntent and given to the cache service, which can fire it after the
                // download. The play intent also carries the playlist id, the manager's action
                // prefix, the title and a pending intent for loading the stored playlist.
                case 11:
                    // Download and play when done.
                    if (playlist != null) {
                        AudioItem autoPlayItem = playlist.getItem(trackIndex);
                        if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next keep this PendingIntent
                            // and the load one from being matched to earlier ones built from equal
                            // intents.
                            int requestCode = RequestCodes.next();
                            Playlist distinctPlaylist = playlist;
                            String playTitle = autoPlayItem.title;
                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (distinctPlaylist != null) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", distinctPlaylist.id);
                            }
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264216_PlaylistManager.getActionPrefix());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", playTitle);
                            }
                            Intent loadIntent = Radio264216_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoResumeIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoResumeIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(autoPlayItem.uri, false, true, autoResumeIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", autoPlayItem.uri);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoResumeIntent);
                                    startService(cacheIntent);
                                }
                                break;
                            } else {
                                Toast.makeText(Radio264216.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    return true;
                // Ringtone, notification and alarm follow the same two steps: write-settings
                // access first, then storage permission, each step resuming the next through the
                // pending pair.
                case 1:
                    // Ringtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    return true;
                case 2:
                    // Notification sound.
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    return true;
                case 3:
                    // Alarm sound.
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                        }
                        return true;
                    }
                    return true;
                // Share sends the item's now-playing text as plain text, or the station name text
                // when that is empty.
                case 4:
                    // Share.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(Radio264216.this, sharePosition));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(Radio264216.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio264216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        return true;
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only from the play cases and a scheduled download-and-play.
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264216");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, decides auto play and
     * obtains the playlist. With the manager idle, an expandable playlist is loaded from disk
     * asynchronously, while a plain one is expanded right here from the resource arrays; with the
     * manager busy, its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264216_activity_title);
        // The control bar is a ViewStub inflated with radio_controls; NO_ID leaves the inflated
        // root's id unchanged.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are laid out by a vertical linear manager whose position savePlaylistState and
        // updatePlaylistAdapter use.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Initialize instance variables from the saved state bundle.
        boolean hasRestoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BADHTML7_HTM);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO);
            // A restored pendingTrack means a fetch was interrupted; hasRestoredTrackInfo then
            // forces a fresh playlist load with max age 0.
            if (pendingTrack != null) {
                hasRestoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(REFRESH_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }
        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra counts only on a fresh start, so recreation after rotation does not
            // replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches auto play track 0 unless opened from the notification.
        autoPlayPending = savedInstanceState == null;
        if (autoPlay) {
            autoPlayPending = false;
        }
        // While the manager is loading or expanding, no new request is made.
        if (!Radio264216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264216_track_types, R.array.Radio264216_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the Refresh item in the menu for playlists that the
                // manager builds.
                needRefreshAction = true;
                // Load the playlist from disk.
                loadPlaylist(showingTrackInfo || hasRestoredTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Expand the playlist in the current thread.
                PlaylistExpander expander = new PlaylistExpander(this);
                // Plain playlist: built synchronously from the four resource arrays with the
                // stored shuffle mode and repeat off, then shown at once.
                expander.path = PLAYLIST_RESOURCE_NAME;
                PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio264216_track_files, R.array.Radio264216_track_titles, R.array.Radio264216_track_descriptions, R.array.Radio264216_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updatePlaylistAdapter();
            }
        } else {
            // Busy manager: on a fresh start the expandable flag is computed so the Refresh item
            // shows, and an expansion already running shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264216_track_types, R.array.Radio264216_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264216_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        rotation = display != null ? display.getRotation() : -1;
        // -1 makes applyToolbarColors derive the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo so it is not reopened after recreation; cancelling the fetching dialog
     * cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Track Info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(Radio264216.this)).setTitle(R.string.track_info_dialog_title)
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
                return dialog;
            case DIALOG_FETCHING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio264216.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel leaves the pending track and dialog
                        // state alone.
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins Share to the action bar when enabled, keeps Refresh only when needRefreshAction is set,
     * and starts deferred refresh progress now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Set the share action button if enabled.
        if (showShareAction) {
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
        // Get the Refresh menu item if enabled.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Repeat items need a playlist; the shuffle items take effect but leave handled
     * false, so the base class also sees them. Refresh saves the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track message for this screen.
            case R.id.goto_current_track:
                Toast.makeText(Radio264216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264216");
                handled = true;
                break;
            case R.id.share:
                // Build the share text based on what is playing.
                String shareText = "";
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track text and adding the uri of a remote item; otherwise from
                // the playlist's current item; otherwise from the station name. Example: service
                // text Song on remote stream U gives the listening_to text for Song followed by U.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(Radio264216.this, sharePosition));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        pausedForRetain = false;
    }

    /**
     * Fills managed dialogs before they show. For track info, each optional section of heading,
     * divider and text shows only when its text is non-empty. For the fetching dialog the fetch
     * for pendingTrack starts here: stream statistics for live streams, file metadata for assets,
     * remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem audioItem;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title falls back to the track_has_no_title text.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // SHOUTcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_FETCHING_TRACK_INFO:
                // The fetch result replaces this dialog with the info dialog through showTrackInfo
                // or the listener below.
                audioItem = pendingTrack;
                if (audioItem != null) {
                    final AudioItem finalAudioItem = audioItem;
                    // A live stream whose uri last returned no info is not fetched again; the
                    // dialog opens with StreamInfo.empty() instead.
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last fetch failed opens the info dialog straight away
                        // with empty stream info.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo trackInfo) {
                                    showTrackInfo(finalAudioItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Error codes -3 and -1 record the uri so the next request
                                    // skips the fetch; other codes leave it eligible.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = finalAudioItem.uri;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            fetchTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        // Listener for file metadata: title and description come from the item,
                        // artist, album and year from the result, with empty strings when the
                        // result is null.
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                fetchTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                            trackInfoTitle = finalAudioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoDescription = finalAudioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }

                        };
                        if (audioItem.isAsset()) {
                            // Get the metadata from the audio file.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            fetchTask = assetInfoTask;
                            try {
                                // The asset path is the playlist folder, a slash and the item uri,
                                // or the uri alone without a folder. Example: folder audio and uri
                                // a.mp3 open audio/a.mp3.
                                String filename = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // Opening the asset failed, so the fetch state is cleared and the
                                // dialog replaced by an error toast.
                                e.printStackTrace();
                                fetchTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                            Toast.makeText(Radio264216.this, R.string.error_could_not_fetch_asset_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get the metadata from the online file.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            fetchTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the dialog is dismissed
                    // with an error message.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                Toast.makeText(Radio264216.this, R.string.error_no_track_item_for_metadata, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }
                break;
            default:
                break;
        }   // end switch
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound save after the permission dialog; empty results mean the request was
     * cancelled. The pending pair is cleared on every path, so a result is applied at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Returning to a stopped activity with an expandable playlist: AdManager.refresh runs and the
     * manager's last status picks the action, EXPANDED expanding again and SAVED reloading with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Get the playlist status.
            PlaylistStatus playlistStatus = Radio264216_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a retained configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state for onCreate. While the info dialog is open, its scroll
     * position is read so the restored dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(PENDING_TRACK_INFO, pendingTrack);
        }
        outState.putString(BADHTML7_HTM, lastBadHtml);
        outState.putBoolean(TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is active or pending, registers
     * the three receivers if they are not registered, and refreshes the controls for a service
     * that may already be bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Save a reference to the audio player type.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the audio service.
        if (!serviceBound && !bindRequested) {
            // Start the audio service.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; player type 3 matches the value used
            // by every hand-over in this class.
            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, Radio264216.this, AudioService.class);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcasts.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(PLAYLIST_MANAGER_CLASS + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcasts.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is busy, unbinds,
     * unregisters the receivers, stops blinking and the progress loop, drops cached views and
     * hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist.
        if (playlistExpandable) {
            if (!Radio264216_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache sync is cancelled with interruption, so its loops stop and its result is
        // not applied.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbind the audio service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkController.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The title view and seek bar are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    /**
     * Called with the palette swatch: -1 means no color, which leaves the control bar background
     * as it is; the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int textColor) {
        if (lightVibrantColor == -1) {
        } else {
            toolbarColor = lightVibrantColor;
            LinearLayout windowView = (LinearLayout) findViewById(R.id.music_controls);
            if (windowView != null) {
                windowView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring them unless the service is
     * connected and playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filter on UI events.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; an unknown or missing name makes valueOf
                // throw.
                PlaybackState playerState = PlaybackState.valueOf(stateName);
                // Update the UI.
                switch (playerState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        // Update the track title in case it changed.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Update the Play and Pause buttons.
                        updatePlayPauseButtons(true);
                        // Stop blinking the time.
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Reset the time.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing: refreshPlaybackUi also restarts the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking the time.
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the time.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the position and buttons, stops blinking and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        // Reset the seek bar and the time text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Update the Play and Pause buttons.
                        updatePlayPauseButtons(false);
                        // Stop blinking the time.
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Notify the adapter so it can show the current state for the track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw so each track's state marker follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the UI.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the broadcast data.
                String updatedText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the player is stopped, a real text is
                // replaced by an empty title unless the no_track text is shown.
                if (updatedText == null || updatedText.length() == 0) {
                    updatedText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        // The player is stopped: replace the title with an empty string
                        // unless the current title is already the "no track" text.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            updatedText = "";
                        }
                    }
                }
                setTrackTitle(updatedText);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives Intent broadcasts from the SetRingtoneService.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache statuses for every playlist item with the files on
     * storage and with the player, through the radio reference. doInBackground returns whether any
     * status changed, and onPostExecute redraws the list only for a change on a task that was not
     * cancelled. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264216 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist syncPlaylist = radio.playlist;
            boolean updated = false;
            if (syncPlaylist != null && radio.audioCacheService != null) {
                // stillCached requires allowCache, which follows the Wi-Fi state, so off Wi-Fi a
                // cached entry is treated as having no file; allowQueue decides whether queued
                // downloads are queued again.
                boolean allowCache = NetworkState.isWifi();
                boolean allowQueue = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean cachePlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one.
                    AudioItem currentItem = cachePlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int len = radio.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playItem = radio.playlist.getItem(i);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            boolean playingFile = playItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isAvailable(uri)) {
                                // Correct the state if the status indicates the file is (still) cached but the file is missing.
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A cached entry without its file is unmarked; a DOWNLOADED entry
                                // becomes cached if its file exists, or returns to NONE.
                                if (cacheItem.cached) {
                                    boolean stillCached = allowCache && radio.cachedFileExists(cacheItem.fileName);
                                    if (!stillCached) {
                                        // File is gone so update the status.
                                        radio.audioCacheService.markCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean stillCached = allowCache && radio.cachedFileExists(cacheItem.fileName);
                                    if (stillCached) {
                                        radio.audioCacheService.markCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued items that are downloadable and not live are queued again
                                // when downloads are allowed; a PLAYING or STREAMING item the
                                // player is not on becomes STOPPED.
                                if (allowQueue && state == CacheState.QUEUED) {
                                    // Queue the download again.
                                    if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(playItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !(cachePlaying && playingFile)) {
                                    // The player is not playing this item so it is stopped.
                                    radio.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Mirror the player's state on the item it is playing.
                            if (cachePlaying && playingFile) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same rules as above and
                    // no player states.
                    int len = radio.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playItem = radio.playlist.getItem(i);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            if (radio.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (allowCache && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.markCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged pass leaves the list as it is.
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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

    /**
     * Applies results from the playlist manager service. On LOADED and EXPANDED the manager's
     * playlist replaces the activity's, with repeat kept from the replaced playlist and shuffle
     * taken from getPlaylistMode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both put the current repeat mode and stored shuffle mode on the new
         * playlist, pass it to the service with syncServicePlaylist and rebind the list.
         * samePlaylist is computed before the swap: true when the service has no playlist or plays
         * the old one, and then the service gets the new object directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist mgrPlaylist = Radio264216_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Replace the audio service's playlist if needed.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // After a load the playlist is saved back through the manager, and a paused
                    // player on this playlist restarts blinking.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        // If the player is paused, start the blink controller.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No stored playlist could be loaded, so it is built from the resource arrays.
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist mgrPlaylist = Radio264216_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Replace the audio service's playlist if needed.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress ends whether or not the manager returned a playlist.
                hideRefreshAnimation();
            } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((PLAYLIST_MANAGER_CLASS + ".broadcast.ERROR").equals(action)) {
                // The error status comes as a PlaylistStatus name; only an expansion error ends
                // refresh progress, while save and load errors change nothing here.
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
