/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, sending it play, pause, stop, next and previous intents and reflecting its
 * state from local broadcasts. On create the playlist is either built straight from resource
 * arrays or, when it needs expanding, requested from Radio264540_PlaylistManager, whose LOADED or
 * EXPANDED broadcasts replace the list, hand it to the service and redraw the rows. onStart binds
 * the service and registers the receivers, and onStop unbinds, unregisters and may save the
 * playlist. Setting a track as ringtone, notification or alarm sound passes through a
 * write-settings screen and a storage permission request before SetRingtoneService starts, and
 * track details go from a progress dialog through a background task into an info dialog.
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
 * The activity serves as the click listener for the control buttons and as both list callbacks of
 * AudioListAdapter; updatePlaylistView passes this same instance into the adapter for each role.
 */
public class Radio264540 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it with the "material" key
     * whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch gives one.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and the receivers can compare it against the no_track
     * string.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and set to null in onDestroy; every use null-checks
     * it, because clicks and broadcasts can arrive before the service is connected.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, from onStart to onStop; the null check in onStart keeps a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; the download, queue and delete actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent whenever this
     * is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts reach only receivers in this process; obtained in onCreate before onStart
     * registers anything with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A running cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and applied after
     * the description is laid out; reset to 0 for each freshly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2; a null or empty value hides that
     * section, heading and divider included, in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending, so
     * onSaveInstanceState stores it and onCreate treats it as track info to restore.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch behind dialog 3; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl to decide whether stream details must be fetched again; volatile
     * because it is read from task callbacks as well as the main thread.
     */
    volatile String lastUrl;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding; it selects
     * loading through the playlist manager over building the list directly, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create that was not launched from a notification; whichever of
     * onServiceConnected or updatePlaylistView first has both a playlist and a service consumes it
     * and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action is removed;
     * the refresh animation is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation that was requested before refreshItem existed; onCreateOptionsMenu
     * replays it and it survives recreation through the saved bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling, and
     * used to decide whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it can be replaced by the service's own instance when both are
     * the same playlist, so the screen and the player then share one current index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheHolder;
    /**
     * The control views are looked up lazily with findViewById; onStop and playTrack reset
     * titleView, and onStop resets seekBar, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int radioId = -1;
    /**
     * Action waiting for permissions, 1 ringtone, 2 notification sound, 3 alarm sound, with the
     * list position it applies to; -1 in both means nothing is pending. They must outlive the
     * settings screen and the permission dialog, so they are fields rather than locals.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so each new message updates the same Toast.
     */
    private Toast toast = null;
    /**
     * Initial colours that applyToolbarColors overwrites with the icon and accent colours it
     * derives.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, which keeps a second bind from starting while one is
     * in flight. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share item stays in the toolbar or is removed from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Blink phase; the blink runnable shows or hides the time according to it and then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to touch
     * dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh create, or -1; consumed together
     * with autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, refreshes the controls, then reconciles the screen's
     * playlist with the one the service already holds before any autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is taken from the binder's serviceReference; the null checks below allow
            // for audioService still being null after this.
            Radio264540.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio264540.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so the title, time
            // and play or pause button reflect the service's state straight away.
            Radio264540.this.updatePlaybackUi();
            // Only the paused state of this screen's own list blinks the time; a paused list from
            // another screen leaves it steady.
            if (Radio264540.this.audioService != null && Radio264540.this.isPlayingThisPlaylist()
                    && Radio264540.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio264540.this.startBlinking();
            }
            // Reconciliation needs both lists. If the service holds a non-empty list that is the
            // same playlist, the screen adopts the service's instance so both share index and
            // state; a different non-empty list is left alone; an empty or missing one is replaced
            // by this screen's list.
            if (Radio264540.this.playlist != null && Radio264540.this.audioService != null) {
                Playlist latestPlaylist = Radio264540.this.audioService.getPlaylist();
                if (latestPlaylist != null && latestPlaylist.size() != 0) {
                    if (Radio264540.this.playlist.isSamePlaylist(latestPlaylist)) {
                        Radio264540.this.playlist = latestPlaylist;
                        // The value 3 is written to playerType wherever this screen hands a list
                        // to the service, and the same value goes in the PLAYER_TYPE extra of its
                        // intents.
                        Radio264540.this.audioService.playerType = 3;
                        Radio264540.this.audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted instance so the rows show the
                        // service's current index and state.
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Radio264540.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(latestPlaylist);
                        }
                    }
                } else {
                    Radio264540.this.audioService.setPlaylist(Radio264540.this.playlist);
                    Radio264540.this.audioService.playerType = 3;
                    Radio264540.this.audioService.setAutoPlay(false);
                }
                // A track requested through the AutoPlayTrack extra takes precedence over the
                // start-of-list autoplay. Both flags are cleared so neither fires again from
                // updatePlaylistView. As there, autoplay fires only when the service is stopped,
                // or paused on a list other than this one.
                boolean inPlaylist = Radio264540.this.playlist.isSamePlaylist(Radio264540.this.audioService.getPlaylist());
                // Worked cases: service stopped gives true; paused on this same list gives false,
                // so an autoplay never replaces a track the user paused here; paused on another
                // screen's list gives true.
                boolean mayPlay = Radio264540.this.audioService.isStopped() || Radio264540.this.audioService.isPaused() && !inPlaylist;
                if (Radio264540.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Radio264540.this.playTrack(Radio264540.this.autoPlayTrack);
                    }
                    Radio264540.this.autoPlayTrack = -1;
                    Radio264540.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio264540.this.autoPlayOnStart) {
                    if (mayPlay) {
                        Radio264540.this.playTrack(0);
                    }
                    Radio264540.this.autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio264540.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service is stored, told which cache file to use, and asked to load this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Radio264540.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio264540.this.cacheBound = true;
            Radio264540.this.audioCacheService.selectFile("audio_cache.dat");
            Radio264540.this.audioCacheService.requestLoad("Radio264540_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio264540.this.cacheBound = false;
            // Without the cache service the loader is dropped as well.
            Radio264540.this.cacheHolder = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio264540.this.timeView != null) {
                Radio264540.this.timeView.setVisibility(Radio264540.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Radio264540.this.timeVisible = !Radio264540.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and writes it to the seek bar, when
     * present, and the time label; a position of -1 shows as 0:00. The chain ends by itself once
     * the service stops playing, and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio264540.this.audioService != null) {
                if (Radio264540.this.seekBar != null) {
                    int position = Radio264540.this.audioService.getPosition();
                    if (position != -1) {
                        Radio264540.this.seekBar.setProgress(position);
                        Radio264540.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio264540.this.seekBar.setProgress(position);
                        Radio264540.this.setCurrentTime("0:00");
                    }
                    if (Radio264540.this.audioService.isPlaying()) {
                        // The repost goes on the seek bar here and on the time label below, so
                        // onStop removes the callback from both views.
                        Radio264540.this.seekBar.postDelayed(Radio264540.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio264540.this.audioService.getPosition();
                if (position != -1) {
                    Radio264540.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Radio264540.this.setCurrentTime("0:00");
                }
                if (Radio264540.this.audioService.isPlaying()) {
                    Radio264540.this.timeView.postDelayed(Radio264540.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item, always wrapped in the listening_to string even when the
     * text is empty. With title Song, album empty, artist Band and year 1999 the inner text is
     * "Song (Band, 1999)"; with album LP it is "Song (LP, Band, 1999)"; with only the year it is
     * "Song (1999)". With no title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; the title then stays the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item gets its uri appended after a space, so a listener can follow the
                // share text to the stream.
                playingText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    playingText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, playingText);
    }

    /**
     * Runs the pending ringtone, notification or alarm action once storage writing is allowed. The
     * pending pair is stored first because the dialog callbacks and onRequestPermissionsResult
     * read it from the fields. Granted runs the action now; otherwise a rationale dialog or a
     * direct request follows.
     */
    private void ensureStoragePermission(int pendingPermissionRequest, int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Positive asks the system for the permission; negative, any other button
                        // and cancelling all drop the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio264540.this.pendingPermissionRequest = -1;
                                Radio264540.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action number 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to the ringtone type.
                                ActivityCompat.requestPermissions(Radio264540.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio264540.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio264540.this.pendingPermissionRequest = -1;
                                Radio264540.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264540.this.pendingPermissionRequest = -1;
                        Radio264540.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingPermissionRequest);
            return;
        }
        // Action 3 maps to ringtone type 4, which getRingtoneTypeName names the alarm sound; 1 and
        // 2 pass through unchanged.
        switch (pendingPermissionRequest) {
            case 1:
                this.setAsRingtone(pendingTrackIndex, 1);
                break;
            case 2:
                this.setAsRingtone(pendingTrackIndex, 2);
                break;
            case 3:
                this.setAsRingtone(pendingTrackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only on this granted path; the other paths leave the pair for the dialog or the
        // permission result.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than the given
     * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.action.LOAD", null, this,
                Radio264540_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264540_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Finishes a stream info fetch: the pending task and item are dropped before posting, so
     * saving state meanwhile no longer records a fetch in progress. The dialogs are then switched
     * on the handler's thread, progress dialog 3 removed and info dialog 2 shown from freshly
     * filled fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio264540.this.removeDialog(3);
                    Radio264540.this.fillStreamTrackInfo(item, streamInfo);
                    Radio264540.this.trackInfoScrollY = 0;
                    Radio264540.this.showingTrackInfo = true;
                    Radio264540.this.showDialog(2);
                    Radio264540.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, which can be a different
     * object, then stores the mode name under PLAYLIST_MODE, which getPlaylistMode reads first.
     * The toast appears only for a non-empty message, so the menu paths that pass null stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist latestPlaylist;
        if (this.audioService != null) {
            latestPlaylist = this.audioService.getPlaylist();
        } else {
            latestPlaylist = null;
        }
        if (latestPlaylist != null) {
            latestPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a following getPlaylistMode already sees the new
                // name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, which goes to the service through its
     * setter and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. The empty info is recognised by reference
     * comparison with StreamInfo.empty(). With item title Station and song title Tune the title
     * becomes Station, a blank line, then Tune; with no song title it stays Station.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // Five lines: online or offline by whether status is non-zero, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so those sections are emptied and
        // onPrepareDialog hides them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service holds this screen's list, so a list playing from another screen shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise asks the
     * service for the full path and checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null url never counts as new; while lastUrl is null any non-null url does.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastUrl);
    }

    /**
     * Explains the need for the write-settings permission, then on OK opens the system screen for
     * this package with request code 50; onActivityResult continues from there with the same
     * pending pair.
     */
    private void requestWriteSettingsPermission(int pendingPermissionRequest, int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio264540.this.pendingPermissionRequest = -1;
                        Radio264540.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio264540.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio264540.this.pendingPermissionRequest = -1;
                        Radio264540.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio264540.this.pendingPermissionRequest = -1;
                Radio264540.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. If the service holds no list, the
        // new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist latestPlaylist = this.audioService.getPlaylist();
            if (latestPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's current list, the current
                // track is carried into the new list, but only if the service's list is the same
                // playlist as the new one; a different playlist belongs to another screen and is
                // left untouched by returning.
                if (!latestPlaylist.matches(this.playlist)) {
                    if (!latestPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = latestPlaylist.getCurrentIndex();
                    // The service's index is kept only when its item is the item the service is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri, giving -1 when it is absent.
                    if (index == -1 || !AudioItem.areSame(latestPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves its current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list reports the same playback state as the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the text colour of the toolbar theme is used when the
     * theme attribute resolves, and otherwise the previous icon colour stays. The accent colour
     * comes from the same theme with the icon colour as its fallback. The icon colour then tints
     * the play, pause and stop buttons and colours the title and time text.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarIconColor = color;
            }
        } else {
            this.toolbarIconColor = color;
        }
        this.toolbarAccentColor = this.toolbarIconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.toolbarIconColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarIconColor);
        }
        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarIconColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the
     * position holds an item, that it is not a live stream, and, for ringtone type 1, that the
     * device has a phone; each failure shows a long toast and stops. Success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time label up on first use; without it the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * The list's current index is set first, even when the adapter has no row there or no service
     * is bound, in which case nothing plays. Otherwise the list goes to the service and a play
     * intent carries the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? audioListAdapter.getItem(index) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi look the view up again and write the
            // service's fresh now-playing text, since it only writes the title while titleView is
            // null.
            this.titleView = null;
            // When not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls; a bound service is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Stores the text before the view lookup, so it is saved even while the controls are missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Types 1, 2 and 4 name ringtone, notification sound and alarm sound; any other value throws
     * IllegalArgumentException. setAsRingtone is called with only these three values.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources in the background: a base list with the resource path,
     * automatic source, the stored shuffle mode, repeat off and the class name as id is handed to
     * the manager, then EXPAND names the four resource arrays. The manager saves after expanding,
     * and its PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio264540_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264540/radio_playlist_1041433_437239_264540";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same id as the list built directly in onCreate.
        builder.id = this.getClass().getName();
        Radio264540_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264540_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264540_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264540_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264540_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264540_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, or swaps the
     * list into the existing one; then scrolls to the row stored by savePosition.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio264540));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Mirrors the autoplay in onServiceConnected for the case where the list arrives after the
        // service; a requested track wins over starting at track 0, and both flags are cleared
        // once a service and list are present.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean inPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !inPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean inPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !inPlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences shared under one file name, separate from this activity's own
     * getPreferences file; the shuffle and repeat modes live here.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: stored name, then the screen's list, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            String modeName = audioPreferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), with the list's
     * player state and current track in this activity's preferences; updatePlaylistView scrolls
     * back to that row.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, this screen has a list, and the service's list is the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The time is forced visible after stopping, since the timer may have stopped in its hidden
     * phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE, as on devices
     * without telephony, returns false and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the spinner; before the menu exists the request is
     * recorded in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshPending = pending;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the spinner if the item exists; pending requests are dropped either way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Does nothing unless the service plays this screen's list. The progress updater's earlier
     * post is removed before reposting, so at most one chain ticks each second instead of two.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // Example: a position of -1 shows 0:00; otherwise TimeFormatter formats the
                // service position.
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever list setCurrentPlaylist last received, so it is set to this
     * screen's list just before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.action.SAVE", null, this,
                Radio264540_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264540_playlist.json");
        Radio264540_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative positions are ignored; a valid one plays that row and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264540");
    }

    /**
     * Group ids mark the action, 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, and
     * each entry's item id is the row position, which onContextItemSelected reads back. Track info
     * is offered only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264540_activity_title);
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
        // Class names of possible parent screens, read from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and an
     * action is pending, the storage permission step follows; otherwise the pending action is
     * dropped. super runs for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop do nothing until the service is bound. Play hands over the list and
     * starts the current track, or track 0 when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264540");
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // With the service playing this list, previous and next are sent to the service;
                // otherwise only the screen's list cursor moves and the rows redraw, without
                // starting playback.
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles by the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode
                    // becomes SEQUENTIAL.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or repeat
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to super. Group 6 opens track info; groups 1 to 4 start the ringtone,
     * notification, alarm and share actions; groups 11 to 19 drive downloads and playback of a
     * row; other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                int changed = 0;
                groupSwitch:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // With settings writable the storage permission step follows directly;
                            // otherwise the write-settings screen comes first, and
                            // onActivityResult continues the chain.
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.ensureStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = this.buildNowPlayingText(selected);
                                    // Falls back to the station name when the item text is empty.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, StationNames.getName(this, this.radioId))
                                            : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Downloading applies only to downloadable items that are not
                                    // live streams.
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(). The play intent carries the track,
                                        // player type, playlist id, manager prefix and title, plus
                                        // a PendingIntent that loads this screen's playlist file.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio264540_PlaylistManager.getId());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio264540_PlaylistManager.createLoadIntent(this,
                                                "Radio264540_playlist.json");
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With a bound cache service the download starts
                                            // directly with the play PendingIntent; otherwise
                                            // AudioCacheService is started with a DOWNLOAD intent
                                            // carrying the uri, autoplay true and the same
                                            // PendingIntent. Either way the inner switch ends and
                                            // the Play event is logged.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true,
                                                        playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // PendingIntent.getService returned null, so nothing is
                                        // downloaded.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Queues the download without autoplay, through the bound
                                        // service or a DOWNLOAD intent with autoplay false.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // list the service is playing.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groupSwitch;
                            case 18:
                                // When the row is the service's current track, playback is stopped
                                // and its saved progress reset to 0; another row only has its
                                // progress reset, which needs the cache service. The rows redraw
                                // when something changed.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = 1;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                        changed = 1;
                                    }
                                    if (changed != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            case 19:
                                // Deletes the cached file of the row through the bound service or
                                // a DELETE intent.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached by the download-and-play case and by groups 14 and 15, which log
                        // a Play event.
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264540");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // The item is kept for onPrepareDialog, which starts the fetch each time
                    // dialog 3 is shown.
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls are inflated and wired before any state restore writes the
     * title, the recycler is ready before updatePlaylistView can run, and the saved flags decide
     * how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264540_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated controls keep the id from their own
            // layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflating the stub yields no view it is hidden; the control lookups below then
            // find nothing and their setup is skipped.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip measuring its own
        // size on each notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending, and
        // it later chooses the zero max age for loading.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // lastUrl is restored from the key LastBad7Html, the key onSaveInstanceState writes.
            this.lastUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh create, so recreation after
            // rotation does not play the track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // If the manager is idle, an expandable list is loaded with a maximum age of 86400000 ms,
        // that is 24 hours, or with 0 when track info is being restored; a non-expandable list is
        // built from the resource arrays at once. If the manager is busy its broadcast, received
        // after onStart, delivers the list.
        if (!Radio264540_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264540_track_types,
                    R.array.Radio264540_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264540/radio_playlist_1041433_437239_264540";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Radio264540_track_files, R.array.Radio264540_track_titles,
                        R.array.Radio264540_track_descriptions, R.array.Radio264540_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264540_track_types, R.array.Radio264540_track_files);
            }
            if (Radio264540_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the toolbar theme colours until the swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs, created once per id until removeDialog: 2 shows the track info view, and
     * its OK button or cancelling clears showingTrackInfo; 3 is the progress dialog during a
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio264540.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264540.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) creates it anew and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio264540.this.trackInfoTask != null) {
                            Radio264540.this.trackInfoTask.cancel(true);
                            Radio264540.this.trackInfoTask = null;
                            Radio264540.this.trackInfoItem = null;
                            Radio264540.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only when
     * needed, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays in the toolbar.
        if (this.shareMenuShown) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a three-argument menu setup of the base activity.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The task is cancelled before the service reference is dropped, so a late callback finds no
     * pending item.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether super also gets the item: 1 consumes it, 0 passes it on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Reports no current track for every tap.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so updatePlaylistView returns to
                // the same row when the expanded list arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264540");
                handled = 1;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // then appends the uri of a remote current item after a space; without a service
                // track it builds text from the list's current item, and the station name is the
                // last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.radioId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle mode is applied, but handled stays 0, so super.onOptionsItemSelected
                // also receives these two items.
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            // Stop is consumed even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The scroll position is stored on each pause for updatePlaylistView to restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retained = false;
    }

    /**
     * For dialog 2 each section shows its heading, divider and text when its field is non-empty
     * and hides all three otherwise. For dialog 3 a fetch starts for trackInfoItem, or the
     * progress dialog is removed when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // dialog lays out its content; an earlier scrollTo would have nothing to
                        // scroll yet.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio264540.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Set by the context menu, or restored from the bundle, so a fetch interrupted by
            // recreation starts again here.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stream details are fetched only when the URL differs from lastUrl. A
                    // repeated URL shows the dialog straight away with StreamInfo.empty(), which
                    // means no listener or bitrate section.
                    if (this.isNewUrl(item.uri)) {
                        this.trackInfoItem = item;
                        // The result arrives through showTrackInfo, which replaces the progress
                        // dialog with dialog 2.
                        StreamInfoTask.TrackListener streamCallback = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                Radio264540.this.showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onStreamInfo follows with the empty info.
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        // The task runs on a background thread; its fields are cleared in
                        // showTrackInfo.
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // StreamInfo.empty() leaves the listener and bitrate section out of the
                    // dialog.
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoListener metadataCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A file that can't be read has no tags.
                        final String title = info != null ? info.title : null;
                        // Without info the title falls back to the item title and album, artist
                        // and year are empty, which hides those sections.
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        // Cleared before posting, so a state save in between does not restart the
                        // fetch.
                        Radio264540.this.trackInfoTask = null;
                        Radio264540.this.trackInfoItem = null;
                        if (Radio264540.this.handler != null) {
                            Radio264540.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio264540.this.removeDialog(3);
                                    Radio264540.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Radio264540.this.trackInfoAlbum = album;
                                    Radio264540.this.trackInfoArtist = artist;
                                    Radio264540.this.trackInfoYear = year;
                                    Radio264540.this.trackInfoShoutcast = "";
                                    Radio264540.this.trackInfoDescription = item.description;
                                    Radio264540.this.trackInfoScrollY = 0;
                                    Radio264540.this.showingTrackInfo = true;
                                    Radio264540.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read from the app's assets; other items are fetched by uri with
                // RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String location = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio264540.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, so the progress dialog is removed after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio264540.this.removeDialog(3);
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
     * Codes 1 to 3 come from ensureStoragePermission and map to ringtone types 1, 2 and 4. The
     * pending pair is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted. The action runs only
                // when the first result is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from the stopped state with an expandable list: an EXPANDED status expands again, a
     * SAVED status reloads with a 24 hour maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264540_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's data.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is read live from
     * the dialog's scroll view while it is showing; otherwise the stored value is kept out of the
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding and receiver registration are guarded, so a start after an incomplete stop does not
     * bind or register twice. The bind intent carries the START action and player type 3.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls from the service, which does nothing until the connection
        // arrives.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds, unregisters the receivers and stops the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio264540_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        this.stopBlinking();
        // The progress updater may be posted on either view, so it is removed from both.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        // The title view and seek bar are looked up again after restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar colour as it is; the icon colour, which may also
     * be -1, goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Applies playlist manager results: a loaded or expanded list replaces the screen's list, is
     * synced into the service and redrawn; a list not found triggers expansion; an ERROR broadcast
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceUsesPlaylist = false;
            if (loaded) {
                // Whether the service was using this screen's list is decided before the swap,
                // since afterwards playlist points to the new object; a service without a list
                // counts as using it.
                if (Radio264540.this.audioService != null
                        && (Radio264540.this.audioService.getPlaylist() == null
                        || Radio264540.this.audioService.getPlaylist().isSamePlaylist(Radio264540.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                // Repeat carries over from the current list.
                Playlist.RepeatMode repeatMode = Radio264540.this.playlist != null && Radio264540.this.playlist.repeatMode != null ? Radio264540.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio264540.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio264540_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio264540.this.playlist = loadedPlaylist;
                    // A loaded list starts with the current repeat and shuffle modes.
                    Radio264540.this.playlist.repeatMode = repeatMode;
                    Radio264540.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the current track into the new list before the
                    // adapter redraws, so the playing row stays marked.
                    Radio264540.this.syncServicePlaylist(Radio264540.this.playlist);
                    Radio264540.this.updatePlaylistView();
                    // Only the loaded list is saved here; an expanded list has already been saved
                    // by the manager, as EXPAND asks for saving after expanding.
                    Radio264540.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio264540.this.audioService.setPlaylist(Radio264540.this.playlist);
                        Radio264540.this.audioService.playerType = 3;
                    }
                    Radio264540.this.updatePlaybackUi();
                    // A freshly loaded list whose track is paused blinks the time as in
                    // onServiceConnected.
                    if (Radio264540.this.audioService != null && Radio264540.this.isPlayingThisPlaylist()
                            && Radio264540.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264540.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio264540.this.expandPlaylist();
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio264540.this.audioService != null
                        && (Radio264540.this.audioService.getPlaylist() == null
                        || Radio264540.this.audioService.getPlaylist().isSamePlaylist(Radio264540.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                // Repeat carries over from the current list.
                Playlist.RepeatMode repeatMode = Radio264540.this.playlist != null && Radio264540.this.playlist.repeatMode != null ? Radio264540.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio264540.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio264540_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio264540.this.playlist = expandedPlaylist;
                    Radio264540.this.playlist.repeatMode = repeatMode;
                    Radio264540.this.playlist.shuffleMode = shuffleMode;
                    Radio264540.this.syncServicePlaylist(Radio264540.this.playlist);
                    Radio264540.this.updatePlaylistView();
                    if (serviceUsesPlaylist) {
                        Radio264540.this.audioService.setPlaylist(Radio264540.this.playlist);
                        Radio264540.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager delivered no list.
                Radio264540.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED and other actions end
            // here.
            if (!"com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264540.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // A status string that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio264540.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Applies AudioService broadcasts to the controls; every broadcast is ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio264540.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, since Enum.valueOf rejects null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button with the service's now-playing text and
                    // resets progress to 0:00.
                    case Preparing:
                        if (Radio264540.this.audioService != null) {
                            Radio264540.this.setTrackTitle(Radio264540.this.audioService.getNowPlayingText());
                        }
                        Radio264540.this.updatePlayPauseButtons(true);
                        Radio264540.this.stopBlinking();
                        if (Radio264540.this.seekBar != null) {
                            Radio264540.this.seekBar.setProgress(0);
                        }
                        Radio264540.this.setCurrentTime("0:00");
                        break;
                    // Stopped shows play, resets progress and clears the title unless it shows
                    // no_track.
                    case Stopped:
                        Radio264540.this.resetProgress();
                        Radio264540.this.updatePlayPauseButtons(false);
                        Radio264540.this.stopBlinking();
                        if (Radio264540.this.statusText != null
                                && !Radio264540.this.statusText.equals(Radio264540.this.getString(R.string.no_track))) {
                            Radio264540.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the once-a-second
                    // progress updater.
                    case Playing:
                        Radio264540.this.updatePlaybackUi();
                        Radio264540.this.updatePlayPauseButtons(true);
                        Radio264540.this.stopBlinking();
                        break;
                    case Paused:
                        Radio264540.this.updatePlayPauseButtons(false);
                        Radio264540.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw for each state change so the row icons follow the player.
                RecyclerView.Adapter adapter = Radio264540.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek position from the broadcast, 0 when absent, goes to the seek bar when present
            // and to the time label.
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio264540.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264540.this.seekBar.setProgress(seekPosition);
                    Radio264540.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                Radio264540.this.setCurrentTime(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; text arriving while the service is
                // stopped and the title is not no_track is blanked, so a stopped player shows no
                // stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio264540.this.audioService != null
                            && Radio264540.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio264540.this.statusText != null
                            && !Radio264540.this.statusText.equals(Radio264540.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio264540.this.getString(R.string.no_track);
                }
                Radio264540.this.setTrackTitle(nowPlayingText);
                return;
            }
            // ERROR broadcasts show their message as the title; TRACK_CHANGED makes no change
            // here.
            if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio264540.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(), as doInBackground dereferences it without a check.
         */
        Radio264540 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Each step needs both a playlist and the cache service; the loops check isCancelled
            // before every row, so cancelling in onStop ends the scan early.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // The network state is read once per run and applies to every row.
                boolean isAnyNetworkConnected = NetworkState.isDownloadAllowed();
                boolean isUnmeteredNetworkConnected = NetworkState.isWifi();
                if (this.activity.audioService != null) {
                    // When another list is playing, the current item is AudioItem.empty() and
                    // inPlaylist is false, so no row gets a playing state.
                    boolean inPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = inPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String location = item.uri;
                            boolean matchesLinkAndPosition = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(location)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    // A cached row loses its cached mark when isDownloadAllowed()
                                    // is false or its file is gone.
                                    if (!(isAnyNetworkConnected && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.markCached(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isAnyNetworkConnected && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(location, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On an unmetered network, rows still QUEUED are queued again if
                                // downloadable and not live.
                                if (isUnmeteredNetworkConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inPlaylist || !matchesLinkAndPosition)) {
                                    this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other service state leaves the row
                            // unchanged.
                            if (inPlaylist && matchesLinkAndPosition) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached marks are reconciled, with the same rules
                    // as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String location = item.uri;
                            if (this.activity.audioCacheService.containsItem(location)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (isAnyNetworkConnected && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.markCached(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isAnyNetworkConnected && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(location, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // changed tells onPostExecute whether the rows must redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread after doInBackground and redraws the rows only when
            // something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
