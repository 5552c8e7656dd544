/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while AudioCacheService handles downloads and Radio265018_PlaylistManager loads, expands and
 * saves the playlist. onCreate builds the controls and the playlist, either from resource arrays
 * or through the manager; onStart binds the player service and registers three local receivers,
 * which onStop unregisters after saving and unbinding. Service callbacks and broadcasts update
 * buttons, title, time text, blinker and a one-second progress loop, but only while the service
 * holds this activity's playlist. Context and options menus route playback, share, cache and
 * ring-tone actions, and a two-dialog flow fetches and shows track info.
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
 * Activity class for playing the audio for a Radio.
 */
public class Radio265018 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // EventPrefix is used for generating event names for the Analytics class.
    private static String getEventPrefix() {
        // The literal is lowercased before the suffix is added, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups.
    private static final int RINGTONE_GROUP = 1;
    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the playlist
     * index of the row. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6;
     * onContextItemSelected also handles the remaining groups.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_CACHE_GROUP = 11;
    private static final int JUST_DOWNLOAD_CACHE_GROUP = 12;
    private static final int STOP_DOWNLOAD_CACHE_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int ROW_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int MARK_PLAYED_GROUP = 18;
    private static final int LOCAL_DELETE_GROUP = 19;

    // Dialog ids.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: GET_TRACK_INFO_DIALOG
     * is the spinner whose preparation starts the fetch, and TRACK_INFO_DIALOG shows the fetched
     * result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Set in onCreate; onStart registers the receivers with it and onStop unregisters them, so it
     * must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by cacheConnection. When audioCacheService is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * onStop cancels this task and clears it, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Intent extra holding a track index to start on launch; onCreate reads it only when there is
     * no saved state, so a recreation does not replay it.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. The trackInfo fields below hold the dialog
     * text so onPrepareDialog can fill it and onSaveInstanceState can carry it across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the GET_TRACK_INFO_DIALOG flow is in
     * progress, and onSaveInstanceState parcels it so onCreate can mark track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cleared when a result arrives, and cancelled when the progress
     * dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL for which the info request last failed with code -1 or -3. A live item whose uri
     * equals it skips the network request and shows only its local fields. volatile makes writes
     * from the task callback visible to other threads.
     */
    volatile String lastBadHtml;

    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * True when the resource track list needs expanding by the playlist manager. It then drives
     * loadPlaylist in onCreate, savePlaylist in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or updateAdapter first sees both a playlist and a service.
     */
    private boolean autoPlay;
    private boolean configChanging;

    /**
     * Assigned in onCreate from R.id.recycler. playTrack, the context handlers and the receivers
     * call getAdapter on it without a null check, so the layout must contain this view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    /**
     * The refresh action item, kept only when needRefreshAction is set in onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    /**
     * Records that stopRefreshIndicator ran before the menu existed; onCreateOptionsMenu replays
     * the call once refreshItem is known. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * listener clear it, and it is saved so that onCreate can restore the dialog state.
     */
    boolean showingTrackInfo;

    /**
     * Passed to StationNames.getName to build the share text when no track text is available.
     */
    int pendingId = -1;

    /**
     * The sound type and track index waiting on a permission prompt or the system write-settings
     * screen. -1 in either field means nothing is pending, and each deny, cancel or completion
     * path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Key in the activity's own preferences: savePosition writes the first fully visible row, and
     * updateAdapter scrolls back to it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * These flags gate both the context menu entries and their handlers; as initialised, only
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Mirror of the title text shown in the controls. setTrackTitle sets it, it survives
     * recreation through the bundle, and the receiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * stop a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped on every blinker tick, so the time view alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;

    /**
     * This activity's playlist. It can be replaced by the service's instance in
     * onServiceConnected, or by a loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingLoad;

    /**
     * The seek bar is looked up only in the Stopped branch of the receiver and is nulled in
     * onStop. When it is null, progressRunnable and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text of the previous one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyToolbarColors, which onCreate calls with -1.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * serviceBindRequested keeps onStart from calling bindService again while a bind is pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created when the activity is constructed, on the main thread, so task callbacks post their
     * dialog work back to the UI thread through it.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index requested by the launch intent; -1 means none. It is consumed once, like
     * autoPlay, and it takes priority over autoPlay.
     */
    private int autoPlayTrack = -1;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds the service; get()
            // can return null, so audioService is checked before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Set up to update UI
            updatePlaybackUi();

            // Restarts the paused-time blink after a rebind, because onStop stops the blinker.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists: an empty service gets ours; a service holding the same
            // playlist keeps its instance, which becomes ours along with its current index and
            // adapter contents; a service playing another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Tell the service about the playlist and update the UI.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Get the service's playlist and update our display.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: launched with AutoPlayTrack 2 while the service is stopped calls
                // playTrack(2); if the service is paused on this same playlist, nothing starts.
                // Either way both flags are cleared so the request runs only once.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Binds the cache service to its data file and asks it to load this activity's cache
            // file. Both names are fixed, so every instance uses the same files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265018_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cached load request no longer applies once the cache service is gone.
            pendingLoad = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag, so successive ticks alternate.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position once a second and reposts itself only while the service
            // reports playing, so the loop ends on its own after pause or stop. A position of -1
            // shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop is posted on the seek bar when it exists and otherwise on the
                        // time view; removeCallbacks in onStop and updatePlaybackUi must target
                        // the same view to stop it.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " plus its uri. Without a title only the
     * uri is used, and the result is passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;

                // Parentheses are added only when at least one detail exists, and the details are
                // joined with ", " in album, artist, year order.
                if (hasTrackAlbum || hasTrackArtist || hasTrackYear) {
                    String details = trackTitle + " (";
                    if (hasTrackAlbum) {
                        details += trackAlbum;
                        if (hasTrackArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasTrackYear) {
                            details += ", " + trackYear;
                        }
                    } else if (hasTrackArtist) {
                        details += trackArtist;
                        if (hasTrackYear) {
                            details += ", " + trackYear;
                        }
                    } else {
                        details += trackYear;
                    }

                    trackTitle = details + ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                result = trackTitle;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    @Override
    public final void onItemClick(final int id) {
        // A negative index is ignored, so the adapter can report a click on no row without effect.
        if (id < 0) {
            return;
        }
        // playTrack does nothing unless the service is bound and the adapter holds an item at this
        // index.
        playTrack(id);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265018");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Nothing is added for a missing playlist or an out-of-range index, so the menu stays
        // empty.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                // The track info entry is offered only when the item exists; otherwise the generic
                // header is used.
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ring-tone entry also needs a phone radio, since hasTelephony is false only
                // for PHONE_TYPE_NONE.
                if (hasTelephony()) {
                    menu.add(RINGTONE_GROUP, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, id, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so it goes to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item and calling showDialog leads to onPrepareDialog for
                        // GET_TRACK_INFO_DIALOG, which reads trackInfoItem and starts the fetch.
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    // From Android M on, changing the system sound needs the write-settings grant;
                    // without it the user is sent to the system screen, and onActivityResult
                    // resumes with the pending values.
                    if (canWriteSettings()) {
                        setTrackAsRingtone(RINGTONE_TYPE_CODE, item.getItemId());
                    } else {
                        requestSettingsPermission(RINGTONE_TYPE_CODE, item.getItemId());
                    }

                    return true;
                }
                break;
            case NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsRingtone(NOTIFICATION_SOUND_TYPE_CODE, item.getItemId());
                    } else {
                        requestSettingsPermission(NOTIFICATION_SOUND_TYPE_CODE, item.getItemId());
                    }

                    return true;
                }
                break;
            case ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsRingtone(ALARM_SOUND_TYPE_CODE, item.getItemId());
                    } else {
                        requestSettingsPermission(ALARM_SOUND_TYPE_CODE, item.getItemId());
                    }

                    return true;
                }
                break;
            case SHARE_GROUP:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            // Falls back to the station name from StationNames when the built text
                            // is empty.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        StationNames.getName(this, pendingId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case PLAY_GROUP:
            case ROW_GROUP:
                // Rows and the play entry share one path: select the index, start the service and
                // log the play.
                playTrack(item.getItemId());

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265018");

                return true;
            case DOWNLOAD_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent: PendingIntent matching ignores
                        // extras, so a reused code with flags 0 would return an earlier intent
                        // with its old track index.
                        int requestCode = RequestCodes.next();
                        Playlist savedPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // Builds the PLAY intent for AudioService with the track index, the player
                        // type, the playlist id, the manager prefix and the title when one exists,
                        // and hands it to the cache service to fire after the download.
                        Intent autoPlayIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", item.getItemId());
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (savedPlaylist != null) {
                            autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265018_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                        }
                        // A pending load of the saved playlist file travels inside the autoplay
                        // intent as PLAYLIST_LOAD_INTENT.
                        Intent playlistLoadIntent = Radio265018_PlaylistManager.createLoadIntent(this, "Radio265018_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // If no PendingIntent can be made, the action ends with an error toast and
                        // nothing is downloaded.
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download
                        // and autoplay request is sent as a DOWNLOAD intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(cacheIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265018");
                        return true;
                    }
                }
                break;

            case JUST_DOWNLOAD_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    // Live streams and items that are not downloadable are skipped; the download
                    // is only queued, with no autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            case STOP_DOWNLOAD_CACHE_GROUP:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case LOCAL_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // Deletes through the bound service when present, otherwise through a
                        // DELETE intent carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            case MARK_PLAYED_GROUP:
                if (audioService != null && playlist != null) {
                    boolean resetRequired = false;
                    // The row is the current track only when the service holds this playlist and
                    // the index is the playlist's current one.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(item.getItemId());

                    // The current track is stopped before its saved progress is reset to 0, so
                    // playback does not continue past the reset; other tracks only get the reset,
                    // which needs the cache service.
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(item.getItemId()), 0);
                        }
                        resetRequired = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(item.getItemId()), 0);
                        resetRequired = true;
                    }
                    if (resetRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    // Verify that the current playlist is actually playing and that we're trying
                    // to pause the track that's currently playing.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(item.getItemId());

                    // Pausing goes through a startService intent with the service's pause action
                    // rather than a direct call on the bound service.
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null) {
                    // Verify that the current playlist is actually playing and that we're trying
                    // to stop the track that's currently playing.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(item.getItemId());

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Each group case that breaks ends here with true, even when its action was skipped; only
        // item id -1 and unknown groups reach the superclass.
        return true;
    }

    private void showTrackInfo(final AudioItem currentItem, final StreamInfo info) {

        // The fetch is marked done before posting, so onSaveInstanceState no longer parcels the
        // item and the dialog flow is not restarted.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted to the main-thread handler because this runs from the fetch task's callback;
            // the spinner dialog is removed before the result dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String taskResult = "";
                    // StreamInfo.empty() is compared by reference, so passing it yields a dialog
                    // with only the item's title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = currentItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = currentItem.title;
                        }

                        // Five lines joined with the platform line separator: online or offline
                        // from status, current and unique listeners, peak, maximum and bitrate.
                        taskResult = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = currentItem.title;
                    }

                    trackInfoShoutcast = taskResult;
                    // Live streams have no artist, album or year, so these sections are hidden in
                    // onPrepareDialog, and the scroll is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNotLastBadHtml(currentItem.uri);
                }
            });
        }

    }

    /**
     * Applies the shuffle mode to both this playlist and the service's playlist, then stores its
     * name in the shared activity preferences; getPlaylistMode reads that stored value before
     * anything else. The toast appears only for a non-empty message, and the options menu passes
     * null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist audioPlayerPlaylist = null;
        if (audioService != null) {
            audioPlayerPlaylist = audioService.getPlaylist();
        }
        if (audioPlayerPlaylist != null) {
            audioPlayerPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getAudioActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, this playlist's
     * field is set, and the enum name is stored under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void setTrackAsRingtone(int ringtoneType, int itemId) {
        // Stores the request first so that the permission callbacks can finish it later.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type code, which
                                // onRequestPermissionsResult maps back through the PERMISSION_
                                // constants with the same values.
                                ActivityCompat.requestPermissions(Radio265018.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);

                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Storage permission is already granted, so the type code is mapped to its
            // RingtoneManager type and the request is cleared at once.
            switch (ringtoneType) {
                case RINGTONE_TYPE_CODE:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE_CODE:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE_CODE:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument, so the
        // negative button runs its default branch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null uri and for the uri recorded as failing, so the info server is not asked
     * again for that stream.
     */
    private boolean isNotLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows unless the service is playing this activity's playlist; playback of another
        // playlist leaves play visible. Buttons are looked up lazily on first use.
        boolean isPlayingNow = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    // This handles the case where the theme attribute may be a color value or it may be a reference to a color value.
    private void applyToolbarColors(int colorId) {
        // If the colorId parameter value isn't specified then let's use the default primary text
        // color for the theme.
        if (colorId == -1) {
            // First figure out what theme we're using.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // If the theme has no toolbar theme, colorId stays -1 and textColor keeps its earlier
            // value.
            if (themeId != 0) {
                // Next attempt to get the correct color out of that theme.
                colorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = colorId;
            }
        } else {
            textColor = colorId;
        }

        // We'll use the same color as the text color for the time element,
        // but let's see if the theme defines an accent color.
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so their shapes keep only the text
        // colour.
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The permission request codes equal the sound type codes below because setTrackAsRingtone
     * passes the type code as the request code; the two sets must stay equal.
     */
    private static final int PERMISSION_RINGTONE_TYPE_CODE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND_TYPE_CODE = 2;
    private static final int PERMISSION_ALARM_SOUND_TYPE_CODE = 3;

    private static final int RINGTONE_TYPE_CODE = 1;
    private static final int NOTIFICATION_SOUND_TYPE_CODE = 2;
    private static final int ALARM_SOUND_TYPE_CODE = 3;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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

    // This Broadcast Receiver is for handling broadcasts from the PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: LOADED and EXPANDED install the new playlist,
            // NOT_LOADED triggers an expansion from resources, and ERROR is parsed into a
            // PlaylistStatus.
            String action = intent.getAction();

            String status = null;
            if ("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one: the service follows only if it is empty or held that
                // playlist.
                boolean audioServiceSetToPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        audioServiceSetToPlay = true;
                    }
                }

                // A loaded playlist keeps the current repeat mode and takes the shuffle mode from
                // getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio265018_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static current playlist becomes ours and is saved again; it
                    // keeps our repeat mode and the stored shuffle mode.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    savePlaylist();

                    if (audioServiceSetToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // The blink is restarted when the service is paused on this playlist, matching
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceSetToPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        audioServiceSetToPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio265018_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    // No save call follows, since the expand request already asks the manager to
                    // save after expanding.
                    updateAdapter();

                    if (audioServiceSetToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Collapses the refresh action view that expandPlaylist expanded.
                startRefreshIndicator();
            } else if ("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the refresh indicator; the other errors
                            // leave it as it is.
                            startRefreshIndicator();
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

    // Hands the newly loaded playlist to the service, keeping the service's current track if
    // both refer to the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist matches ours, no index work is needed. Otherwise the
                // service must hold the same playlist, or the service is left on its own one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there is the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item, then by uri. Example: a track added before index 4 moves the
                    // current item to index 5.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        // Try to find the current track from the service in the new playlist, if possible.
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so that the rows show
                // the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager loads the playlist from its JSON file, honouring the age limit in milliseconds;
     * 86400000 ms, used by the callers, is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.LOAD",
                null,
                this,
                Radio265018_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265018_playlist.json");
        playlistLoadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * Reconciles the cache service's records with files on disk and with the service's playback.
     * Its activity field must be set before execute, and it returns true when any record changed
     * so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio265018 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Runs only with a playlist and a bound cache service; with a playback service it also
            // fixes playback states, otherwise it checks only the files.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isWifi();
                boolean mobileAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service plays another playlist, the empty item stands in, so no row
                    // counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation from onStop is checked per item, so a long playlist stops
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                // A cached record whose file is missing is marked uncached. The
                                // file check runs only when NetworkState.isWifi is true; otherwise
                                // fileExists stays false.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (wifiAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.markCached(mediaUri, false);
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState downloadState = cacheItem.state;
                                    // A DOWNLOADED record becomes cached when its file exists and
                                    // falls back to NONE otherwise.
                                    if (downloadState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (wifiAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.markCached(mediaUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // Re-read the download state to detect changes made in the block above.
                                CacheItem.CacheState downloadState = cacheItem.state;
                                // Queued items are queued again when
                                // NetworkState.isDownloadAllowed is true, skipping live and
                                // non-downloadable items.
                                if (mobileAvailable && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (downloadState == CacheItem.CacheState.PLAYING
                                        || downloadState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // current track is set to STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // when paused, and is left as it is when stopped.
                            if (isSamePlaylist && isCurrentItem) {
                                // Make sure that current item is marked as playing, paused, or streaming
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-file checks are made; no playback
                    // states change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (activity.audioCacheService.containsItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.cached) {

                                    boolean fileExists = false;
                                    if (wifiAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.markCached(mediaUri, false);
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState downloadState = cacheItem.state;
                                    if (downloadState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (wifiAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.markCached(mediaUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }

                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Wrapped as an Object because the task uses the raw AsyncTask type.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean effectiveResult = (Boolean) result;
            // A cancelled task never redraws the list, and the redraw needs the recycler view.
            if (!isCancelled() && effectiveResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Sent through the application context, so the request is not tied to this activity.
        Intent playlistExpandIntent = new Intent("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio265018_PlaylistManager.class);

        // The manager's current playlist is first set to one built from the path, the modes and
        // this class's name as id; the expand request then supplies the four resource arrays, the
        // file name and save-after-expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265018/radio_playlist_1041433_437239_265018";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio265018_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistExpandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265018_track_files);
        playlistExpandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265018_track_titles);
        playlistExpandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265018_track_descriptions);
        playlistExpandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265018_track_types);
        playlistExpandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265018_playlist.json");
        playlistExpandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        // Expands the refresh action view, or marks it to be expanded once the menu exists; the
        // EXPANDED or ERROR_EXPANDING broadcast collapses it again.
        stopRefreshIndicator();
    }

    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.SAVE",
                null,
                this,
                Radio265018_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265018_playlist.json");
        // The manager saves whatever its static current playlist holds, so it must be set before
        // the SAVE intent is started.
        Radio265018_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call with this activity as context and as both
        // listeners; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265018));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll to the row saved by savePosition, defaulting to row 0.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            // Start the requested track if the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    private SharedPreferences getAudioActivityPrefs() {
        // Shared by name with other audio activities, so the stored shuffle and repeat choices are
        // not per activity.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioActivityPrefs();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        // The stored shuffle mode wins; only without one does the playlist's mode, then the
        // service's, then SEQUENTIAL apply. valueOf throws IllegalArgumentException for an unknown
        // stored name.
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        // Also records the playlist's player state and current index under fixed
                        // keys in the same preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds the same playlist, whether it is playing, paused or stopped.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists for writing settings, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // Missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265018_activity_title);

        // The controls layout is inflated into the stub; the stub is hidden when inflation returns
        // null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls, so they are looked up after the stub has
        // been inflated.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog is showing or being prepared.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restores the dialog and playlist flags; a parcelled trackInfoItem means a fetch was
            // running, which also counts as track info pending.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch extras are read only on a fresh start; after recreation autoPlayTrack
            // stays -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable list is loaded from its file, and
        // a plain list is built directly from the resource arrays and shown at once.
        if (!Radio265018_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265018_track_types,
                    R.array.Radio265018_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no track info dialog uses 86400000 ms (24 hours);
                // with the dialog showing or pending, 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265018/radio_playlist_1041433_437239_265018";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio265018_track_files,
                        R.array.Radio265018_track_titles,
                        R.array.Radio265018_track_descriptions,
                        R.array.Radio265018_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is already loading, only a fresh start recomputes the flags; a
            // restored state keeps the saved ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio265018_track_types,
                        R.array.Radio265018_track_files);
            }
            // An expansion in progress expands the refresh action view, which the EXPANDED
            // broadcast later collapses.
            if (Radio265018_PlaylistManager.isExpanding(this)) {
                stopRefreshIndicator();
            }
        }

        // Hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running fetch is parcelled so that onCreate can treat track info as pending after
        // recreation.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The dialog scroll position is saved only while the dialog is showing and its view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start rereads the player type from the preferences.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent bindIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                bindIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager broadcasts for loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls in case the service was already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is neither saving nor expanding.
        if (playlistExpandable) {
            if (!Radio265018_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a completed bind; both flags are reset so that the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // The views are nulled so that the next updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view so that it is not left expanded.
        startRefreshIndicator();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an EXPANDED status makes the playlist expand again and a SAVED status
        // reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265018_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void startRefreshIndicator() {
        // Collapsing the refresh action view ends the indicator, and any pending request to show
        // it is dropped.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void stopRefreshIndicator() {
        // Expands the refresh action view to show work; without a menu item, onCreateOptionsMenu
        // does it later through startProgressWhenReady.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily; if the layout has none, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Listens for and handles broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // valueOf throws for a state string that names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // On Preparing the title is set from the service, pause is shown, the
                        // blink stops with the time visible, and progress resets to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio265018.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On Stopped the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // On Playing the progress loop and title are refreshed through
                        // updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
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
                // Every state change redraws the list so that row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPosition;
                // The position is read from the SEEK_POSITION extra, defaulting to 0; the seek bar
                // moves only if it has been looked up.
                if (seekBar != null) {
                    currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Example: empty text becomes the no_track string; a non-empty text while the
                // service is stopped becomes "" unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored first so that the text survives recreation even if the view is not
        // found.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private String getSoundTypeName(int type) {
        int id;
        String result;
        // Only the ring-tone, notification and alarm types are valid; setTrackAsSound passes
        // nothing else. Any other value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        result = getString(id);
        return result;
    }

    private void setTrackAsSound(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem;

            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound, and a ring tone also needs telephony;
                    // notification and alarm sounds do not.
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type, and does the work.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundTypeName = getSoundTypeName(type);
                        String toastMessage = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }

    }

    private void playTrack(int id) {
        if (playlist != null) {
            // The index is selected first, so the playlist's current track moves even when
            // playback cannot start.
            playlist.setCurrentIndex(id);
        }
        AudioItem audioItem = null;
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioListAdapter != null) {
            // The item comes from the adapter, so an index outside the adapter's list ends the
            // call.
            audioItem = audioListAdapter.getItem(id);
        }

        if (audioItem != null) {
            // Nothing plays without a bound service, since the PLAY action comes from the service
            // instance.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", id);
                startService(intent);

                // Nulling trackTitleView makes updatePlaybackUi read the now-playing text again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {

                // The title is filled only when the title view has not been looked up yet, so
                // broadcasts keep control of it afterwards.
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing pending callbacks before reposting keeps a single
                            // one-second progress loop running.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // Runs even without a track, so the buttons match the service state.
                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play always hands this playlist to the service and starts its current index;
            // example: a list whose current index is 3 resumes at index 3.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265018");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the stored
            // preference first.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, and the service reference is dropped before the
        // superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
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
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;

    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity names come from a string array resource.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker with the "material" key.
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Radio";
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio265018_activity_title);
        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' colour alone; the foreground is always applied,
        // and -1 there falls back to the theme text colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown as an icon when present; the flag is true as
        // initialised.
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

        // The refresh item is kept only for expandable lists, and a pending indicator request is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload adds its own items after this menu has been inflated.
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode playlistMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then expands the playlist again from
                // resources.
                savePosition();

                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio265018");

                result = true;
                break;
            case R.id.share:
                String listeningTo = "";
                // Share text prefers the service's now-playing text, plus the uri for a remote
                // item. With no service track it describes this playlist's current item; if still
                // empty, it names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(audioItem);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, pendingId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                result = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices take effect only when a playlist exists; otherwise the
                // superclass gets the item.
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle choices leave result false, so the item is also passed to the
                // superclass.
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            case R.id.stop:
                // Stop always counts as handled, even without a bound service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission. On return with
        // the grant, the pending request is retried, which then checks the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setTrackAsRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before the superclass call; onPause clears the flag again.
        configChanging = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Managed dialogs are cached after the first creation; removeDialog in the fetch
                // paths forces a new one, so onCreateDialog runs again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so that
                                // onSaveInstanceState stops saving the dialog.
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
            case GET_TRACK_INFO_DIALOG:
                // The indeterminate spinner shown while info is fetched; cancelling it cancels the
                // task and clears the item.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the dialog only while showingTrackInfo is set; each optional section and
                // its heading and line are shown only for non-empty text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        // An empty title shows the track_has_no_title string.
                        infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied after layout, and only when a
                            // description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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

                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Preparing the spinner starts the fetch. A null item means nothing is pending, so
                // the spinner is removed on the next loop.
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    // Live streams query the stream info server unless this uri last failed, in
                    // which case the dialog shows local fields only.
                    if (currentItem.type.isLiveStream()) {
                        if (isNotLastBadHtml(currentItem.uri)) {
                            trackInfoItem = currentItem;
                            StreamInfoTask.TrackListener streamResult = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(currentItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 mean the server has no info for this
                                    // stream, so it is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamResult);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(currentItem.uri);

                        } else {
                            showTrackInfo(currentItem, StreamInfo.empty());
                        }

                    } else {
                        trackInfoItem = currentItem;
                        // Non-live items read tag info through a listener; a null result falls
                        // back to the item's own title.
                        TrackInfoListener infoResult = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (info != null) {
                                    onTrackInfo(info.title, info.album, info.artist, info.year);
                                } else {
                                    onTrackInfo(null, null, null, null);
                                }
                            }

                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                // Cleared before posting so that the fetch counts as finished even
                                // if the activity is saved before the post runs.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks open a file descriptor under the playlist folder; an
                        // IOException removes the spinner and shows the local fields instead.
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoResult);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = currentItem.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    // Example: folder "music" and uri "a.mp3" open the asset
                                    // "music/a.mp3".
                                    assetFileName = folderName + "/" + assetFileName;
                                }
                                AssetFileDescriptor assetFile = this.getAssets().openFd(assetFileName);
                                assetInfoTask.execute(assetFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            showTrackInfo(currentItem, StreamInfo.empty());
                                        }
                                    });
                                }

                            }
                        } else {
                            // Any other track is read from its uri by a RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoResult);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type code stored by setTrackAsRingtone, so each case
        // finishes the matching sound with the stored track index.
        switch (requestCode) {
            case PERMISSION_RINGTONE_TYPE_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND_TYPE_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND_TYPE_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestSettingsPermission(int ringtoneType, final int itemId) {
        // OK opens the system write-settings screen for this package and expects result code 50;
        // any other button or a cancel clears the pending request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        // The request is stored before the dialog appears, so onActivityResult can retry it.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and player state each time the activity leaves the
        // foreground.
        savePosition();

        configChanging = false;
    }

}
