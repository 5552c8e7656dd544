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
 * Load, expand and save a playlist in a background thread.
 *
 * The caller must consume any status or notification messages before
 * sending a subsequent LOAD or SAVE request.
 *
 */
public class Radio264544_PlaylistManager extends IntentService {

    /**
     * Started from Activities and Services. Loads a playlist file in a
     * background thread.
     *
     * @see       #onHandleIntent(Intent)
     */
    private static final String ACTION_LOAD =
        getActionPrefix()
                + "action."
                + "LOAD";

    /**
     * Started from Activities and Services. Expand a collection of string array resources into
     * a Playlist in a background thread.
     *
     * @see       #onHandleIntent(Intent)
     */
    private static final String ACTION_EXPAND =
        getActionPrefix()
                + "action."
                + "EXPAND";

    /**
     * Started from Activities and Services. Saves the current playlist to a file in a
     * background thread.
     *
     * @see       #onHandleIntent(Intent)
     */
    private static final String ACTION_SAVE =
        getActionPrefix()
                + "action.SAVE";

    /**
     * Started from Activities and Services. Cancels the request to Load, Expand or Save a playlist.
     *
     * @see       #onStartCommand(Intent, int, int)
     */
    private static final String ACTION_CANCEL =
        getActionPrefix()
                + "action.CANCEL";


    /**
     * Broadcast from this service. Loaded a playlist OK.
     *
     * @see       Radio264544_PlaylistManager#ACTION_LOAD
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix()
                + "broadcast."
                + "PLAYLIST_LOADED";

    /**
     * Broadcast from this service. Expanded the playlist by filling in all the missing fields.
     *
     * @see       Radio264544_PlaylistManager#ACTION_EXPAND
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix()
                + "broadcast."
                + "PLAYLIST_EXPANDED";

    /**
     * Broadcast from this service. Saved a playlist OK.
     *
     * @see       Radio264544_PlaylistManager#ACTION_SAVE
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix()
                + "broadcast."
                + "PLAYLIST_SAVED";

    /**
     * Broadcast from this service. Did not load a playlist.
     *
     * @see       Radio264544_PlaylistManager#ACTION_LOAD
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix()
                + "broadcast."
                + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast from this service. Error loading, expanding or saving the playlist.
     * Check BROADCAST_EXTRA_STATUS for the type of error.
     *
     * @see       Radio264544_PlaylistManager#ACTION_LOAD
     * @see       Radio264544_PlaylistManager#ACTION_SAVE
     */
    public static final String BROADCAST_ERROR_ON_PLAYLIST =
        getActionPrefix()
                + "broadcast."
                + "ERROR";


    /**
     * Extra Parameter
     *
     * Used in ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
     */
    private static final String ACTION_EXTRA_FILENAME =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "FILENAME";

    /**
     * Extra Parameter
     *
     * Used in ACTION_LOAD.
     */
    private static final String ACTION_EXTRA_MAX_AGE_MILLISECS =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "MAX_AGE_MILLISECS";


    /**
     * Extra Parameter
     *
     * Used in ACTION_EXPAND. The resource id of the file names
     * String array.
     */
    public static final String ACTION_EXTRA_FILES_RES_ID =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "FILES_RES_ID";

    /**
     * Extra Parameter
     *
     * Used in ACTION_EXPAND. The resource id of the track titles
     * String array.
     *
     */
    public static final String ACTION_EXTRA_TITLES_RES_ID =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "TITLES_RES_ID";

    /**
     * Extra Parameter
     *
     * Used in ACTION_EXPAND. The resource id of the track descriptions
     * String array.
     *
     */
    public static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "DESCRIPTIONS_RES_ID";

    /**
     * Extra Parameter
     *
     * Used in ACTION_EXPAND. The resource id of the track types
     * String array.
     *
     */
    public static final String ACTION_EXTRA_TRACK_TYPES_RES_ID =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "TRACK_TYPES_RES_ID";

    /**
     * Extra Parameter
     *
     * Used in ACTION_EXPAND. If set to true, after expanding the playlist it will be saved to
     * the file passed in ACTION_EXTRA_FILENAME.
     *
     * @see #ACTION_EXTRA_FILENAME
     */
    public static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "SAVE_AFTER_EXPANDING";


    /**
     * Extra Parameter
     *
     * Sent in playlist broadcast intents to identify the filename
     * that was the source of a BROADCAST_PLAYLIST_LOADED broadcast
     * or the target of a BROADCAST_PLAYLIST_SAVED broadcast.
     * Not present on BROADCAST_ERROR_ON_PLAYLIST if the filename was
     * not relevant to the error status.
     */
    public static final String BROADCAST_EXTRA_FILENAME =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "FILENAME";

    /**
     * Extra Parameter
     *
     * Sent in playlist broadcast intents to identify the playlist id
     * passed back in a BROADCAST_PLAYLIST_LOADED broadcast
     * or passed back in a BROADCAST_PLAYLIST_EXPANDED broadcast.
     * Not present on BROADCAST_ERROR_ON_PLAYLIST if the playlist id was
     * not relevant to the error status.
     */
    public static final String BROADCAST_EXTRA_PLAYLIST_ID =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "PLAYLIST_ID";

    /**
     * Extra Parameter
     *
     * Sent in playlist broadcast intents to identify the status
     * of the playlist operation.
     * @see       com.dalroren.radio.al.alam.PlaylistStatus
     */
    public static final String BROADCAST_EXTRA_STATUS =
        "com.dalroren.radio.al.alam.PlaylistManager."
                + "extra."
                + "STATUS";

    /**
     * Not an intent parameter, this string is the Preferences container name
     */
    private static final String PLAYLISTINFO_SETTINGS =
        getActionPrefix();

    /**
     * Key under which setStatus writes, and readStatus reads, the enum name of the current
     * PlaylistStatus.
     */
    private static final String PLAYLISTINFO_STATUS =
        "STATUS";


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancel requests written there must be seen by
     * the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    // Helpers

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on cancel, loader failure, stale age, missing file or IO error. The status
        // tells which, except that cancel leaves it at LOADING.
        Playlist playlist = null;

        // Stored in the field so that CANCEL in onStartCommand and onDestroy can mark this load as
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                long startLoading = System.currentTimeMillis();
                loader.load(this, filename);

                // bail out if cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Age since the last check, measured from the load start. For example, a load
                // started at 100000 with lastCheckedMillis 40000 gives 60000 ms.
                long timeSinceChecked = startLoading - loader.timestamp;

                // test for too old an age
                if (maxAgeMillisecs > 0
                        && (timeSinceChecked < 0
                        || timeSinceChecked > maxAgeMillisecs)) {
                    // A maxAgeMillisecs of 0 or less skips the age test. A negative age, meaning
                    // the check time is later than the start time, counts as stale. So does
                    // 90000000 ms against the one-day 86400000 limit. A stale playlist is not
                    // returned.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets the shared playlist and
                    // broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and Java rejects a subclass caught after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so every path that does not finish loader.save ends in ERROR_SAVING. That
        // covers a null playlist, a null or empty filename, and an IOException.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so that a CANCEL from onStartCommand reaches this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);

                    // Notify any listeners that we saved a new playlist
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null or empty here; broadcastError omits the filename extra only
            // when it is null.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings;
        // The preferences name must match the one readStatus uses; both come from
        // getActionPrefix().
        settings = getSharedPreferences(PLAYLISTINFO_SETTINGS, MODE_PRIVATE);

        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();

        if (editor == null) {
            return;
        }

        editor.putString(PLAYLISTINFO_STATUS, status.name());
        // commit blocks until the value is written. Every caller of setStatus runs inside
        // onHandleIntent on the worker thread.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        // Notify any listeners of the error
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR_ON_PLAYLIST);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers must call setStatus before this; every caller here
        // does.
        doneIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

        if (filename != null) {
            doneIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            doneIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(doneIntent);
    }

    // Accessors

    static Intent createLoadIntent(Context context, String filename) {
        // Start an intent to read the playlist file
        // into memory as a Playlist object
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Radio264544_PlaylistManager.class);

        intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        // 0 turns off the age test in loadPlaylist, so this intent loads a playlist of any age.
        // The one-day default applies only when this extra is absent.
        intent.putExtra(ACTION_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Static so it outlives the service instance. It is set before each LOADED and EXPANDED
     * broadcast, and SAVE and EXPAND read their input from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns the playlist shared with the receivers of the broadcasts.
     *
     */
    static Playlist getSharedPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist shared with the receivers of the broadcasts.
     *
     */
    static void setSharedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Looks in preferences for the status of the last playlist operation.
     *
     * @param  context Context to access preferences
     * @return the current PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        // Must name the same preferences file as PLAYLISTINFO_SETTINGS in setStatus.
        settings = context.getSharedPreferences(Radio264544_PlaylistManager.getActionPrefix(), MODE_PRIVATE);

        if (settings != null && settings.contains(PLAYLISTINFO_STATUS)) {
            // valueOf throws IllegalArgumentException for a name with no matching constant, so
            // renaming a PlaylistStatus constant makes earlier stored values unreadable.
            status = PlaylistStatus.valueOf(
                    settings.getString(PLAYLISTINFO_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Tells whether a playlist is being expanded.
     *
     * @param  context Context to access preferences
     * @return true if in the process of expanding a playlist
     *
     * @see       #isLoading
     * @see       #isSaving
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field, so it works from any component holding a
        // ContextWrapper.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is being loaded.
     * Note that this also returns true if Expanding is in progress.
     *
     * @param  context Context to access preferences
     * @return true if in the process of loading or expanding a playlist
     *
     * @see       #isExpanding
     * @see       #isSaving
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is being saved.
     * Note that this also returns true if Expanding is in progress.
     *
     * @param  context Context to access preferences
     * @return true if in the process of saving or expanding a playlist
     *
     * @see       #isExpanding
     * @see       #isLoading
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix for every action and broadcast name and for the preferences file name. The extras use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264544.PlaylistManager.";
    }

    public Radio264544_PlaylistManager() {
        super("Radio264544_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local Broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Don't cancel an in progress save
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning()
                || loader.isPending())) {

            // A load is marked cancelled, but while status is SAVING the loader is left alone so
            // the save can finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel an expand in process.
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            // An expand is always cancelled on destroy, even one started with
            // SAVE_AFTER_EXPANDING.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(ACTION_EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillisecs =
                    intent.getLongExtra(
                        ACTION_EXTRA_MAX_AGE_MILLISECS,
                        86400000L);


                // The default is 24 * 60 * 60 * 1000 = 86400000 ms. A null or empty filename ends
                // here with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from the file
                Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);

                // Got cancelled
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    // Tested before the null check, so a cancelled load reports CANCELLED_LOADING
                    // rather than NOT_LOADED. A cancelled expander left over from an earlier
                    // EXPAND also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Notify any listeners we did not load a playlist
                if (playlist == null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    doneIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    doneIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(doneIntent);
                    return;
                }


                // Notify any listeners we loaded a complete playlist OK
                if (playlist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is set before the broadcast, so receivers calling
                    // getSharedPlaylist get this playlist.
                    setSharedPlaylist(playlist);
                    doneIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    doneIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(doneIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // While EXPANDING, isExpanding, isLoading and isSaving all report true.
                setStatus(PlaylistStatus.EXPANDING);
                // This is the playlist to expand
                Playlist prevPlaylist = getSharedPlaylist();

                // Expanding needs a playlist shared by an earlier LOAD or EXPAND.
                if (prevPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String prevPlaylistId =
                    prevPlaylist != null
                        ? prevPlaylist.id
                        : null;

                Playlist playlist = null;

                // All four resource ids must be supplied. With the default 0, getStringArray
                // throws Resources.NotFoundException.
                int filesResId =
                    intent.getIntExtra(
                        ACTION_EXTRA_FILES_RES_ID,
                        0);

                int titlesResId =
                    intent.getIntExtra(
                        ACTION_EXTRA_TITLES_RES_ID,
                        0);

                int descriptionsResId =
                    intent.getIntExtra(
                        ACTION_EXTRA_DESCRIPTIONS_RES_ID,
                        0);

                int trackTypesResId =
                    intent.getIntExtra(
                        ACTION_EXTRA_TRACK_TYPES_RES_ID,
                        0);

                String filename =
                    intent.getStringExtra(
                        ACTION_EXTRA_FILENAME);

                // Only an empty filename turns saving off here. A null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding  =
                    !"".equals(filename) &&

                    intent.getBooleanExtra(
                        ACTION_EXTRA_SAVE_AFTER_EXPANDING,
                        false);


                // Will load up the resources and test if dropped
                // through.
                if (cancelled) {
                    // No arrays are read, and nothing more is done for this request.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;

                } else if (prevPlaylist != null) {
                    // get the track info, title, and description arrays
                    Resources res = getResources();

                    if (res != null) {

                        // Kept in the field so that CANCEL and onDestroy can cancel it while
                        // expand runs.
                        expander =
                            new Playlist.PlaylistExpander(
                                prevPlaylist.id,
                                prevPlaylist.folder);

                        if (expander != null) {
                            String[] files =
                                res.getStringArray(
                                    filesResId);

                            String[] titles =
                                res.getStringArray(
                                    titlesResId);

                            String[] descriptions =
                                res.getStringArray(
                                    descriptionsResId);

                            String[] trackTypes =
                                res.getStringArray(
                                    trackTypesResId);

                            // Fill in all the fields
                            expander.source =
                                prevPlaylist.source;

                            expander.image =
                                prevPlaylist.image;

                            expander.category =
                                prevPlaylist.category;

                            // source, image and category were copied from prevPlaylist
                            // above so the built playlist keeps them.
                            playlist =
                                expander
                                    .expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                    .build();
                        }
                    }
                }

                // Bail out if cancelled
                if (expander != null && expander.isCancelled()) {
                    // Tested before the result, so a cancel reports CANCELLED_EXPANDING rather
                    // than ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                }

                // Tell the service and broadcast to any listeners
                // we expanded the playlist OK
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, as for LOAD.
                        setSharedPlaylist(playlist);
                        doneIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }

                    // Save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so listeners get EXPANDED before
                        // SAVED or the save error.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getSharedPlaylist();

                final String filename =
                        intent.getStringExtra(ACTION_EXTRA_FILENAME);

                // Saves whatever the last LOAD or EXPAND shared; a null playlist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                // Cancel an in process load or save
                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel an expand in process.
                if (expander != null) {

                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // CANCEL intents are still queued, and onHandleIntent ignores them.
        return super.onStartCommand(intent,flags,startId);
    }
}
