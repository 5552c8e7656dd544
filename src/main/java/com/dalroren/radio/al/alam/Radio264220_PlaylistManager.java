package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService}
 * subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio264220_PlaylistManager extends IntentService {
    /**
     * The prefix to be used with "action" Intents; also used as the
     * name for the SharedPreferences file which stores the playlist status.
     */
    private static final String BASE_ACTION_STRING = "com.dalroren.radio.al.alam.Radio264220.PlaylistManager";

    /**
     * The prefix to be used with Intent extras.
     */
    private static final String BASE_EXTRA_STRING = "com.dalroren.radio.al.alam.PlaylistManager";


    /**
     * The action for Intents that load a playlist.
     */
    private static final String ACTION_LOAD = BASE_ACTION_STRING + ".action.LOAD";

    /**
     * The action for Intents that expand the current playlist.
     */
    private static final String ACTION_EXPAND = BASE_ACTION_STRING + ".action.EXPAND";

    /**
     * The action for Intents that save the current playlist.
     */
    private static final String ACTION_SAVE = BASE_ACTION_STRING + ".action.SAVE";

    /**
     * Action for Intents that cancel the currently executing PlaylistManager task.
     */
    private static final String ACTION_CANCEL = BASE_ACTION_STRING + ".action.CANCEL";


    /**
     * Extra for specifying a file name.
     */
    private static final String EXTRA_FILENAME = BASE_EXTRA_STRING + ".extra.FILENAME";

    /**
     * Extra for specifying a maximum age for a playlist file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_STRING + ".extra.MAX_AGE_MILLISECS";

 /**
 * Extra for specifying the resource ID of an array of audio file paths.
 */
    private static final String EXTRA_FILES_RES_ID = BASE_EXTRA_STRING + ".extra.FILES_RES_ID";

    /**
     * Extra for specifying the resource ID of an array of track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_STRING + ".extra.TITLES_RES_ID";

    /**
     * Extra for specifying the resource ID of an array of track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_STRING + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for specifying the resource ID of an array of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_STRING + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for specifying whether to save playlist after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_STRING + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra for specifying the status field of a playlist broadcast.
     */
    private static final String EXTRA_STATUS = BASE_EXTRA_STRING + ".extra.STATUS";

    /**
     * Extra for specifying the ID field of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_STRING + ".extra.PLAYLIST_ID";


    /**
     * The action for broadcasting that a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION_STRING + ".broadcast.PLAYLIST_LOADED";

    /**
     * The action for broadcasting that a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION_STRING + ".broadcast.PLAYLIST_NOT_LOADED";


    /**
     * The action for broadcasting that a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION_STRING + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * The action for broadcasting that a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION_STRING + ".broadcast.PLAYLIST_SAVED";

    /**
     * The action for broadcasting an error, including the current status.
     */
    private static final String BROADCAST_ERROR = BASE_ACTION_STRING + ".broadcast.ERROR";


    /**
     * The record of the track list currently loaded/expanding.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and these fields are read and written from both.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every send below has a
     * broadcaster.
     */
    private LocalBroadcastManager broadcaster;


    public Radio264220_PlaylistManager() {
        super("Radio264220_PlaylistManager");
    }


    /**
     * Creates an Intent that starts this Service to load a playlist from the given file.
     * The maximum age is set to 0, so the playlist is not rejected for its age.
     *
     * @param context The Context from which this method is called
     * @param filename File to load
     * @return The load Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Stored as a long so that getLongExtra in onHandleIntent finds it; an int extra would be
        // ignored and the 24-hour default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename The file to load the playlist from
     * @param maxAgeMillisecs The maximum age of the playlist file; 0 or less for no limit
     * @return The loaded playlist, or {@code null} if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTimeMillisecs;
        long ageMillisecs;
        Playlist playlist = null;

        // Stored in the field before loading so that a cancel arriving in onStartCommand can mark
        // this loader cancelled while it is still loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from when the
                // request began.
                currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Loading may have been cancelled before it completed
                if (! loader.isCancelled() && ! loader.isRunning()) {
                    ageMillisecs = currentTimeMillisecs - loader.timestamp;
                    // With a maximum of 1000 ms, a file stamped 1500 ms ago is STALE, and so is
                    // one stamped in the future (negative age). A maximum of 0 or less skips this
                    // check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set only after read returns; if read throws, the IOException branch
                    // sets ERROR_LOADING instead.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the playlist status from the <b>STATUS</b> entry in the preferences store.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The store is shared by every component in the app, so the status survives across
        // instances of this service.
        SharedPreferences prefs = context.getSharedPreferences(BASE_ACTION_STRING, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored strings must match a PlaylistStatus constant name; valueOf throws on any
            // other value, so renaming a constant breaks reading a previously saved status.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers match broadcast actions by prefix, such as the
        // ".broadcast.ERROR" action.
        return BASE_ACTION_STRING + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist The Playlist to save
     * @param filename The file to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // onDestroy does not cancel this loader while the status is SAVING, so a write in progress
        // is allowed to finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status variable that describes playlist state and writes it to a
     * SharedPreferences file named with the value of BASE_ACTION_STRING.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting so that broadcastError, which reads it, reports this
        // status even if the preferences are unavailable.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(BASE_ACTION_STRING, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit blocks until the file is written; every caller runs on the worker thread,
                // so the main thread is not held up.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status.
     *
     * @param filename The name of the file that was being manipulated. This may be
     *                 {@code null}
     * @param playlistId The ID of the playlist in question. This may be
     *                   {@code null}
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus with the error status before calling this method.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a running
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or finishing load is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            String filename = "";
            long timestamp;
            // The default of 86,400,000 ms (24 hours) applies only when the intent carries no
            // maximum-age extra.
            long ageMillisecs = (long) 1000 * 60 * 60 * 24;
            Playlist playlist;

            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            timestamp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ageMillisecs);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Method to load the playlist
            playlist = loadPlaylist(filename, timestamp);
            // Checked after loading because a cancel may arrive during the load; any playlist that
            // was loaded is then discarded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful load; a failed load
                    // keeps the previous playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells listeners why loading failed, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist origPlaylist;
            String playlistId = "";

            setStatus(PlaylistStatus.EXPANDING);

            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfterExpanding;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypeStrings;
            Playlist playlist = null;
            Playlist.PlaylistExpander expander;

            // Expansion works on the playlist currently loaded; without one, the error carries no
            // playlist ID.
            origPlaylist = Radio264220_PlaylistManager.currentPlaylist;
            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = origPlaylist.id;

            // All four resource IDs must be supplied; a missing extra yields 0, which is not a
            // valid resource ID.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save needs both the flag and a non-empty filename; a null filename still passes
            // this test and is then rejected by savePlaylist with ERROR_SAVING.
            saveAfterExpanding = (! "".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Once set by onStartCommand, this flag stays set for the life of this service
            // instance.
            if (cancelled) {
                // The expansion was cancelled before it started
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                playlistId = origPlaylist.id;
                broadcastError(null, playlistId);
                return;
            } else {
                // Method to expand the currently-loaded playlist
                resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so that onStartCommand and onDestroy
                    // can cancel it while it runs.
                    this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
                    if (this.expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypeStrings = resources.getStringArray(trackTypesResId);
                        expander = this.expander;
                        expander.title = origPlaylist.title;
                        expander.author = origPlaylist.author;
                        expander.description = origPlaylist.description;
                        playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                    }
                }
            }
            // A cancel can arrive during expand, so it is checked afterwards and the result is
            // discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, before currentPlaylist is replaced
                // by it.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }

                // The save runs after the EXPANDED broadcast, so listeners receive EXPANDED before
                // SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            String filename = "";
            Playlist playlist;

            setStatus(PlaylistStatus.SAVING);
            // The playlist saved is the one current when this intent is handled, not when it was
            // queued.
            playlist = Radio264220_PlaylistManager.currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }



    /**
     * Handles cancel requests as soon as they arrive, instead of queueing them
     * behind the running task.
     *
     * @param intent An intent to handle
     * @param flags Additional data about this request.
     * @param startId A unique integer for this request.
     * @return The result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag covers work that has not started yet, when the loader or expander field may
            // still be null or belong to an earlier task.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start ID stops the service even while intents are still queued;
            // those queued intents are never handled.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
