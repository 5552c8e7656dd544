/*
 * Shows one radio station playlist in a RecyclerView and drives a bound AudioService, sending
 * start-service intents for play, pause, stop and skip while reading position, state and
 * now-playing text from the bound instance. The playlist is either built at once from four
 * resource arrays or loaded, expanded and saved by Radio264143_PlaylistManager, which reports back
 * through local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers
 * receivers, and onStop saves, unbinds and unregisters. onServiceConnected reconciles the local
 * playlist with the service's and runs any pending autoplay. Row context menus open track info,
 * sharing, caching and sound setting, which passes through permission steps.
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
 * Radio activity that shows the station playlist and controls playback
 * through the AudioService.
 */
public class Radio264143 extends AndromoActivity
    implements  View.OnClickListener,
                AudioListAdapter.ItemClickListener,
                AudioListAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;

    // current station index used for the share text.
    int stationIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Support for permissions in Android 6.
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this holds the sound request that is waiting on a
     * permission or settings screen; -1 in either field means nothing is pending, and every
     * outcome path (grant, denial, dialog cancel, activity result) puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    // Context menu groups; groups 1-3 are also used as permission request codes.
    private static final int CONTEXT_MENU_SET_RINGTONE           = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND        = 3;
    /**
     * The group id tells onContextItemSelected which action was picked, while the item id of every
     * entry carries the row position, so one menu item encodes both the action and the track.
     */
    private static final int CONTEXT_MENU_SHARE                  = 4;

    private static final int CONTEXT_MENU_TRACK_INFO             = 6;

    /**
     * The menu built in onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6; the cache
     * groups 11 to 13 and the playback groups 14 to 19 are still dispatched in
     * onContextItemSelected when an item with those group ids arrives.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY         = 11;
    private static final int CONTEXT_MENU_CACHE_QUEUE            = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL           = 13;

    private static final int CONTEXT_MENU_PLAY                   = 14;
    private static final int CONTEXT_MENU_PLAY_W_OVERRIDE        = 15;
    private static final int CONTEXT_MENU_PAUSE                  = 16;
    private static final int CONTEXT_MENU_STOP                   = 17;
    private static final int CONTEXT_MENU_RESET_POSITION         = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE     = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * it is kept apart from 1 to 3, which are the runtime permission request codes, so
     * onActivityResult can tell the two flows apart.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // This contains the persisted state of the playlist.
    private Playlist playlist;

    /**
     * Filled from the binder's serviceReference in onServiceConnected and cleared in onDestroy; it
     * is not cleared on disconnect, so most callers test it for null and many also check
     * isCurrentPlaylistPlaying before trusting its playlist.
     */
    private AudioService audioService;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending DOWNLOAD
     * or DELETE intents straight to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each start and stop pair registers each receiver exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // Views retrieved & saved, etc.
    protected RecyclerView recyclerView;
    /**
     * Kept only when needRefreshAction is true; updateRefreshIndicator expands its action view to
     * show progress and stopRefreshIndicator collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The three control buttons are looked up lazily with findViewById and then cached; a lookup
     * that returns null is retried on the next call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // saved refresh action state
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable, because only then does expanding from the manager make sense.
     */
    private boolean needRefreshAction;

    // Indicate that the playlist is at least partly external (so saving makes sense).
    private boolean playlistExpandable;

    // Layout manager.
    protected LinearLayoutManager layoutManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One toast is reused so that showToast replaces the text of the toast already on screen
     * instead of queueing a new one per message.
     */
    private Toast toast = null;

    private TrackInfoLoader cacheTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls, and again whenever
     * onToolbarSwatchReady delivers a text color.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * audioServiceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindingPending keeps onStart from issuing a second bindService while one is already in
     * flight, and onStop resets both only when the service was bound.
     */
    private boolean audioServiceBound = false;
    private boolean bindingPending = false;
    /**
     * With these three flags false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entries and onContextItemSelected ignores those groups.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * shareAllowed gates the Share entry of the row context menu; shareVisible decides whether the
     * toolbar share action is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean cacheServiceBound;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop; while it
     * is null, timeUpdater and position broadcasts update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text put into the title view, recorded even when the view is missing, and saved and
     * restored as "StatusText" so the title survives recreation.
     */
    private String statusText;
    /**
     * Phase of the pause blink: the blink runnable shows the time when this is true, hides it when
     * false, then flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Ids for the managed dialogs of showDialog and onCreateDialog; they share values with context
     * menu groups, but the two sets of numbers are never compared with each other.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG   = 3;

    /**
     * showingTrackInfo and the trackInfo text fields are what onPrepareDialog renders into the
     * info dialog; all of them are written to the saved state and read back in onCreate so an open
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Non-null while track info is being fetched for this item; onSaveInstanceState stores it as
     * "GettingTrackInfo", and onCreate treats its presence as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written by StreamInfoListener.onError on any thread is seen by the UI
     * thread; isDifferentFromLastFailure compares a stream URI against it to skip a repeat fetch.
     */
    volatile String lastFailedHtml;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * reads its scroll offset.
     */
    private View trackInfoView;

    // Colors, etc.
    private int toolbarSwatchColor;

    // Track to play automatically once the service and playlist are ready.
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it by playing track 0, then clears it.
     */
    private boolean autoPlayPending;

    // Handle all Handler messages in the UI thread, i.e., the parent activity.
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Set the current track position and info into the UI.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread each time the bind completes, including rebinds after onStop, so
        // it re-syncs the controls, restarts the blink when paused and resolves any autoplay
        // request left from launch.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder; any other IBinder would make this cast throw
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service already had when the bind completed.
            syncPlayerUi();

            // Just in case we missed the event, keep the blink timer sync'd with UI state.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Without a local playlist (still loading from the manager) nothing else can be done
            // here; refreshPlaylistView handles the autoplay once the PLAYLIST_LOADED broadcast
            // arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            // Three cases: an empty service gets this activity's playlist; a service already
            // holding the same playlist lends its own instance so both share one current index; a
            // service holding another playlist is left alone so its playback is not disturbed.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Bind the local playlist and set the player type.
                audioService.setPlaylist(playlist);
                // The value 3 is written to playerType at every place where this activity hands a
                // playlist to the service, and is also sent as the PLAYER_TYPE extra.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist)) {
                // Bind the service's playlist and set the player type.
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The adapter must follow the swap, otherwise the rows would keep showing the old
                // object's current-track marker.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // An explicit AutoPlayTrack index takes priority over the pending first-track play.
            // As in refreshPlaylistView, it plays only when the service is stopped, or paused on
            // another playlist. Both are cleared once used, so a later refreshPlaylistView does not
            // play a second time.
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (autoPlayTrackIndex >= 0) {
                // Since && binds tighter than ||, this reads as stopped, or paused on another
                // playlist; a service paused on this same playlist is left paused instead of
                // restarting.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;    // already handled
            }
            else if (autoPlayPending) {
                // Now that we're bound to the service,
                // play the first track.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference and bindingPending
            // stays as it was, so onStart will not rebind until onStop resets it.
            audioServiceBound = false;
        }
    };

    // Connection with the caching service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Same binder shape as the audio connection; the cache service then gets a data file
            // name and a load request for this activity's own cache file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264143_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping cacheTask on disconnect keeps no task tied to a service that is gone.
            cacheTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the visibility of the time text: starting with timeBlinkOn false, the
        // first tick hides it, the second shows it, and so on; a missing time view makes the tick
        // do nothing, so the phase is not advanced.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Lowercases the fixed string, yielding "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The file name is a fixed string, not this class name, so shuffle and repeat choices saved
     * here live in one shared preferences file under that name.
     */
    private SharedPreferences getPlayerPrefs() {
        final String PLAYER_NAME = "com.dalroren.radio.al.alam.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PLAYER_NAME,
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.dalroren.radio.al.alam.Radio264143.PlaylistManager.action.LOAD",
            null, this,
            Radio264143_PlaylistManager.class);
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            "Radio264143_playlist.json");
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the playlist header (path, source, modes, id) and stores it with setCurrentPlaylist
     * before starting the EXPAND intent, with the four resource array ids and SAVE_AFTER_EXPANDING
     * as extras; the result arrives as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.dalroren.radio.al.alam.Radio264143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264143_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path =
                "Radio264143/radio_playlist_1041433_437239_264143";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        // Repeat starts as OFF here, but PlaylistManagerReceiver copies the previous playlist's
        // repeat mode back onto the expanded list.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // Tag the playlist with the originating service/activity class.
        expander.id = getClass().getName();

        Radio264143_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264143_track_files);
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264143_track_titles);
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264143_track_descriptions);
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264143_track_types);

        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            "Radio264143_playlist.json");
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // Shows the progress indicator right away, or defers it when the menu is not created yet.
        updateRefreshIndicator();
    }

    /**
     * If the menu item exists, expands its action view and clears the deferral flag; otherwise
     * sets startProgressWhenReady. Example: onCreate during an expansion calls this before
     * onCreateOptionsMenu, so the flag becomes true and the menu code expands the indicator when
     * it runs.
     */
    private void updateRefreshIndicator() {
        boolean startProgressLater = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgressLater = true;
        }
        startProgressWhenReady = startProgressLater;
    }

    /**
     * Collapses the indicator if present and clears the deferral flag, so a later menu rebuild
     * does not show it again.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Precedence is the saved PLAYLIST_MODE preference, then the local playlist's mode, then the
     * service's mode, then SEQUENTIAL; a local playlist wins over the service even when its own
     * shuffleMode field is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant, so the preference must only ever hold a name().
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the mode into the local playlist, into the service's playlist (which may be another
     * object), and into the player preferences, so getShuffleMode returns it on the next build of
     * the playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread and returns whether it succeeded; the
                // result is not checked here.
                ed.commit();
            }
        }
        // Toolbar menu callers pass null and get no toast; the on-screen shuffle and repeat
        // indicators pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unlike shuffle, the service is updated through setRepeatMode rather than by writing its
     * playlist field; the local playlist and the preference get the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast gets the new text and is
     * shown again.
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
     * OK and Cancel share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the "listening to" text for a track, with its artist, album and year.
     */
    private String getListeningText(AudioItem item) {
        // Appends artist, album and year in that order, separated by commas, inside parentheses
        // after the title, then adds the URI for remote items. Example: title "Song", artist "A",
        // year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)". Without a title
        // the URI is used, and the result always goes through the listening_to format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        // No artist and no album: only the year can go inside the parentheses.
                        if (hasYear) {
                            details += year;
                        }
                    }
                    else {
                        // No artist but an album: the album opens the parentheses, followed by the
                        // year if present.
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // For a remote item the shared text ends with a space and the stream or file
                    // URI.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Creates the adapter on first use, passing this activity as the three listener arguments; on
     * later calls it only swaps in the current playlist. Then restores the saved scroll position
     * and, once both playlist and service exist, runs the pending autoplay with the same rules as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264143));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses a file private to this activity, separate from getPlayerPrefs;
        // "listIndex" is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the playlist and the bound service; if the service is not bound yet,
        // the request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Handle a pending autoplay request.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first completely visible row under "listIndex", with 0 when no row is fully
     * visible (position -1), plus the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastVisible == -1) {
            lastVisible = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", lastVisible);

                if (playlist != null) {
                    // playlist.playerState must not be null here, or name() throws
                    // NullPointerException.
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * SAVE intent, which writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.dalroren.radio.al.alam.Radio264143.PlaylistManager.action.SAVE",
            null, this,
            Radio264143_PlaylistManager.class);

        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            "Radio264143_playlist.json");
        Radio264143_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's
     * current track and playback state where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so the matches check compares the service's list
        // with the new one. A service on an unrelated playlist is left untouched; otherwise the
        // new list takes the service's current track and state, then replaces the service's list.
        // Example: the service plays index 4, but its own item 4 is not its current item; indexOf
        // finds that item at 5 in the new list, so 5 becomes current.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Called before the matches and isSamePlaylist comparisons below.
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Keeps the service's own index when that index still points at the item the
                // service reports as current.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                    // Find the service's current track in the new playlist,
                    // by item first and then by URI.
                    AudioItem item = audioService.getCurrentItem();
                    // Search by item first, then by URI, so an item rebuilt with the same address
                    // is still found; no current item leaves -1, which the validity check below
                    // rejects.
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copied whenever the service had a playlist, so the new list shows the service's real
            // playback state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Shows the track info dialog for an item, with the stream info if there is any.
     */
    protected void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Clearing these first means a save from this point on records no fetch in progress, and
        // the progress dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler == null) {
            return;
        }

        // Posting runs the rest on the main thread whatever thread the listener called from,
        // because showDialog and removeDialog must be called there.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public final void run() {

                        final String lineSep = System.getProperty("line.separator");

                        // Removed, not dismissed, so the next showDialog(PROGRESS_DIALOG) creates
                        // a new dialog and onPrepareDialog starts a new fetch.
                        removeDialog(PROGRESS_DIALOG);
                        String shoutcastText;

                        // Both null and the shared empty instance mean no stream data; the
                        // comparison with StreamInfo.empty() is by reference.
                        if (info == null || info == StreamInfo.empty()) {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        else {
                            // A song title is appended after two line breaks, so the dialog shows
                            // the station title on top and the current song below it.
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }

                            // Any non-zero status counts as online.
                            shoutcastText = getString(
                                    (info.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                            );

                            shoutcastText += lineSep;

                            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            shoutcastText += lineSep;
                            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            shoutcastText += lineSep;
                            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
                            shoutcastText += lineSep;
                            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        trackInfoShoutcast = shoutcastText;

                        // Stream info carries no artist, album or year, so these are emptied and
                        // onPrepareDialog hides their sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // onPrepareDialog fills the dialog from the fields set above, so they must
                        // be assigned before this call.
                        showDialog(TRACK_INFO_DIALOG);

                        isDifferentFromLastFailure(item.uri);
                    }
                }
        );
    }

    private boolean isDifferentFromLastFailure(String uri) {
        // A null URI gives false, so in onPrepareDialog a live item with no URI is shown at once
        // with empty stream info instead of being fetched.
        return uri != null && !uri.equals(lastFailedHtml);
    }

    private boolean isCachedFileAvailable(String filename) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // path it reports exists.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void syncPlayerUi() {
        // Acts only when the service is on this activity's playlist; otherwise the controls are
        // left as they are.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only when the view reference was dropped, which playTrack
                // and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means the service has no position yet, shown as "0:00".
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps one timeUpdater chain running; without it
                        // every call while playing would add another chain of one-second updates.
                        timeCurrentView.removeCallbacks(timeUpdater);
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * False when either side is missing; otherwise it is decided by Playlist.isSamePlaylist
     * against the service's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6 no runtime grant is needed to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes the track at the given index current and asks the service to play it.
     * @param index
     */
    void playTrack(int index) {
        // The local index is set first so the adapter and the service both see the new current
        // track; the item itself is fetched through the adapter, so recyclerView must already be
        // set up.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // No adapter or no item at that index: nothing is sent to the service.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Bind the service playlist and set the player type.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The service is started as well as bound, so playback goes on after this activity
            // unbinds in onStop.
            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                "com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                index);
            startService(intent);

            // Dropping the view reference makes syncPlayerUi look the view up again and set the
            // new now-playing text.
            trackTitleView = null;

            // The bind reuses the play intent; onServiceConnected later syncs the UI, so this path
            // returns without calling syncPlayerUi.
            if (!audioServiceBound) {
                bindingPending = true;
                bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
        }

        syncPlayerUi();
    }

    /**
     * Exactly one of play and pause is visible: pause only when showPause is true and the service
     * is on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isCurrentPlaylistPlaying = false;

        if (showPause && isCurrentPlaylistPlaying()) {
            isCurrentPlaylistPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While the service is playing it reposts itself every 1000 ms, on the seek bar if present and
     * on the time view otherwise; once playing stops no repost happens and the chain ends.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        // A position of -1 is passed to the seek bar as is, while the text shows
                        // "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, so a call before the controls exist is a no-op that will be
     * retried.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so saved state and the Stopped handling still see
        // the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The pending pair is stored first so the rationale dialog and onRequestPermissionsResult can
     * finish the job. Without storage permission, it asks, after a rationale dialog if the system
     * wants one, and returns; the grant arrives in onRequestPermissionsResult. With permission, it
     * sets the sound at once, e.g. type 2 becomes RingtoneManager.TYPE_NOTIFICATION.
     */
    private void requestSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The request code is the pending type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(
                                    Radio264143.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            }
                            else {
                                // A Cancel press abandons the request by clearing the pending
                                // pair.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionType);
            return;
        }

        // Types other than 1 to 3 fall through without action.
        switch (permissionType) {
            case CONTEXT_MENU_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen that lets this package write settings; onActivityResult with
     * WRITE_SETTINGS_REQUEST checks the grant again and, if given, continues with requestSetSound
     * for the storage permission, so write-settings comes before storage.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package so the screen opens on this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    }
                    else {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist exists, the index is valid,
        // the track is not a live stream, and for ringtones only, the device has telephony; each
        // failure shows a long toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the sound type go to SetRingtoneService, which
        // answers with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A track was selected from the Adapter
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            // Logged only after playTrack has been asked to play.
            Analytics.logEvent("Radio", "Play", "Radio264143");
        }
    }

    /**
     * Add the context menu for a track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads back
        // with getItemId.
        if (playlist == null) {
            return;
        }
        // An invalid position leaves the menu empty, so no context menu appears.
        if (!playlist.isValidIndex(position)) {
            // Invalid index.
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // a generic title.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and telephony; notification and alarm need only
        // their flag.
        if (ringtoneAllowed) {
            if (isPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the action is chosen by the clicked view's id.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Bind the service playlist and set the player type.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist index 0 is requested, though the service is then given a null
                // playlist.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264143");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise only
            // the local cursor moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Any mode other than SEQUENTIAL, SHUFFLE included, switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode
                : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF :
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu arguments are passed using the fields of the item.
        int index = item.getItemId();

        // An item id of -1 means the item did not come from the row menu.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem audioItem;
        Intent intent;

        // Cases that finish with break return true at the end; only unknown groups go to the
        // superclass.
        switch (group) {
            case CONTEXT_MENU_SET_RINGTONE :
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; if it is missing,
                    // requestWriteSettingsPermission opens the settings screen, and the storage
                    // step follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND :
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND :
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE :
                if (shareAllowed) {
                    if (playlist == null) {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                        break;
                    }

                    AudioItem audioItemToShare = playlist.getItem(index);
                    if (audioItemToShare == null) {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Builds the same listening text as the toolbar share, falling back to the
                    // station name from StationNames at stationIndex when the text is empty.
                    String listeningText = getListeningText(audioItemToShare);
                    if (listeningText.length() == 0) {
                        listeningText =
                            getString(
                                R.string.listening_to,
                                StationNames.getName(this, stationIndex)
                            );
                    }

                    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
                    // text.
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    startActivity(intent);
                }
                break;

            case CONTEXT_MENU_TRACK_INFO :
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // PROGRESS_DIALOG reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Cache Handling

            case CONTEXT_MENU_CACHE_AND_PLAY :
                if (playlist != null) {
                    AudioItem playTrack = playlist.getItem(index);
                    // Live streams can't be cached.
                    if (playTrack != null &&
                        playTrack.isDownloadable() && !playTrack.type.isLiveStream()) {

                        // Two request codes from RequestCodes.next keep the two PendingIntents
                        // apart; with flags 0 a PendingIntent matching an existing one in action,
                        // component and request code would be reused with the older extras.
                        int requestCode = RequestCodes.next();

                        Playlist playTrackPlaylist = playlist;

                        String title = playTrack.title;

                        // This PLAY intent is not started now; wrapped in a PendingIntent, it lets
                        // the cache side start playback once the download is done.
                        Intent autoPlayIntent = new Intent(
                            "com.dalroren.radio.al.alam.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        if (playTrackPlaylist != null) {
                            autoPlayIntent.putExtra(
                                "com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                playTrackPlaylist.id);
                        }
                        // The manager prefix and load intent let the service reload this playlist
                        // by itself when it receives the PLAY intent.
                        autoPlayIntent.putExtra(
                            "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio264143_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                                autoPlayIntent.putExtra(
                                    "com.dalroren.radio.al.alam.extra.TITLE",
                                    title);
                        }

                        // Intent used by the AudioService to load the Playlist.
                        Intent loadIntent = Radio264143_PlaylistManager.createLoadIntent(
                            this,
                            "Radio264143_playlist.json");
                        PendingIntent loadPendingIntent =
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0);

                        autoPlayIntent.putExtra(
                            "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                        // Start playback once the file is cached.
                        PendingIntent playbackPendingIntent =
                            PendingIntent.getService(
                                this,
                                requestCode,
                                autoPlayIntent,
                                0);

                        // A missing PendingIntent means playback could not be scheduled, so the
                        // action stops before any download starts.
                        if (playbackPendingIntent == null) {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same PendingIntent is sent.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                playTrack.uri,
                                false,
                                true,
                                playbackPendingIntent);
                        }
                        else {
                            // Start playing after caching.
                            Intent downloadIntent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", playTrack.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                "com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                playbackPendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264143");
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_QUEUE :
                if (playlist != null) {
                    AudioItem queueTrack = playlist.getItem(index);
                    // Live streams can't be cached.
                    if (queueTrack != null &&
                        queueTrack.isDownloadable() && !queueTrack.type.isLiveStream()) {
                        // Queuing uses no autoplay; without a bound cache service the DOWNLOAD
                        // intent says so with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(queueTrack.uri);
                        }
                        else {
                            intent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", queueTrack.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_CANCEL :
                // Cancel only works through a bound cache service; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play groups call playTrack with no difference between them.
            case CONTEXT_MENU_PLAY :
            case CONTEXT_MENU_PLAY_W_OVERRIDE :
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264143");
                break;

            case CONTEXT_MENU_PAUSE :
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is on.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause the current playlist's track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP :
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop the current playlist's track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_RESET_POSITION :
                boolean shouldUpdate = false;

                if (audioService != null && playlist != null) {
                    // For the track now playing, playback is stopped before the saved progress is
                    // reset to 0; any other row only gets its progress reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                playlist.getUri(index),
                                0);
                        }
                        shouldUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(
                            playlist.getUri(index),
                            0);
                        shouldUpdate = true;
                    }
                    // Rows are redrawn only when a reset happened, so the menu has no effect
                    // without a bound cache service for a track that is not current.
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_CACHED_FILE :
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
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
     * Create the main activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the controls stub is inflated before the buttons are looked up, the saved
        // state is read before the playlist source is chosen, and the launch intent sets autoplay
        // before any load completes.
        super.onCreate(savedInstanceState);

        // Local broadcasts carry the service and manager events to the receivers registered in
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264143_activity_title);

        // Inflate the controller (ViewStub).
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated so views from the inflated layout can be found.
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
        // Allowed because row changes here go through notifyDataSetChanged and do not change the
        // RecyclerView's own size.
        recyclerView.setHasFixedSize(true); // optimize if content won't change

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the track info dialog was showing or being fetched.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Either an open info dialog or a saved item in flight counts as track info to
            // restore, and that choice later sets the playlist load age.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key "LastBad7Html" matches the one written in onSaveInstanceState.
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title text is set again so the control bar shows it before the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start; after recreation the value stays -1 so a rotation does
            // not restart the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification or a recreated activity does not start playback by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not loading yet, this instance picks the source: a saved or expanded
        // list for expandable playlists, resources otherwise.
        if (!Radio264143_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                        R.array.Radio264143_track_types,
                        R.array.Radio264143_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                // Use a persisted playlist up to a day old, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Construct the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio264143/radio_playlist_1041433_437239_264143";

                // Builds the complete list from the four resource arrays on the main thread, with
                // no manager round trip.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Radio264143_track_files,
                    R.array.Radio264143_track_titles,
                    R.array.Radio264143_track_descriptions,
                    R.array.Radio264143_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

                // Tag the playlist with the originating service/activity class.
                resourceExpander.id = getClass().getName();

                // With the list in hand the view can be filled at once; autoplay waits for the
                // service if it is not bound yet.
                playlist = resourceExpander.build();

                // Refresh the playlist view.
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, for example one started by an earlier instance; the flags
            // are recomputed only on a fresh start, since recreation restored them above.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Radio264143_track_types,
                        R.array.Radio264143_track_files);

                // The refresh action is shown only for expandable playlists.
                needRefreshAction = playlistExpandable;
            }
            // Set the indeterminate progress bar, if it's still there.
            if (Radio264143_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }

        // Hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to read the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int selectedTextColor) {
        // A swatch of -1 means there is none, so the controls background is left as is, but the
        // text color is still applied.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controllers = (LinearLayout)findViewById(R.id.music_controls);

            if (controllers != null) {
                controllers.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(selectedTextColor);
    }

    private void applyThemeColor(int selectedTextColor) {
        // -1 means take the color from the toolbar theme; if no such theme is set, textColor keeps
        // its previous value.
        if (selectedTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = selectedTextColor;
            }
        }
        else {
            textColor = selectedTextColor;
        }

        // The accent color replaces the text color only when a toolbar theme exists.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // paints it in the text color.
        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopButtonImage = (ImageView) findViewById(R.id.stop);
        if (stopButtonImage != null) {
            stopButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG :
                // A managed dialog is created once per id and reused until removeDialog, so this
                // view stays valid for every later onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops a later recreation from
                            // reopening the dialog.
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
            case PROGRESS_DIALOG :
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Canceling the progress dialog cancels the fetch and removes the dialog, so
                    // the next request creates a fresh one; if no task is set the dialog is simply
                    // closed.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG);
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
     * Fills in the track info dialog, or starts fetching the info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs on every showDialog, so each call re-applies the current field values and, for the
        // progress dialog, starts a new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG :

                // Each section below shows heading, separator line and text when its value is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    View heading;
                    View line;
                    TextView text;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title falls back to the track_has_no_title string.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling sooner would be clamped to the old content height.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            case PROGRESS_DIALOG :

                // Live streams get stream metadata from StreamInfoTask; assets and remote files
                // get file metadata from AssetInfoTask or RemoteInfoTask, and each task reports to
                // a listener that fills the info fields.
                AudioItem item = trackInfoItem;

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // If this stream's URI equals lastFailedHtml, the fetch is skipped and the
                        // dialog opens at once with empty stream info.
                        if (!isDifferentFromLastFailure(item.uri)) {
                            // The last fetch for this stream failed, so show what we have.
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }

                        // Stream metadata
                        trackInfoItem = item;
                        StreamInfoListener loader = new StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(loader);
                        trackInfoTask = streamInfoTask;
                        // The task receives the stream URI as its only argument.
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {

                        trackInfoItem = item;
                        TrackInfoListener loader = new TrackInfoListener(this, item);

                        // Local asset metadata.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(loader);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                // Assets live under the playlist folder when there is one.
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
                                // empty or missing folder keeps the bare URI.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && ! "".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // On failure the fetch state is cleared so saved state holds no
                                // stale item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    // Posted so the progress dialog is removed after
                                    // onPrepareDialog returns, since this code runs while that
                                    // same dialog is being prepared.
                                    mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(PROGRESS_DIALOG);
                                                new AlertDialog.Builder(Radio264143.this)
                                                    .setMessage(R.string.could_not_get_track_info)
                                                    .setTitle(R.string.audio_context_menu_track_info)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create()
                                                    .show();
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        // Metadata of a remote file.
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(loader);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed and an error dialog
                    // shown.
                    if (mainHandler != null) {
                        mainHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    new AlertDialog.Builder(Radio264143.this)
                                        .setMessage(R.string.could_not_get_track_info)
                                        .setTitle(R.string.audio_context_menu_track_info)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create()
                                        .show();
                                }
                            }
                        );
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED reloads a list no older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio264143_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Use an existing playlist unless it's more than a day old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Save the list position and playback state when the activity leaves.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; the superclass still
        // supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264143_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate uses.
        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as the item, so onCreate can restart the progress dialog's
        // fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Saved even while empty so the restore in onCreate reads back the same field set.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and title text complete the state onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // The bind and the receiver registrations both depend on the flags and null checks, so
        // repeated starts add no second bind or second receiver.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound) {
            if (!bindingPending) {
                bindingPending = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the START intent also
                // carries player type 3.
                Intent intent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra(
                    "com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
                    3);
                bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }

        // Register the broadcast receivers
        if (audioReceiver == null) {
            // The audio receiver takes state, now-playing text, position, track change and error
            // broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio264143.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio264143.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver takes the manager's loaded, not loaded, saved, expanded and
            // error results.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio264143.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the activity is sync'd with the player and shows that it is playing.
        syncPlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        // Playlist save runs before the unbind, so the manager gets the list while it still
        // reflects the service's current track.
        super.onStop();
        if (playlistExpandable) {
            // Skips starting a second save while one is in progress.
            if (!Radio264143_PlaylistManager.isSaving(this)) {
                // Make sure the playlist has the latest info.
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        blinkTimer.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(timeUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
        }

        // Dropping these references makes the next start look the views up again and lets
        // syncPlayerUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Stop showing the REFRESH indicator.
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its listener does not touch a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the option menu with the share and refresh actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar with its icon when visible and removed
        // otherwise; the refresh item is kept only when needRefreshAction is true.
        Menu officialMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = officialMenu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is shown now that refreshMenuItem is
            // set.
            if (startProgressWhenReady) {
                updateRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            officialMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices need a playlist; shuffle choices set handled to false, so the superclass
        // also receives those items.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                handled = false;
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                handled = false;
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This entry only reports that there is no current track.
            case R.id.goto_current_track :
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh :

                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264143");

                handled = true;
                break;

            case R.id.share :
                {
                    String currentTrackContext = "";

                    // The share text prefers the service's now-playing text, unless it is the
                    // no_track string, plus the URI of a remote current item; without a service
                    // track it uses the local current item, then the station name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            currentTrackContext =
                                getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {

                            if (currentTrackContext.length() > 0) {
                                currentTrackContext += " ";
                            }

                            currentTrackContext += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrackContext = getListeningText(playlist.getCurrentItem());
                    }

                    if (currentTrackContext.length() == 0) {
                        currentTrackContext =
                            getString(
                                R.string.listening_to,
                                StationNames.getName(this, stationIndex)
                            );
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, currentTrackContext);

                    startActivity(intent);
                    handled = true;
                }
                break;

            default :
            handled = false;
            break;
        }

        // Items not handled here go to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the settings screen, the grant is checked again; if granted, the storage
        // step runs for the stored type and index, otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Continue to set the sound corresponding to pendingPermissionType.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                // Abandon the operation.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param requestCode The request code passed in by requestPermissions(java.lang.String[], int).
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either PERMISSION_GRANTED or PERMISSION_DENIED.  Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types set by requestSetSound; on a grant, the track
        // stored in pendingTrackIndex is set as that sound, and in every case the pending pair is
        // cleared afterwards.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout used by this activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the stream info once it has been fetched.
     */
    static final class StreamInfoListener implements StreamInfoTask.TrackListener {
        /**
         * Holds the activity and the item so the stream fetch result can reach showTrackInfo,
         * which switches to the main thread on its own.
         */
        private final Radio264143 activity;
        private final AudioItem item;

        StreamInfoListener(Radio264143 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int code) {
            // Only codes -1 and -3 mean the server has no info for it.
            if (code == -1 || code == -3) {
                // The html value is stored, and isDifferentFromLastFailure later compares stream
                // URIs against it.
                activity.lastFailedHtml = html;
            }
        }
    }

    /**
     * Shows the metadata of an asset or remote file once it has been read.
     */
    static final class TrackInfoListener implements com.dalroren.radio.al.alam.TrackInfoListener {
        /**
         * Unlike the stream path, this listener sets the dialog fields and calls removeDialog and
         * showDialog directly.
         */
        private final Radio264143 activity;
        private final AudioItem item;

        TrackInfoListener(Radio264143 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(PROGRESS_DIALOG);

            // An empty or missing metadata title falls back to the playlist title; null info
            // leaves album, artist and year empty, which hides those sections.
            activity.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
            activity.trackInfoAlbum = info != null ? info.album : "";
            activity.trackInfoArtist = info != null ? info.artist : "";
            activity.trackInfoYear = info != null ? info.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handle the playlist manager loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Each manager result is matched by action string; other actions in the filter fall
         * through without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                boolean autoPlay = false;
                if (audioService != null) {
                    // Decided before the playlist field is replaced, comparing the service's list
                    // with the previous local list; a service with no playlist also counts.
                    boolean isSamePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist);
                    autoPlay = isSamePlaylist;
                }

                // Repeat comes from the old local list and shuffle from getShuffleMode, both
                // computed before the field is replaced, and then applied to the loaded list.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Radio264143_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // Reapply the repeat and shuffle modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the media service playlist.
                    syncServicePlaylist(playlist);

                    // Show the newly-retrieved playlist.
                    refreshPlaylistView();

                    // Written back at once so the saved JSON holds the applied modes.
                    savePlaylist();

                    if (autoPlay) {
                        // Bind the service playlist and set the player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // A service paused on this playlist restarts the blink that onStop stopped.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // With no usable saved list, the list is built by expansion.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // After the playlist has been expanded, re-load it completely and update the view.

                boolean autoPlay = false;
                if (audioService != null) {
                    boolean isSamePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist);
                    autoPlay = isSamePlaylist;
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio264143_PlaylistManager.getCurrentPlaylist();

                // Same steps as the load case, without saving here.
                if (expandedPlaylist != null) {

                    // Reapply the repeat and shuffle modes.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the media service playlist.
                    syncServicePlaylist(playlist);

                    // Show the newly-retrieved playlist.
                    refreshPlaylistView();

                    if (autoPlay) {
                        // Bind the service playlist and set the player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is stopped even when no expanded list was returned.
                stopRefreshIndicator();
            }
            else if ("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            }
            else if ("com.dalroren.radio.al.alam.Radio264143.PlaylistManager.broadcast.ERROR".equals(intentAction)) {

                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion changes the UI, by hiding the refresh
                            // progress; load and save errors leave it as is.
                            stopRefreshIndicator();
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handle the audio service broadcasts about state, position, text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is on this activity's playlist, so another
         * playlist's playback does not drive these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackStateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (state) {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown and the time is reset to 0:00
                        // with the blink stopped.
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing :
                        syncPlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused :
                        // Paused shows the play button and starts blinking the time.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Positions default to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped is blanked, unless the title already shows no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors are shown in the title line.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks each playlist item against the cache and corrects its cached state indicator.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads the owner's fields off the main thread; owner must be set before
         * execute, or the first access throws NullPointerException. onPostExecute redraws the rows
         * only when an item changed and the task was not canceled.
         */
        Radio264143 owner;

        @Override
        protected final Object doInBackground(Object[] unusedArguments) {

            boolean changed = false;

            if (owner.playlist == null || owner.audioCacheService == null) {
                return new Boolean(changed);
            }

            // isStorageReady comes from NetworkState.isWifi and isConnected from
            // NetworkState.isDownloadAllowed; a cached file only counts when both isStorageReady
            // and the file check pass.
            boolean isStorageReady = NetworkState.isWifi();
            boolean isConnected = NetworkState.isDownloadAllowed();

            if (owner.audioService != null) {
                boolean isSamePlaylist =
                    owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                // AudioItem.empty() is compared instead of the service's current item when the
                // service is on another playlist.
                AudioItem playingTrack =
                    isSamePlaylist
                    ? owner.audioService.getCurrentItem()
                    : AudioItem.empty();

                int len = owner.playlist.size();

                // The loop checks isCancelled before each item, so a cancel from onStop stops it
                // between items.
                for (int i = 0; i < len && !isCancelled(); i++) {

                    AudioItem item = owner.playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(playingTrack);

                        if (owner.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A cached flag without a usable file is cleared; a DOWNLOADED item
                            // becomes cached when the file is there and goes back to NONE
                            // otherwise.
                            if (cacheItem.cached) {
                                if (!(isStorageReady && owner.isCachedFileAvailable(cacheItem.fileName
))) {
                                    // Correct the cache status if the file was removed or not saved.
                                    owner.audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isStorageReady && owner.isCachedFileAvailable(cacheItem.fileName
)) {
                                    owner.audioCacheService.markCached(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Restart any queued downloads.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are queued again only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            // Correct the current state when this is not the track playing.
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentTrack)) {
                                // A row left marked PLAYING or STREAMING that is not the service's
                                // current track is set to STOPPED.
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Reset the current state when playing or paused.
                        if (isSamePlaylist && isCurrentTrack) {
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a bound service only the cached flags are checked; items with nothing to
                // correct skip the changed flag through continue.
                int len = owner.playlist.size();

                for (int i = 0; i < len && !isCancelled(); i++) {

                    AudioItem item = owner.playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;

                        if (owner.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (isStorageReady && owner.isCachedFileAvailable(cacheItem.fileName
)) {
                                    continue;
                                }

                                // Correct the local cache status if the file was removed or not saved.
                                owner.audioCacheService.markCached(uri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isStorageReady && owner.isCachedFileAvailable(cacheItem.fileName
)) {
                                    owner.audioCacheService.markCached(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A canceled task leaves the list as it is, even if it found changes.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
