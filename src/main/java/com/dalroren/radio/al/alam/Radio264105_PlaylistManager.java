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
 * Handles loading, expanding and saving a playlist on a background thread.
 * <p>
 * The current status is stored in shared preferences and sent along with the broadcast
 * intents that signal the result of each action.
 * <p>
 * Supports the following intent actions and extras:
 * ACTION_LOAD: Loads a playlist from a file.
 * EXTRA_FILENAME: Filename to load playlist from.
 * EXTRA_MAX_AGE_MILLISECS: If positive, age in milliseconds above which the playlist file is
 * considered 'stale' and is not loaded.
 * <p>
 * ACTION_SAVE: Saves the current playlist to a file.
 * EXTRA_FILENAME: Filename to save playlist in.
 * <p>
 * ACTION_EXPAND: Expands the current playlist with items read from string array resources
 * (EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
 * EXTRA_TRACK_TYPES_RES_ID). With EXTRA_SAVE_AFTER_EXPANDING the expanded playlist is saved
 * in EXTRA_FILENAME.
 * <p>
 * ACTION_CANCEL: Cancels loading or expanding.
 */
public class Radio264105_PlaylistManager extends IntentService {

    //// Constants for status between calling methods ////

    /**
     * Types of broadcast and component status extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Checks if the playlist is being expanded.
     *
     * @return true if playlist is expanding, otherwise false.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {

        // The status is read from shared preferences, not the instance field, so this static check
        // sees the last status written by any instance of the service.
        final boolean isExpanding = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);

        return isExpanding;
    }

    /**
     * Checks if the playlist is being loaded or expanded.
     *
     * @return true if loading or expanding.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading because an expansion replaces the current playlist.
        final boolean isLoading = (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);

        return isLoading;
    }

    /**
     * Checks if the playlist is being saved or expanded.
     *
     * @return true if saving or expanding.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving because an expansion can end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        final boolean isSaving = (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);

        return isSaving;
    }

    /**
     * Sets current loaded playlist.
     *
     * @param playlist Playlist to use as the current one.
     */
    static void setLoadedPlaylist(final Playlist playlist) {

        // This is a static field shared by every caller and service instance. ACTION_EXPAND and
        // ACTION_SAVE work on whatever is stored here.
        currentPlaylist = playlist;
    }

    /**
     * Gets status SharedPreference.
     *
     * @return Status. Unknown if status SharedPreference was not found.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the last stored status
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // Statuses are stored by enum constant name, so renaming a PlaylistStatus constant
            // makes valueOf throw for a value written under the old name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {

        return (currentPlaylist);
    }

    /**
     * Stores the current playlist that has been loaded or expanded.
     */
    private static Playlist currentPlaylist = null;

    //// Intent actions and constants ////

    /**
     * Location of shared prefs for storing playlist status.
     */
    private static final String PREFS_NAME =
            "com.dalroren.radio.al.alam.Radio264105.PlaylistManager";
    /**
     * Prefix of the intent actions and broadcasts.
     */
    private static final String ACTION_PREFIX =
            "com.dalroren.radio.al.alam.Radio264105.PlaylistManager.";
    /**
     * Loads a playlist from a file.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    /**
     * Saves the current playlist to a file. Must provide at least EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = "action.SAVE";
    /**
     * Expands the current playlist with the items given in string array resources.
     */
    private static final String ACTION_EXPAND = "action.EXPAND";
    /**
     * Cancel an attempt to load or expand a playlist.
     */
    private static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * All extras, for LOAD and SAVE unless otherwise noted.
     */
    private static final String EXTRA_FILENAME =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    /**
     * Carries Playlist.id in the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age above which the playlist is stale and will not be loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name, so clients can tell STALE, NOT_FOUND and the error states
     * apart.
     */
    private static final String EXTRA_STATUS =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    /**
     * The resource ID of the string array to be used to specify the files that will be in
     * this playlist. Used by ACTION_EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resource ID of a string array that specifies the titles to be used in this playlist.
     * Used by ACTION_EXPAND.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The resource ID of the string array to be used to specify descriptions. Used by
     * ACTION_EXPAND.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The resource ID of the string array to be used to specify track types for each item.
     * Used by ACTION_EXPAND.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //// Private fields ////

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last written by setStatus. broadcastError and the not-loaded broadcast
     * read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
     * volatile makes the write visible there.
     */
    private volatile boolean cancelled = false;
    /**
     * The local broadcast manager used to send messages to clients.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Radio264105_PlaylistManager() {

        super("Radio264105_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist in the specified file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // Actions are the prefix plus the short name, and onHandleIntent compares the full string.
        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD,
                null,
                context, Radio264105_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist only checks a
        // positive max age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    /** @return  action prefix */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Saves the specified playlist to the specified file.
     *
     * @param playlist0 Playlist to save.
     * @param filename Filename to save to.
     */
    private void savePlaylist(final Playlist playlist0, final String filename) {

        final Playlist playlist = playlist0;
        // A null or empty filename fails here with ERROR_SAVING. broadcastError leaves out a null
        // filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }
        else {
            //// Save it ////

            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees it. onDestroy leaves the loader running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // The status becomes SAVED and the broadcast is sent only if the save throws no
                // IOException.
                loader.save(this, filename);

                //// Tell the world ////

                setStatus(PlaylistStatus.SAVED);

                // Create an intent with data to send to the client.
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                // Broadcast to client
                localBroadcastManager.sendBroadcast(intent);
            } catch (final IOException ex) {
                ex.printStackTrace();

                //// Tell the world that we experienced an error ////
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

            return;
        }
    }

    /**
     * Loads the playlist in the specified file, if the file is younger than the specified
     * number of milliseconds.
     *
     * @param filename Name of the playlist file to load.
     * @param maxAge Maximum age in milliseconds of the file to load; not checked unless
     * positive.
     * @return Loaded and initialized playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        //// Load the playlist from file ////

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return (playlist);
        }
        PlaylistStatus status;
        try {
            // The time is taken before the load, so the age is measured from the start of the
            // request.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status, a failed one sets
            // ERROR_LOADING. onHandleIntent then reports a cancellation, or sends the not-loaded
            // broadcast.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with maxAge 86,400,000 and a file last modified 25 hours earlier,
                // fileAge is 90,000,000, so the file is STALE.
                final long fileAge = now - loader.timestamp;
                // A negative age, meaning a modification time after now, is also treated as stale.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);

                    return (null);
                }
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Alert the playlistService that a new playlist has been loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return (playlist);
        } catch (final FileNotFoundException ex) {
            // This catch must come before IOException, because FileNotFoundException is a subclass
            // and would otherwise be reported as ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (final IOException ex) {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return (playlist);
    }

    /**
     * Sets the status variable and writes an entry for it to preferences to survive the
     * app and service being killed by other apps.
     *
     * @param status0 New status to record.
     */
    private void setStatus(final PlaylistStatus status0) {

        // The field is set first so that a following broadcastError reports this status.
        this.status = status0;
        final SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status0.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status and info identifying the playlist with the error.
     * Either of them may be null.
     *
     * @param filename Filename that caused the error.
     * @param playlistID PlaylistID that caused the error.
     */
    private void broadcastError(final String filename, final String playlistID) {

        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this method, or the previous status is sent.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Add info about the playlist so we know what the error was for
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        // Broadcast to client
        localBroadcastManager.sendBroadcast(intent);
    }

    //// Overridden methods ////

    @Override
    public void onCreate() {

        super.onCreate();
        // onCreate runs before any intent is handled, so this is set before any broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not cancelled, so shutdown does not interrupt a write in
        // progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader
                .isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        //// Load the playlist ////

        final String action = intent.getAction();
        // LOADING is stored before any checks, so isLoading is true for the whole request.
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            //// Get params for loading ////

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default max age is one day: 60*60*24*1000 = 86,400,000
            // ms. createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000L);

            //// Get a fresh playlist ////

            final Playlist playlist;
            // A null or empty filename fails at once with ERROR_LOADING.
            if ((filename != null) && !"".equals(filename)) {
                // Load it if it's fresh enough
                playlist = loadPlaylist(filename, maxAge);
            }
            else {
                // Fail - no filename given
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            //// Quit, in the case it was cancelled ////
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander
                    .isCancelled())) {
                // Cancellation is checked after loading, so a playlist loaded during a cancel is
                // dropped and currentPlaylist is not changed.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return;
            }

            //// If the loaded file is fresh, signal loading is complete ////

            if (playlist != null) {
                //// Signal that we're done ////

                if (playlist != null) {
                    // Create an intent to send to the client.
                    final Intent outIntent = new Intent();
                    outIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the current playlist
                    currentPlaylist = playlist;

                    // Pass the filename and playlistID in the intent for the caller to use
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast to client
                    localBroadcastManager.sendBroadcast(outIntent);
                }
            }
            else {
                // Create an intent to send to the client.
                final Intent outIntent = new Intent();
                outIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status holds STALE, NOT_FOUND or ERROR_LOADING at this point.
                outIntent.putExtra(EXTRA_STATUS, status.name());
                outIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcast to client
                localBroadcastManager.sendBroadcast(outIntent);
            }
        }

        //// Expand the playlist ////
        else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            //// Look for expansion params ////

            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the playlist fixed even if setLoadedPlaylist replaces the static
            // field during the expansion.
            final Playlist current = currentPlaylist;
            if (current == null) {
                // Fail - nothing passed in
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }
            // The id is captured here so the error broadcasts after expansion can name the
            // playlist.
            final String playlistID = current.id;

            // Params needed to do expansion
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four resource ids must be supplied. The default 0 names no resource.
            final int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Params for autosaving
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables the save here. A null filename still reaches
            // savePlaylist, which reports ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //// If cancelled, report it and skip expanding ////

            final Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);

                return;
            }

            //// Expand the current playlist ////

            else if (current != null) {
                // Load in the resources, files, ids, etc
                final Resources resources = getResources();
                if (resources != null) {
                    // Expand the passed in playlist
                    expander = new Playlist.PlaylistExpander(current.id,
                            current.folder);
                    if (expander != null) {
                        // Load the file names and titles
                        final String[] files = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titleResID);
                        final String[] descriptions = resources.getStringArray(descriptionsID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);

                        // Set playlist metadata
                        expander.description = current.description;
                        expander.image = current.image;
                        expander.category = current.category;
                        expander.author = current.author;

                        // Expand the playlist in-memory
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }

            //// A lot can happen in expansion that may have been cancelled ////

            if ((expander != null) && expander.isCancelled()) {
                //// Cancelled expansion ////

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Cancellation takes precedence over a null result, so a cancelled expansion is
                // reported as CANCELLED_EXPANDING.
                broadcastError(null, playlistID);

                return;
            }
            else if (playlist == null) {
                //// Failed expansion ////

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);

                return;
            }
            else {
                //// Signal that we're done ////
                setStatus(PlaylistStatus.EXPANDED);

                // Alert the playlistService that a expanded playlist has been loaded.
                AudioService.onPlaylistExpanded(playlist);

                // The broadcast carries the id of the expanded playlist, which also becomes
                // currentPlaylist.
                if (playlist != null) {
                    // Create an intent to send to the client.
                    final Intent outIntent = new Intent();
                    outIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update our current playlist with the expanded version
                    currentPlaylist = playlist;

                    // Pass the playlistID in the intent for the caller to use
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast to client
                    localBroadcastManager.sendBroadcast(outIntent);
                }

                //// Save it if we matched the save criteria ////

                if (save) {
                    // savePlaylist replaces the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
        }

        //// Save the playlist ////

        else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            // SAVING is set before savePlaylist reads currentPlaylist. savePlaylist sets it again
            // only when its inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Radio264105_PlaylistManager.currentPlaylist, filename);

            return;
        }

        //// Cancel loading ////

        else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // Cancelling is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
            // busy. Handling it in onHandleIntent would queue it behind the running job.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                //// Stop the service ////

                stopSelf();
            }
        }

        // super queues every intent, including CANCEL, which onHandleIntent then ignores.
        return (super.onStartCommand(intent, flags, startId));
    }

}
