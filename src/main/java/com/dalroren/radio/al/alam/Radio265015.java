/*
 * Shows a radio playlist in a list and drives a bound AudioService: playback buttons, shuffle and
 * repeat, sharing, setting a track as a ringtone, notification or alarm sound, and a track info
 * popup. onCreate either builds the playlist straight from resource arrays or asks
 * Radio265015_PlaylistManager to load or expand it. Those results come back as local broadcasts,
 * and PlaylistManagerReceiver swaps the new playlist in and syncs it with the service. onStart
 * binds the service and registers the receivers, and onStop undoes both and saves the playlist.
 * Service state broadcasts update the buttons, the elapsed time and the title. Save actions pass
 * through a write-settings step and a storage permission step, carried across callbacks by two
 * pending fields.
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
 * The activity is the click listener for the control buttons, and refreshList hands it to the
 * AudioListAdapter as both its item-click listener and its context-menu listener. Most of its
 * state is plain fields shared between lifecycle callbacks, service callbacks and broadcast
 * receivers, all of which run on the main thread except CacheSyncTask.doInBackground.
 */
@SuppressWarnings("deprecation")
public class Radio265015 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing DIALOG_GETTING_INFO makes onPrepareDialog start the lookup in the background. When
     * the lookup succeeds, its callback removes that dialog and shows DIALOG_TRACK_INFO, filled
     * from the trackInfo fields.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * onCreateItemContextMenu uses these values as menu group ids and the row position as the item
     * id. onContextItemSelected switches on the group and reads the track index back from the item
     * id.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE_QUEUE = 12;
    private static final int CONTEXT_MENU_CACHE_PURGE = 13;
    private static final int CONTEXT_MENU_START_PLAYBACK = 14;
    private static final int CONTEXT_MENU_AUTO_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    private static boolean autoSaveEnabled = true;
    private int toolbarColor;
    /**
     * Stays -1 in this class. It is passed to StationNames.getName to build the fallback share
     * text when no track can be described.
     */
    int defaultIconRes = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved in instance state. AudioServiceReceiver compares it with the no_track string to decide
     * whether a real title is currently shown.
     */
    private String statusText;
    /**
     * Carry a save request across the write-settings screen, the permission rationale dialog and
     * the permission prompt, which all answer through later callbacks. -1 means nothing is
     * pending. Types 1, 2 and 3 mean ringtone, notification sound and alarm sound, and the type
     * also serves as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast is kept and reused by showToast, so quick taps on shuffle or repeat replace the
     * visible message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors once theme or toolbar colors are known. controlColor tints
     * the play, pause and stop icons and colors the title and time text.
     */
    private int controlColor = 0xdfffffff;
    private int controlTintColor = 0xdfffffff;
    /**
     * serviceBound is set only once onServiceConnected runs. serviceStarting covers the gap
     * between bindService and that callback, so onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Decide which save and share entries onCreateItemContextMenu adds. onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blinker applies to the time text. It flips on every tick.
     */
    private boolean timeBlinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create. It
     * is consumed by onServiceConnected or refreshList, whichever first finds both a playlist and
     * a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resource arrays need expanding by the playlist manager rather than being
     * used directly. It gates loading in onRestart and saving in onStop, and survives recreation
     * through instance state.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Request to start track 0 once both the playlist and the service exist. Set only on a fresh
     * launch that did not come from the notification.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily by setTimeText, so the blinker can tick before
            // the view is known.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying means successive ticks alternate between visible and
                // invisible.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while the
     * service reports playing. The loop ends when playback stops, or when onStop or
     * refreshPlaybackUi remove the pending callback. With a seek bar, both the bar and the time
     * text are updated. Without one, only the text is updated and the loop is posted on the time
     * view instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position yet. The text then falls
                    // back to "0:00" instead of formatting -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing lets a pause or stop end the loop naturally,
                    // with no explicit cancel needed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Cancelled and cleared in onStop so a running cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask loadTask;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and survives recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it through showRefreshAction, and it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * The showingTrackInfo flag and the trackInfo fields below it are the contents of the track
     * info dialog. They are saved and restored so the dialog can be rebuilt after recreation, and
     * trackInfoScrollY keeps the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_INFO is shown and
     * cleared when the lookup finishes, fails or is cancelled. It is also saved as a parcelable,
     * so a lookup that was running restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the stream URI whose lookup last failed with code -1 or -3. hasNewHtml compares
     * against it, so that stream is not queried again and an empty info dialog is shown instead.
     */
    volatile String lastFetchedHtml;
    private TrackInfoLoader infoLoader;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * On connect, takes the service from the binder, refreshes the controls and resumes blinking
     * if our playlist is paused. It then makes the activity and the service agree on one playlist,
     * and finally handles any pending auto-play.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() can return null. Every later
            // use of audioService is guarded by a null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciling needs both objects. If either is missing, auto-play stays pending for
            // refreshList to handle.
            if (playlist != null && audioService != null) {
                // Make sure the AudioService's playlist matches this one
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service already has a non-empty list. It is adopted only when it is the same
                // playlist as ours, and any other list is left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's own instance means index and state changes made
                        // by the service show up directly in this activity's list.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (alAdapter != null) {
                            alAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no list, or an empty one, so ours becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // True when the service is on this playlist. A paused service only counts as free
                // to take over when it is paused on a different playlist.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track from the intent wins over generic auto-play. Playback starts
                // only if the service is stopped, or paused on another list. For example, with
                // autoPlayTrack 2 and the service paused on this same list, nothing restarts, but
                // both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending branch, so track 0 is not started
                    // on top of the chosen track.
                    return;
                }
                // Generic auto-play starts the first row under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Works the same way for the cache service: it takes the instance from the binder, then
     * selects "audio_cache.dat" and requests a load of this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Like the playback service, this instance can be null if the binder's reference is
            // empty.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265015_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
            isCacheSyncEnabled();
        }
    };

    // Fixed feature switches of this activity; callers ignore the results
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Lower-cases the fixed word and appends "_event", which gives "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one item by wrapping a description in the listening_to string.
     * A titled item gives its title plus an optional parenthetical, and remote items also get
     * their URI. An item without a title falls back to its URI, and a null item gives an empty
     * description.
     */
    private String describeTrack(AudioItem playing) {
        String description;
        if (playing != null) {
            String trackTitle = playing.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                String artist = playing.artist;
                String album = playing.album;
                String year = playing.year;
                boolean foundArtist = (artist != null && artist.length() > 0);
                boolean foundAlbum = (album != null && album.length() > 0);
                boolean foundYear = (year != null && year.length() > 0);
                // The parenthetical appears only when artist, album or year is non-empty, with ",
                // " only between parts that exist. For example, artist "A" and year "1999" give
                // "Song (A, 1999)", album "B" alone gives "Song (B)", and year alone gives "Song
                // (1999)".
                if (foundArtist || foundAlbum || foundYear) {
                    description += " (";
                    if (foundArtist) {
                        description += artist;
                        if (foundAlbum) {
                            description += ", " + album;
                        }
                        if (foundYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (foundAlbum) {
                            description += album;
                            if (foundYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (foundYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                // A remote item gets its URI appended after a space, so the shared text carries a
                // link to the stream.
                if (playing.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += playing.uri;
                }
            } else {
                // Untitled items describe themselves by URI. An empty or null URI leaves the
                // description empty.
                String path = playing.uri;
                if (path != null && path.length() > 0) {
                    description = playing.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        // The description fills the listening_to format string, so even an empty description
        // yields that string's own text.
        String text = getString(R.string.listening_to, description);
        return text;
    }

    /**
     * Second step of saving a track as a sound, after write settings are confirmed. The request is
     * stored first because the rationale dialog and the permission prompt answer through later
     * callbacks. If permission is already granted, the save runs at once.
     */
    private void startSaveWithPermission(int saveRequestType, int trackIndex) {
        pendingRequestType = saveRequestType;
        pendingTrackIndex = trackIndex;
        int permStatus = ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Not yet granted. Depending on whether Android wants a rationale shown, this either
        // prompts directly or explains first.
        if (permStatus != PackageManager.PERMISSION_GRANTED) {
            boolean needExplainWhy = ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The type is used as the request code, and onRequestPermissionsResult maps 1, 2 and 3
            // back to the matching sound type.
            if (!needExplainWhy) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveRequestType);
            } else {
                // OK and Cancel share this listener. Only the positive button asks for the
                // permission, and any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        // The request uses pendingRequestType rather than the parameter. Both hold
                        // the same value unless another request replaced it while the dialog was
                        // open.
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio265015.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside tap also drops the pending request, so a
                // later result cannot act on it.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
        } else {
            // 1, 2 and 3 select the ringtone, notification and alarm types. Any other value does
            // nothing.
            switch (saveRequestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after running so onActivityResult or a late permission result cannot repeat
            // the save.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays,
     * save it to the JSON file and broadcast PLAYLIST_EXPANDED. It also shows the refresh spinner
     * until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio265015_PlaylistManager.class);
        // The expander supplies the settings for the rebuilt list: folder path, automatic source,
        // the current shuffle mode and repeat off.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265015/radio_playlist_1041433_437239_265015";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist built in onCreate from the same resources.
        expander.id = getClass().getName();
        // The intent itself carries only resource ids and a file name, so the playlist settings
        // reach the manager through its static setter before the service starts.
        Radio265015_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265015_track_files);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265015_track_titles);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265015_track_descriptions);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265015_track_types);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265015_playlist.json");

        // Asks the manager to write the expanded list to the JSON file, so a later loadPlaylist
        // can read it back.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Shows the spinner now, or records the request if the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * Brings the title, the time and the play/pause buttons in line with the service, but only
     * when the service is playing this activity's playlist. When it is playing, the once-a-second
     * progress loop is restarted.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // A null trackTitleView acts as a marker. playTrack and onStop clear it, so the
                // next refresh re-reads the now-playing text from the service.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting ensures only one progress loop runs, however
                        // often this method is called.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                // The service is on our list but has no track, so the time shows zero.
                setTimeText("0:00");
            }
            // Passes the raw playing state. updatePlayPauseButtons checks again that the playlist
            // matches.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager service to read the JSON file, limited to the given age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.action.LOAD",
                null, this, Radio265015_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265015_playlist.json");
        // onCreate and onRestart normally pass 86,400,000 ms (one day). onCreate passes 0 when a
        // track info dialog was showing or a lookup was pending.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list and restores the saved scroll position. It then
     * handles auto-play in case the service connected before the playlist existed. It returns
     * early if the list view is not set up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter, with this activity as context and both listeners.
        // Later calls only swap in the new playlist.
        if (adapter == null) {
            AudioListAdapter audioAdapter = new AudioListAdapter
                    (this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio265015);
            recyclerView.setAdapter(audioAdapter);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // "listIndex" comes from savePlaybackState. It defaults to 0, which means the top of the
        // list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Mirrors the auto-play logic in onServiceConnected. Without a service, both flags stay
        // set until the connection callback.
        if (playlist != null && audioService != null) {
            // A chosen track starts only if the service is stopped or paused on another list. It
            // then falls through and clears autoPlayPending too.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Generic auto-play of row 0 under the same condition.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences store. It holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Picks the shuffle mode in priority order: the saved preference first, then the activity's
     * playlist, then the service's mode, and SEQUENTIAL when none exist.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        final Playlist.ShuffleMode DEFAULT_MODE = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // The stored string comes from mode.name() in setPlaylistMode, so valueOf receives a
        // constant name.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = DEFAULT_MODE;
            }
        }
        return mode;
    }

    /**
     * Saves the list scroll position, and when a playlist exists, its player state name and
     * current index. It is called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, so the restored list starts on a whole row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible or the list is empty, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused or the list is rebuilt.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file. The intent
     * carries only the file name, so the playlist is handed over through the manager's static
     * setter first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.action.SAVE",
                null, this, Radio265015_PlaylistManager.class);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265015_playlist.json");
        Radio265015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both objects exist and the service holds the same playlist as this activity.
     * Most UI updates and transport actions depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean match = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return match;
    }

    /**
     * Write-settings access is granted at install below API 23. From API 23 on, the user must
     * enable it, and Settings.System.canWrite reports whether they have.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE, as on a
     * device with no telephony, returns false. This hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasService = (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * First step of saving a track as a sound when write-settings access is missing. It stores the
     * request, explains the need, and on OK opens the system write-settings screen for this
     * package.
     */
    private void startSaveWithWriteSettings(int saveRequestType, int trackIndex) {
        pendingRequestType = saveRequestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        // onActivityResult matches this same code 50, then re-checks access before
                        // continuing to the storage permission step.
                        int requestCode = 50;
                        startActivityForResult(intent, requestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the explanation drops the stored request, just as Cancel does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Colors the control icons and texts. A color other than -1 is used as given. With -1, the
     * text color of the toolbar_theme attribute is used, and if that attribute is missing,
     * controlColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            controlColor = color;
        } else {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
                controlColor = color;
            }
        }

        // The tint starts equal to the control color and is replaced by the themed accent color
        // when the toolbar theme exists.
        controlTintColor = controlColor;

        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the filter color.
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the request and starts SetRingtoneService to copy and assign the track. The checks
     * run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service (for ringtones only). Each failure shows its own toast. The
     * service reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. Read-only or missing storage fails, and so does a null state.
        boolean haveExternalStorage = (status != null) && status.equals(Environment.MEDIA_MOUNTED);
        if (haveExternalStorage) {
            if (playlist != null) {
                AudioItem selected = null;
                // An invalid index leaves selected null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(selectedIndex)) {
                    selected = playlist.getItem(selectedIndex);
                }
                if (selected != null) {
                    // A live stream has no fixed file to save, so it is rejected with a message
                    // that names the sound type.
                    boolean isLiveStream = selected.type.isLiveStream();
                    if (!isLiveStream) {
                        boolean haveService = hasPhoneService();
                        // Phone service is required only for ringtones. Notification and alarm
                        // sounds can be set without it.
                        if (!haveService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Passes the item, the playlist folder and the sound type. The folder
                            // lets the service find asset files stored under it.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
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
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the given row. It sets the playlist's current index, hands the playlist to the
     * service and sends the service's play action with the row index. If the service is not bound
     * yet, it also binds with the same intent.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the list still shows the chosen
            // row.
            playlist.setCurrentIndex(selectedIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
        // The item comes from the adapter. A missing adapter or a null item skips playback
        // entirely.
        AudioItem selectedItem = (audioAdapter != null ?
                audioAdapter.getItem(selectedIndex) : null);
        if (selectedItem != null && audioService != null) {
            // The service gets this playlist before the play action, so TRACK_INDEX refers to the
            // same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Turning auto-play off stops the service from chaining into another action while this
            // explicit play runs.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", selectedIndex);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi fetch the
            // now-playing text again.
            trackTitleView = null;
            // Binding with the play intent covers the case where onStart's bind has not completed.
            // serviceStarting stops onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the title text and records it in statusText even when the view is absent, so saved
     * state and the no_track comparisons always see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the time view on first use. A missing view makes this a no-op.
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
     * Stops the blinker and forces the time text visible, so it is not left hidden partway through
     * a blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking is used while paused. Any of the stopping paths ends it and restores visibility.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Sets the seek bar and the time text back to zero. It is used when the service reports
     * Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist, and the
     * play button shows otherwise. For example, while the service plays another list, this screen
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough. Playback of a different playlist must still show play
        // here.
        final boolean wasPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(wasPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(wasPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the URI is non-null and differs from the last one whose lookup failed with -1 or
     * -3. A null URI or a repeat of that URI returns false, which skips the network query.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNew;

        if (html != null && !html.equals(lastFetchedHtml)) {
            hasNew = true;
        } else {
            hasNew = false;
        }
        return hasNew;
    }

    /**
     * Callback target of the stream lookup. It clears the running-task fields at once, then posts
     * to the main thread to build the dialog contents and show DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The callback may arrive off the main thread, so dialog work is posted through uiHandler.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String infoText;
                    // StreamInfo.empty() is what onPrepareDialog passes when the stream was not
                    // queried. That case, like null, shows just the item title.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the station title after
                        // a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, and zero selects offline.
                        String status = getString((info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        String activeText = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakText = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        String maxText = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));

                        String bitRate =
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));
                        // The info text has one line each for status, current/unique listeners,
                        // peak, maximum and bitrate, joined with the system line separator.
                        infoText = status;
                        infoText += nl + activeText;
                        infoText += nl + peakText;
                        infoText += nl + maxText;
                        infoText += nl + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }

                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blanked so the dialog hides those sections for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It persists the mode name and shows the message when one is given. Menu
     * callers pass null, so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's list is updated separately because it can be a different instance from
        // ours.
        Playlist svcPlaylist = (audioService != null ?
                audioService.getPlaylist() :
                null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by name. currentPlaylistMode reads it back through valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Empty or null messages are skipped, so menu changes stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, persists it under REPEAT_MODE, and
     * toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one toast, changing its text before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and filled per call.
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
     * OK and Cancel get the same listener, which tells them apart by the button code. Dismissing
     * by other means goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages.
     */
    private String ringtoneTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            default:
                // Any other type is rejected. Callers in this class pass only the three constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it only
     * records the request in progressRunning, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Once the request is applied, the flag is cleared so a menu rebuild does not apply it
            // again.
            progressRunning = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Gives the service a newly loaded playlist while keeping its current track and state. Callers
     * have already set the playlist field to newPlaylist, so the matches check compares the
     * service's list with the new one. A service with no playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // When the service's list already matches, no index carry-over is needed, and only
                // the player state is copied.
                if (!svcPlaylist.matches(playlist)) {
                    // A different playlist altogether: the service is left untouched.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = audioService.getCurrentItem();
                        if (svcCurrentItem != null) {
                            // The search is by item first, then by URI. For example, if the item
                            // moved from row 4 to row 6, indexOf returns 6, and if it was edited,
                            // indexOfUri may still find it.
                            trackIndex = newPlaylist.indexOf(svcCurrentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(svcCurrentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A failed search (-1) or an out-of-range index leaves the new list's index as
                    // loaded.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the list show the right playing or paused marker right
                // away.
                newPlaylist.playerState = audioService.getState();
            }
            // The service ends up holding the new list in every branch that reaches here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Row tap from the adapter. It starts that track and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265015");
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * carries the row, which onContextItemSelected reads back. An invalid row or a missing
     * playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        // The track info entry needs a real item. Without one, only a generic header appears.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone service, matching the check in setAsRingtone.
        if (ringtoneAllowed) {
            boolean hasPhoneService = hasPhoneService();
            if (hasPhoneService) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio265015_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. Access is re-checked directly instead of
     * reading the result code. With access, the saved request moves on to the storage permission
     * step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int reqType, int result, Intent data) {
        switch (reqType) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set. A cancelled dialog or a finished save
                    // leaves them at -1.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        startSaveWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass gets every result, including 50.
        super.onActivityResult(reqType, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as start intents. Previous and next go to the service only when it is playing
     * this list, and otherwise just move the list's selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over this playlist and resumes at its current index, or at index
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio265015");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is on another list, previous only moves our selection and
                // redraws the rows, without starting playback.
                boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes. Any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = currentPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF. Taps cycle OFF, then ONE_TRACK,
                // then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the context menu actions. The group picks the action and the item id is the row. Save
     * actions pass through write settings and then storage permission. Cache actions use the bound
     * cache service when present, or else send an intent to AudioCacheService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without a row id (-1) are not ours and go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int saveRequestType;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog. onPrepareDialog then starts the
            // matching lookup task.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    saveRequestType = 1;
                    // Write-settings access is checked first. If it is missing, the dialog path
                    // stores the request and onActivityResult continues it.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        startSaveWithPermission(saveRequestType, trackIndex);
                    } else {
                        startSaveWithWriteSettings(saveRequestType, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    saveRequestType = 2;
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        startSaveWithPermission(saveRequestType, trackIndex);
                    } else {
                        startSaveWithWriteSettings(saveRequestType, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    saveRequestType = 3;
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        startSaveWithPermission(saveRequestType, trackIndex);
                    } else {
                        startSaveWithWriteSettings(saveRequestType, trackIndex);
                    }
                }
                break;
            // Shares the track description as plain text through the system chooser, with the
            // station name as a fallback when the description is empty.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String message = describeTrack(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_START_PLAYBACK:
            case CONTEXT_MENU_AUTO_PLAY:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio265015");
                break;
            // Pause and stop act only when the long-pressed row is the current track of the list
            // the service is playing.
            case CONTEXT_MENU_PAUSE_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing row, this stops playback and zeroes its saved progress. For any
            // other row, only the progress is zeroed, which needs the cache service. The rows are
            // redrawn when either path changed something.
            case CONTEXT_MENU_RESET_PLAYBACK_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                                playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Queues a background download for downloadable, non-live items, with auto-play off.
            case CONTEXT_MENU_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads the item and arranges for it to play when done. A PLAY intent for
            // AudioService is wrapped in a PendingIntent and handed to the cache service with
            // auto-play on.
            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Two request codes come from RequestCodes.next(), one for each
                        // PendingIntent, so the load and play intents stay separate.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = selectedItem.title;

                        // The play intent names the row, the player type, the playlist id and the
                        // manager prefix, plus the title when there is one.
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, Radio265015.this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", current.id);
                        }
                        String prefix = Radio265015_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        // A nested load intent lets the service reload this playlist from the JSON
                        // file before playing.
                        Intent loadIntent = Radio265015_PlaylistManager.createLoadIntent(Radio265015.this,
                                "Radio265015_playlist.json");
                        PendingIntent pending = PendingIntent.getService(Radio265015.this, RequestCodes.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", pending);

                        pending = PendingIntent.getService(Radio265015.this, requestCode,
                                playIntent, 0);
                        // Without a PendingIntent the download is not started. The toast explains
                        // why, and the event still counts as handled.
                        if (pending == null) {
                            Toast.makeText(Radio265015.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, pending);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265015");
                    }
                }
                break;
            // Cancels a running download for the item. This needs the bound cache service.
            case CONTEXT_MENU_CACHE_PURGE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Deletes the item's cached file, through the bound service or a DELETE intent.
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, decides on auto-play and gets a
     * playlist. If the manager service is idle, an expandable list is loaded from its file and a
     * fixed one is built from the resource arrays. If it is busy, its broadcast will deliver the
     * list.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The receivers registered in onStart use this local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265015_activity_title);

        // Inflates the radio controls into the stub. If inflation yields no view, the stub is
        // hidden.
        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the stub's own id on the inflated layout, so later lookups of
            // music_controls find it.
            controlsContainer.setInflatedId(View.NO_ID);
            View controls = controlsContainer.inflate();
            if (controls == null) {
                controlsContainer.setVisibility(View.GONE);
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
        // Rows do not change the list's size, so layout can skip remeasuring the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasNewHtml = false;
        // On recreation, the track info state, the last failed stream URI, the title and the
        // spinner flags come back from the keys onSaveInstanceState wrote.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedState.getString("LastBad7Html");
            // A restored pending item means a lookup was running. hasNewHtml here just marks that,
            // for the load age below.
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasNewHtml = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch reads the auto-play row, so rotation does not start playback
            // again.
            autoPlayTrack = (savedState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches from the notification do not auto-play, since playback is already under
        // way there.
        autoPlayPending = (savedState == null && !fromNotification);
        boolean loadingOrExpanding = Radio265015_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is idle this activity starts the work itself. Otherwise it waits for
        // the manager's broadcast.
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265015_track_types,
                    R.array.Radio265015_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It is 0 when a track info
                // dialog was open or a lookup was pending.
                long maxAgeMilliSecs = (!showingTrackInfo && !hasNewHtml ?
                        (1L * 1000L * 60L * 60L * 24L) : 0L);
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A fixed list is built right away from the four track resource arrays, with the
                // same settings expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265015/radio_playlist_1041433_437239_265015";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio265015_track_files,
                        R.array.Radio265015_track_titles,
                        R.array.Radio265015_track_descriptions, R.array.Radio265015_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = currentPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                // Building synchronously lets refreshList fill the list before the service
                // connects.
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether the list is
            // expandable, so the refresh item appears.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265015_track_types,
                        R.array.Radio265015_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio265015_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two dialogs. The progress dialog cancels the running lookup when dismissed. The
     * info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it each
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_INFO:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only matters while a task runs. The dialog is removed, not
                        // just dismissed, so the next show creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = gettingInfoDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog trackInfoDialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int result) {
                                        // Closing the dialog clears the flag, so it is not
                                        // re-shown or saved on recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as an always-visible action. The refresh item is kept only when needRefresh is
     * true, and a spinner request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction now finds the item and expands it at once.
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item, showRefreshAction only records requests.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater, the menu and true to the superclass's own three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        TrackInfoTask taskToCancel = trackInfoTask;
        if (taskToCancel != null) {
            taskToCancel.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Shuffle items set the mode but still report unhandled, so the superclass also
     * sees them. Repeat items are handled only when a playlist exists. Refresh saves the position
     * and re-expands the list, and share builds text from the service or the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode SHUFFLE_MODE_ON = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(SHUFFLE_MODE_ON, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode SHUFFLE_MODE_OFF = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(SHUFFLE_MODE_OFF, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                final Playlist.RepeatMode REPEAT_MODE_OFF = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(REPEAT_MODE_OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                final Playlist.RepeatMode REPEAT_MODE_ONE = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(REPEAT_MODE_ONE, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                final Playlist.RepeatMode REPEAT_MODE_ALL = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(REPEAT_MODE_ALL, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio265015.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Saving first lets the scroll position survive the list being rebuilt after
                // expansion.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265015");
                break;
            case R.id.share:
                String message = "";
                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder. A remote current item adds its URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current row is described instead.
                    AudioItem selectedItem = playlist.getCurrentItem();
                    message = describeTrack(selectedItem);
                }
                // The final fallback names the station, so the shared text is never empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, defaultIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass, and its result is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            return handled;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Cleared here. Only a configuration change sets it again, through
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For the progress dialog this starts the lookup for
     * pendingTrackItem, including an item restored after recreation. Live streams use
     * StreamInfoTask, asset files use AssetInfoTask, and other files use RemoteInfoTask. For the
     * info dialog, it fills the sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_INFO: {
                // A local copy keeps the callbacks tied to this item even if the field changes
                // later.
                final AudioItem savedItem = pendingTrackItem;
                if (savedItem != null) {
                    if (savedItem.type.isLiveStream()) {
                        // Only a stream whose URI differs from the last failed one is queried. A
                        // repeat goes straight to an empty info dialog.
                        if (hasNewHtml(savedItem.uri)) {
                            pendingTrackItem = savedItem;
                            // Success shows the dialog. Error codes -1 and -3 record the URI, and
                            // any code leaves the progress dialog up until cancelled.
                            StreamInfoTask.TrackListener streamCallback = new StreamInfoTask.TrackListener() {
                                @Override
                                public final void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(savedItem, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Only codes -1 and -3 mean the server has no info for this
                                    // stream, so it is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastFetchedHtml = url;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so a cancel or onDestroy can stop
                            // it.
                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{savedItem.uri});
                        } else {
                            showTrackInfo(savedItem, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = savedItem;

                    // The file-tag listener. A null result closes the progress dialog, and
                    // anything else is formatted and shown.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // A file whose tags can't be read gives no info.
                            if (info == null) {
                                onError(savedItem);
                                return;
                            }
                            onTrackInfo(info.title, info.album, info.artist, info.year, savedItem.description);
                        }

                        // Turns the tag strings into dialog fields. Empty or null values become
                        // "", and an empty title becomes track_has_no_title. The work is posted to
                        // the main thread.
                        public final void onTrackInfo(final String title, final String album, final String artist,
                                                      final String year, final String description) {
                            // The task has finished, so it is no longer cancellable and nothing is
                            // pending.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = title;
                                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                            trackInfoTitle = getString(R.string.track_has_no_title);
                                        }
                                        if (album != null && album.length() > 0) {
                                            trackInfoAlbum = album;
                                        } else {
                                            trackInfoAlbum = "";
                                        }
                                        if (artist != null && artist.length() > 0) {
                                            trackInfoArtist = artist;
                                        } else {
                                            trackInfoArtist = "";
                                        }
                                        if (year != null && year.length() > 0) {
                                            trackInfoYear = year;
                                        } else {
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                                            trackInfoDescription = "";
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        // Clears the task state and closes the progress dialog without showing any
                        // info.
                        public final void onError(final AudioItem item) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are resolved under the playlist folder when one is set. For
                    // example, folder "a" and uri "b.mp3" open "a/b.mp3". A playlist still loading
                    // counts as no folder. If the file cannot be opened, the progress dialog is
                    // closed and nothing else is shown.
                    if (savedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String from = savedItem.uri;
                            // The playlist folder is read when the dialog is prepared, so a list
                            // still loading gives no folder.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                from = folder + "/" + from;
                            }
                            // openFd works only for assets stored uncompressed in the package.
                            // Others throw IOException and are handled by the catch.
                            AssetFileDescriptor afd = getAssets().openFd(from);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException error) {
                            // On failure the pending state is cleared, so a later show does not
                            // retry this item.
                            error.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{savedItem.uri});
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // just closed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
            // Fills the info dialog only while it is meant to be visible and its view exists. The
            // title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider and a text view, toggled together, so
                    // empty fields leave no blank rows. Album, year, stream info and description
                    // follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Only the description section restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Request codes 1, 2 and 3 are the save types from startSaveWithPermission. Permission
     * granted, the matching type is applied to the pending row. An empty result array, from an
     * interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestType,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestType) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so no later callback repeats the request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * status: EXPANDED re-runs the expansion, and SAVED reloads the file if it is at most a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, the same one-day limit onCreate uses.
                final long MILLI_SECS_PER_DAY = 1L * 1000L * 60L * 60L * 24L;
                long maxAge = MILLI_SECS_PER_DAY;
                loadPlaylist(maxAge);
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
        // Set before the superclass call. onPause clears it.
        retainingInstance = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    /**
     * Writes the keys onCreate restores. The pending item is written only when present, so a null
     * restore means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open.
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless it is already bound or binding, and registers the three
     * local receivers, each only once. It then refreshes the controls, which has no effect until
     * the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so changed preferences take effect.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action binds and creates the service through BIND_AUTO_CREATE.
            // onServiceConnected finishes the setup.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The null check pairs with onStop, which unregisters and nulls each receiver, so each is
        // registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // The manager's load, expand, save and error results arrive through this receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls in line with a service already bound before a previous stop.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, then cancels
     * background work and unbinds. It also unregisters the receivers, stops the blinking and the
     * progress loop, and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Radio265015_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        // The cache pass stops so it does not post results into a stopped screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds only after a completed connection, then resets both flags so onStart binds
        // again.
        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        stopBlinking();
        // Removes any pending progress tick from both views, wherever it was posted.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Clearing these makes the next refreshPlaybackUi re-read the title and look the views up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner. A later broadcast or menu rebuild can show it again.
        hideRefreshAction();
    }

    /**
     * Receives colors from the toolbar palette. A value other than -1 in rgb paints the controls
     * background. The hsv value goes to applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int hsv) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(hsv);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout contains the music_controls stub, the recycler and the ad container that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Tracks playback broadcasts, but only while the service is playing this activity's playlist.
     * Broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows pause and resets the time. Stopped resets the progress, shows
                // play and clears the title. Playing restarts the progress loop through
                // refreshPlaybackUi. Paused shows play and starts blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track placeholder is kept, and only a real title is cleared when
                        // playback stops.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing or paused markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    isTimeDisplayEnabled();
                    int position =
                            intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String noTrackText = getString(R.string.no_track);
                        boolean hasTrack = (statusText != null && !statusText.equals(noTrackText));
                        if (hasTrack) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the activity's
     * list, keep its repeat and shuffle modes, and are synced to the service. A not-loaded result
     * triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. A service with no list also counts.
                boolean isPlayingCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes are carried over before the loaded playlist is synced to
                // the service.
                Playlist.RepeatMode savedRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle comes from currentPlaylistMode, so the saved preference wins over the
                // loaded file.
                Playlist.ShuffleMode savedMode = currentPlaylistMode();
                Playlist givenPlaylist = Radio265015_PlaylistManager.getCurrentPlaylist();
                if (givenPlaylist != null) {
                    playlist = givenPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedMode;
                    // Syncing before refreshList lets the service's current track carry into the
                    // new list that the adapter shows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is written back through the manager.
                    savePlaylist();

                    // The service was on the old list or had none, so it now takes the new one
                    // outright.
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    // After a reload while paused, blinking resumes, just as when the service
                    // connects.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Missing or too-old saved lists are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, because the expand request already
                // asked the manager to save.
                boolean isPlayingCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio265015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }
                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if ("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.dalroren.radio.al.alam.Radio265015.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into a PlaylistStatus. Only an expansion error needs a
                // UI change, hiding the spinner.
                String statusName =
                        intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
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
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the service is playing. It returns whether any record changed, and onPostExecute then
     * redraws the list unless the task was cancelled. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio265015 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service. Otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiEnabled = NetworkState.isWifi();
                boolean autoCacheEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service present, play states are reconciled as well. The current item
                    // is compared only when the service is on this list, and otherwise the empty
                    // item matches nothing.
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playing = (isPlayingCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // Checking isCancelled on each row lets onStop end a long pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(playing);
                        if (activity.audioCacheService.isAvailable(path)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(path);
                            // A record marked cached counts as present only when on Wi-Fi, with a
                            // non-empty file name, and when that file exists. If any of these
                            // fails, the cached mark is removed.
                            if (cachedItem.cached) {
                                boolean isCached = wifiEnabled &&
                                        activity.audioCacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                if (!isCached) {
                                    activity.audioCacheService.markCached(path, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unmarked record is marked cached if its file
                                // passes the same check. Otherwise it goes back to NONE.
                                boolean isCached = wifiEnabled &&
                                        activity.audioCacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                if (isCached) {
                                    activity.audioCacheService.markCached(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cachedItem.state;
                            // Queued records are queued again only when downloads are allowed, and
                            // only for downloadable, non-live items.
                            if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrent || !isCurrentItem)) {
                                // A record still marked playing or streaming that is not the
                                // current item of the service's list is reset to STOPPED.
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes its record state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isPlayingCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (activity.audioCacheService.isAvailable(path)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(path);
                            if (cachedItem.cached) {
                                boolean isCached = wifiEnabled &&
                                        activity.audioCacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                if (!isCached) {
                                    activity.audioCacheService.markCached(path, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = wifiEnabled &&
                                        activity.audioCacheService != null &&
                                        cachedItem.fileName != null &&
                                        cachedItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists();
                                if (isCached) {
                                    activity.audioCacheService.markCached(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFlag = (Boolean) result;
            // The Boolean result is unboxed for the test, and the list is redrawn only after a
            // change.
            if (!isCancelled() && changedFlag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
