package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves, loads and expands playlists. The playlist expansion generates the
 * playlist entries from string array resources.
 * <p/>
 * The service gets started by calling just startService() (not
 * startServiceForeground()).
 */

public class Radio264134_PlaylistManager extends IntentService {
    /**
     * Preferences name, also used as prefix of actions and broadcasts
     */
    private static final String PACKAGE = "com.dalroren.radio.al.alam.Radio264134";
    /**
     * Renaming this renames the preferences file, so a status stored under the old name is lost,
     * and every action and broadcast string built from it changes too.
     */
    public static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
    /**
     * Broadcast action for expanded playlist
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action for loaded playlist
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action for non-loaded playlist
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action for saved playlist
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action for errors
     */
    public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
    /**
     * A value of 0 or less disables the age check in loadPlaylist. A missing extra defaults to one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Playlist file name
     */
    public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    /**
     * String array resource ID of the playlist files
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    /**
     * String array resource ID of the playlist titles
     */
    public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * String array resource ID of the playlist descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * String array resource ID of the playlist track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Playlist primary key
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the current status
     */
    public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    /**
     * Indicates whether to save expanded playlist to a file
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences key of the stored status
     */
    public static final String STATUS = "STATUS";
    /**
     * LOAD, SAVE and EXPAND run one at a time on the IntentService worker thread. CANCEL takes
     * effect in onStartCommand instead, so it is not queued behind running work.
     */
    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    /**
     * Default maximum playlist age (in millisecs)
     */
    public static final int MAX_AGE_YOUNGER_THAN_A_DAY = 24 * 60 * 60 * 1000; // millis
    /**
     * Action to cancel the current action.
     */
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    /**
     * Static, so the playlist outlives this service instance. IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the stored status. broadcastError reads it, so set the status before broadcasting an
     * error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Broadcast manager for sending local broadcasts
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist expander used for the expand action.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Playlist loader used for loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set when a cancel action has been received.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio264134_PlaylistManager() {
        super("Radio264134_PlaylistManager");
    }

    /**
     * Creates an Intent to instruct this service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age means a saved playlist of any age is accepted.
        Intent intent = new Intent(Radio264134_PlaylistManager.ACTION_LOAD, null, context,
                Radio264134_PlaylistManager.class);
        intent.putExtra(Radio264134_PlaylistManager.EXTRA_FILENAME, filename);
        // Any age
        intent.putExtra(Radio264134_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a saved playlist. Returns null if it is stale, if loading was
     * cancelled or failed, or if it cannot be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in a field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Check if cancelled or failed after loading
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.timestamp;
                // A negative age (timestamp in the future) also counts as stale. With a one-day
                // limit of 86,400,000 ms, a playlist saved 25 hours ago (90,000,000 ms) is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN if nothing has been stored yet. If a PlaylistStatus constant is renamed,
     * valueOf throws for a status stored under the old name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Every action and broadcast constant begins with this prefix, e.g. PREFS_NAME +
     * ".action.LOAD".
     */
    public static String getActionPrefix() {
        return PREFS_NAME + '.';
    }

    /**
     * Sets the local currentPlaylist to the specified Playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that ACTION_SAVE saves and ACTION_EXPAND expands.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Stored before the broadcast, so receivers that check getStoredStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is current before
     * any broadcast sent after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which operation failed. The filename
     * and key are added only when non-null.
     */
    private void broadcastError(String filename, String primaryKey) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add intent data
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (primaryKey != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, primaryKey);
        }

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // Reads the persisted status, not the field. A status written before the process died
        // stays until the next setStatus.
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left to finish. Only loads and expansions are cancelled here.
     */
    @Override
    public void onDestroy() {
        // Cancel loading (also happens in onStartCommand for the
        // cancel action)
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename, so the stored status reads LOADING while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day limit. createLoadIntent passes 0 to accept any
                // age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_YOUNGER_THAN_A_DAY);

                // Load playlist from disk
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Stop if loading or expanding has been cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancel arrives on the main thread during loading, so it is checked
                    // afterwards. A playlist that loaded just before the cancel is discarded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast playlist loaded message
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on a successful load. Failed or stale loads keep the
                        // previous playlist.
                        currentPlaylist = playlist;

                        // Add intent data
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        // Broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast playlist not loaded message
                    Intent broadcastIntent = new Intent();
                    // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add intent data
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // Read once into a local variable, so a concurrent setCurrentPlaylist cannot swap
                // it out mid-expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    // Expand to playlist whenever the current playlist
                    // already exists
                    String primaryKey = current.id;
                    // Get intent data
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Callers must supply all four array ids. 0 is not a resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Do not expand if a cancel action has been received
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        // Expand selected playlist
                        Resources resourcesInstance = getResources();
                        if (resourcesInstance != null) {
                            expander = new Playlist.PlaylistExpander(
                                    current.id,
                                    current.folder);
                            if (expander != null) {
                                String[] files = resourcesInstance
                                        .getStringArray(filesResId);
                                String[] titles = resourcesInstance
                                        .getStringArray(titlesResId);
                                String[] descriptions = resourcesInstance
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resourcesInstance
                                        .getStringArray(trackTypesResId);
                                // Carry the playlist settings over
                                expander.repeatMode = current.repeatMode;
                                expander.shuffleMode = current.shuffleMode;
                                // Runs synchronously on the worker thread. onStartCommand or
                                // onDestroy can cancel it through expander.cancel().
                                playlist = expander.expand(files,
                                        titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Stop if expanding has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Checked before using the result, so a cancelled expansion never replaces
                        // currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, primaryKey);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast playlist expanded message
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before saving, so later ACTION_SAVE requests write the
                            // expanded playlist.
                            currentPlaylist = playlist;

                            // Add intent data
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            // Broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist moves the stored status on to SAVING and then SAVED or
                            // ERROR_SAVING, overwriting EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, primaryKey);
                    }
                    // Error, Unable to expand because playlist does not exist
                } else {
                    // Expanding requires an earlier load or setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to disk
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling playlist loading or expanding is handled in
                // onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
        // is still busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Remember the cancel request
            cancelled = true;
            // Cancel loading
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel expanding
            if (expander != null) {
                expander.cancel();
            }
            // Destroying the service runs onDestroy's cancellation, and IntentService drops any
            // intents still queued.
            stopSelf();
        }
        // The cancel intent is still queued by super. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
