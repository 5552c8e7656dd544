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
 * IntentService that runs LOAD, SAVE and EXPAND requests one at a time on its worker thread. It
 * keeps the playlist status in shared preferences so static callers can read it, and reports each
 * outcome as a local broadcast whose action starts with ACTION_BASE.
 */
public class Radio264996_PlaylistManager extends IntentService {
    // Actions to support with this service.
    private static final String ACTION_BASE = "com.dalroren.radio.al.alam.Radio264996.PlaylistManager.";
    /**
     * Each intent's action must equal one of these strings exactly. An unknown action is ignored
     * by onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    // Name of the preferences file that keeps the playlist status.
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264996.PlaylistManager";
    // Parameter names
    private static final String PARM_BASE = "com.dalroren.radio.al.alam.PlaylistManager.";
    /**
     * Extras use PARM_BASE, which is a different prefix from ACTION_BASE. Senders and receivers
     * must use these constants rather than rebuild the keys.
     */
    private static final String PARM_FILENAME =
            PARM_BASE + "extra.FILENAME";
    private static final String PARM_MAX_AGE_MILLISECS =
            PARM_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String PARM_FILES_RES_ID =
            PARM_BASE + "extra.FILES_RES_ID";
    private static final String PARM_TITLES_RES_ID =
            PARM_BASE + "extra.TITLES_RES_ID";
    private static final String PARM_DESCRIPTIONS_RES_ID =
            PARM_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String PARM_TRACK_TYPES_RES_ID =
            PARM_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String PARM_SAVE_AFTER_EXPANDING =
            PARM_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String PARM_STATUS =
            PARM_BASE + "extra.STATUS";
    private static final String PARM_PLAYLIST_ID =
            PARM_BASE + "extra.PLAYLIST_ID";
    // Maximum age of a loaded playlist when the load intent doesn't give one (one day).
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // Status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Playlist.
    private static Playlist sharedPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // True if the current playlist expansion and load operations are cancelled.
    private volatile boolean cancelled;
    // Broadcaster for when this service is finished loading or saving the playlist.
    private LocalBroadcastManager broadcaster;

    public Radio264996_PlaylistManager() {
        super("Radio264996_PlaylistManager");
    }
    // Creates an intent for loading a playlist from the specified filename, with no expiration
    // time.  The intent will be targeted at this service.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264996_PlaylistManager.class);
        intent.putExtra(PARM_FILENAME, filename);
        // A max age of 0 means no age limit. The one-day default applies only when the extra is
        // absent, so intents from this factory never use it.
        intent.putExtra(PARM_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    /** 
     * Attempts to load a playlist from the specified file and return a Playlist.
     * If the file doesn't exist, the load is cancelled or fails, or an error occurs, it will
     * return null.
     * If the loaded playlist is more than maxAgeMillis old, then no playlist will be loaded.
     * @param filename Playlist to load.
     * @param maxAgeMillis Maximum age in milliseconds of the loaded playlist; 0 or less means
     *                     no limit.
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Create a new loader object to load the specified playlist.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Load the playlist from the specified file.
            long now = System.currentTimeMillis();
            // The clock is read before loading, so the time the load itself takes does not count
            // toward the playlist's age.
            loader.load(this, filename);
            // Only return the playlist if it's not cancelled or error loading.
            if (loader.isCancelled() || loader.hasFailed()) {
                // On a cancel the status is left as the caller set it, and onHandleIntent makes
                // this CANCELLED_LOADING. A failure sets ERROR_LOADING for the not-loaded
                // broadcast.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Figure out how old the playlist file is, and bail out if it's too old.
            long age = now - loader.timestamp;
            // Only return a playlist if it is less than maxAgeMillis old.
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                // The limit applies only when maxAgeMillis > 0. A negative age, meaning a
                // timestamp later than the start of the load, also counts as stale. For example, a
                // limit of 86400000 with an age of 90000000 gives STALE.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            // FRESH is stored before the audio service is notified.
            setStatus(PlaylistStatus.FRESH);
            // Send the playlist to the audio service as well.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // This is reached only from the IOException handler.
        return playlist;
    }
    // Returns the status of this playlist.
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains("STATUS")) {
            // The stored text must be a PlaylistStatus constant name, because valueOf rejects
            // anything else.
            status = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    // Base string prefix for all playlist actions
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
    // Sets the shared playlist object.
    static void setSharedPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives this service instance and is what later
        // SAVE and EXPAND requests work on.
        sharedPlaylist = playlist;
    }
    // Saves a copy of the loaded playlist to the specified file.
    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent = null;
        // A null shared playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save is allowed
            // to finish.
            setStatus(PlaylistStatus.SAVING);
            // Create a new loader object and use it to save the playlist to a file.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // Send a message that the playlist was saved.
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction(
                        Radio264996_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PARM_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    // Sets the status of the playlist and persists it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }
    // Broadcasts an error message to the client services that something went wrong when
    // loading a playlist.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status is current, so callers must set the error status before
        // calling here.
        intent.putExtra(PARM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    // Returns the shared playlist object.
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    // Checks if we are currently expanding the playlist.
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    // Checks if we are currently loading or expanding the playlist.
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    // Checks if we are currently saving or expanding the playlist.
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Flag the loader and/or the expander so they know we're cancelling.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending())) {
            // Only a load is marked cancelled here. The SAVING check above keeps a running save
            // going.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    // Main service thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // There is nothing to do without an intent.
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Indicate that we are loading the playlist.
            setStatus(PlaylistStatus.LOADING);

            // Get the name and expiration time of the playlist and load it.
            final String filename = intent.getStringExtra(PARM_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(PARM_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                // The playlist could not be loaded.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after the load returns, because onStartCommand can set these
            // flags from the main thread at any time during the load.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // Bail out if the load operation was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // We have a loaded playlist.  Broadcast this to anyone who wants to observe
                // when the new playlist is available.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on a successful load. A failed or cancelled
                // load keeps the previous one.
                sharedPlaylist = playlist;
                broadcast.putExtra(PARM_FILENAME, filename);
                broadcast.putExtra(PARM_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            } else {
                // The playlist could not be loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(PARM_STATUS, status.name());
                broadcast.putExtra(PARM_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Indicate that we are saving the playlist to disk.
            setStatus(PlaylistStatus.SAVING);
            // Save the static loaded playlist to the specified filename.
            Playlist playlist = getSharedPlaylist();
            // If nothing has been loaded, the playlist is null and savePlaylist reports
            // ERROR_SAVING.
            String filename = intent.getStringExtra(PARM_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            // Indicate that we are expanding the playlist.
            setStatus(PlaylistStatus.EXPANDING);
            // Expand the current playlist by reading files, titles, descriptions, and track
            // types from the input parameters.
            Playlist playlist = null;
            Playlist oldPlaylist = getSharedPlaylist();
            if (oldPlaylist == null) {
                // There is no playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = oldPlaylist.id;

            // Get the resource ids for the array of files, titles, descriptions a
            // track types to create the new playlist with.  If we are saving the
            // playlist to a new file, then get that filename also.
            int filesResId = intent.getIntExtra(PARM_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PARM_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(PARM_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PARM_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PARM_FILENAME);
            // An empty filename disables saving. A null filename passes this test, but
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(filename) &&
                    intent.getBooleanExtra(PARM_SAVE_AFTER_EXPANDING, false);

            // Create a new playlist based on the contents of the array of files, titles,
            // descriptions, and track types.
            if (cancelled) {
                // A cancel received before this point stops the expansion before any resources are
                // read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            oldPlaylist.id, oldPlaylist.folder);
                    if (expander != null) {
                        // Resource ids that were not supplied arrive here as 0.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carry the properties of the old playlist over to the expanded one.
                        expander.author = oldPlaylist.author;
                        expander.description = oldPlaylist.description;
                        expander.image = oldPlaylist.image;
                        // The expanded playlist keeps the old playlist's id and name, because the
                        // expander was built from them.
                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Stop expanding if the playlist is cancelled.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // We have an expanded playlist, so hand it to the audio service.
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service receives the expanded playlist. The shared playlist is
                // replaced only afterwards, in the broadcast below.
                AudioService.onPlaylistExpanded(playlist);
                // Broadcast the expanded playlist to anyone who wants to observe when the new
                // playlist is available.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = playlist;
                    broadcast.putExtra(PARM_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // If we are supposed to save the playlist to a file, then write it out to the
                // specified filename.
                if (saveAfterExpand) {
                    // The save runs after the EXPANDED broadcast. Status then moves from EXPANDED
                    // to SAVING and on to SAVED or ERROR_SAVING, and a separate saved or error
                    // broadcast follows.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    // Implements cancellation of the playlist load.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches a load or expansion that is already
        // running instead of waiting in the queue behind it.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {

            // Set the cancel flag for the next time
            // this service can execute a playlist action.
            cancelled = true;
            // Signal the playlist load process to stop.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Signal the playlist expander process to stop.
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a running loader or expander
            // again.
            stopSelf();
        }
        // The CANCEL intent is still queued for the worker thread, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
