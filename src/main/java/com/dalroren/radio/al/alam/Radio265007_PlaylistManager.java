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
 * An {@link IntentService} subclass for loading a new {@link Playlist} in an asynchronous background manner.
 */
public class Radio265007_PlaylistManager extends IntentService {

    /* Intent actions */

    private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio265007.PlaylistManager.";

    /**
     * Action to load a new {@link Playlist} and manage the process.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand a new {@link Playlist} and manage the process.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save the current ({@link #currentPlaylist}) and manage the process.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel the processing of a new {@link Playlist}.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Extra keys */

    /**
     * Prefix of the intent extra keys.
     */
    private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";

    /**
     * Key for the filename value as a {@link String} extra for the intent.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Key for the maximum allowed timestamp age for a loaded {@link Playlist} as a {@code long}
     * value for the intent.
     * <p>
     * If the age is > 0 and the playlist as received is older than it, then it is considered
     * <i>stale</i> and {@link #status} is set to {@link PlaylistStatus#STALE}.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Key for the resource ID for the files array as an {@code int} extra for the intent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Key for the resource ID for the titles array as an {@code int} extra for the intent.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Key for the resource ID for the descriptions array as an {@code int} extra for the intent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Key for the resource ID for the track types array as an {@code int} extra for the intent.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Key for a flag indicating if in an expand action the resultant playlist should be saved
     * after being expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for the status value (the {@link PlaylistStatus} enum name) as a {@link String} extra
     * for the intent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Key for the {@link Playlist} ID ({@link Playlist#id}) as a {@link String} extra
     * for the intent.
     * <p>
     * Note that the ID may vary depending on context--the ID of an expanded playlist for example
     * may be different from the stub ID.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Name of the {@link android.content.SharedPreferences} file holding the current status.
     */
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio265007.PlaylistManager";

    /**
     * {@link android.content.SharedPreferences} key for the current status as a string (based on
     * {@link PlaylistStatus#name()}).
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Broadcast message to indicate that there was an error in playlist processing.
     * <p>
     * The receiver can access the corresponding status value ({@link PlaylistStatus})
     * of the action using the broadcast extra {@link #EXTRA_STATUS}.
     * <p>
     * Possible statuses include
     * <ul>
     * <li>{@link PlaylistStatus#CANCELLED_LOADING}
     * <li>{@link PlaylistStatus#CANCELLED_EXPANDING}
     * <li>{@link PlaylistStatus#ERROR_LOADING}
     * <li>{@link PlaylistStatus#ERROR_EXPANDING}
     * <li>{@link PlaylistStatus#ERROR_SAVING}
     * </ul>
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast message to indicate that a playlist has been successfully loaded.
     * <p>
     * The receiver can access the corresponding playlist ID of the loaded playlist
     * using the broadcast extra {@link #EXTRA_PLAYLIST_ID} and the filename using
     * {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast message to indicate that a playlist could not be loaded.
     * <p>
     * The receiver can access the status using the broadcast extra {@link #EXTRA_STATUS}
     * and the filename using {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast message to indicate that a playlist has been successfully expanded.
     * <p>
     * The expanded playlist is kept in the field {@link #currentPlaylist}.
     * <p>
     * Receivers can access the corresponding playlist ID using the broadcast extra
     * {@link #EXTRA_PLAYLIST_ID}, which may be different from the stub playlist ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast message to indicate that a playlist has been successfully saved.
     * <p>
     * Receivers can access the corresponding filename using the broadcast extra
     * {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Current {@link Playlist} being managed.
     */
    private static Playlist currentPlaylist;

    /**
     * Flag to indicate that managing of loading/expanding the current playlist has been cancelled
     * prematurely.
     */
    private volatile boolean cancelled;

    /**
     * {@link Playlist.PlaylistLoader} instance used to load the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * {@link Playlist.PlaylistExpander} instance used to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Current status of the playlist management.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * {@link android.support.v4.content.LocalBroadcastManager} instance used to broadcast results and statuses.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Radio265007_PlaylistManager() {
        // The name passed to IntentService names its single worker thread, on which every
        // onHandleIntent call runs one intent at a time.
        super("Radio265007_PlaylistManager");
    }

    /**
     * Creates a new {@link Intent} to invoke the {@link #ACTION_LOAD} action in this service.
     *
     * @param context  context to be used instead of {@code this} for the created intent
     * @param filename filename to pass to the receiver through the intents's
     *                 {@link #EXTRA_FILENAME} extra value
     *
     * @return new intent created for the receiver
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, so only this service receives the action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio265007_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the age check in loadPlaylist (maxAgeMillis <= 0 accepts any
        // timestamp), so intents built here never yield STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Creates or loads and return a new {@link Playlist} instance using an instance of the
     * {@link Playlist.PlaylistLoader} class which is allocated to the field {@link #loader}.
     * <p>
     * This method implements the {@link #ACTION_LOAD} action of this {@code IntentService}.
     * This method is called from the context of a background thread.
     *
     * @param filename     playlist filename
     * @param maxAgeMillis maximum allowable age for the playlist in milliseconds if the
     *                     corresponding file on disk has a valid timestamp
     *
     * @return a new {@link Playlist} instance or {@code null} if it could not be loaded and/or parsed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // Replaces the field so that onDestroy and onStartCommand cancel this loader instance.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Time is sampled before load(), so the age is measured from when loading started.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled loader leaves the status untouched and a failed one sets
                // ERROR_LOADING; both return null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed--nothing to return
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: max age 86400000 and a timestamp one hour old give delta 3600000,
                    // which is FRESH. A timestamp in the future gives a negative delta, which is
                    // STALE whenever a max age is set.
                    long delta = currentTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (delta >= 0 && delta <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // notify the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // No playlist is returned, so the caller broadcasts NOT_LOADED with STALE
                        // as the status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current {@link PlaylistStatus} read directly from disk ({@link android.content.SharedPreferences})
     * without locks.
     * <p>
     * Note that this value may be stale during a read operation.
     * This method should mainly be used in asynchronous polling operation such as with a
     * thread-based timer.
     * <p>
     * If an initialized value cannot be read then the function returns
     * {@link PlaylistStatus#UNKNOWN} for the value.
     *
     * @param contextWrapper context wrapper from which to obtain access to the
     *                       {@link android.content.SharedPreferences} file to read
     *
     * @return current status as read from disk or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is read separately from the in-memory status field, so callers outside the service
        // can poll the last value committed by setStatus.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, contextWrapper.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(PREF_STATUS)) {
                String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored name is not a
                // constant of PlaylistStatus.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Returns the action prefix.
     * <p>
     * The caller may use this prefix to build intents to be handled by this service.
     *
     * @return action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The static field is shared by every instance of the service and outlives a destroyed
     * instance within the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist using the {@link Playlist.PlaylistLoader} instance as a member field
     * of this class.
     * <p>
     * Note that this is meant as a synchronous background operation just like the
     * {@link #loadPlaylist(String, long)} method,
     * it is recommended to invoke this method from a new background thread and not the main thread.
     * <p>
     * This method is called from within the thread invoking the {@link #ACTION_SAVE}
     * action of the service.
     *
     * @param playlist playlist to save
     * @param filename filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // guards
        if (null == playlist || null == filename || "".equals(filename)) {
            // Status must be set before broadcastError, because the broadcast reads the status
            // field. The filename sent may be null or empty.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING keeps onDestroy from cancelling the loader while the save is running.
        setStatus(PlaylistStatus.SAVING);
        // From here the loader field refers to the save loader, so a cancel request in
        // onStartCommand marks this instance as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED and the broadcast happen only when save() returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field is updated first for in-process readers such as broadcastError. The commit()
        // is synchronous, so the value is on disk before the next step, which is acceptable on the
        // worker thread.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, this.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error or failure status using the intent extras of {@link #EXTRA_FILENAME}
     * (if not {@code null}), {@link #EXTRA_PLAYLIST_ID} (if not {@code null}), and
     * {@link #EXTRA_STATUS}.
     * <p>
     * If a particular value is not available, pass in {@code null} in its place.
     * <p>
     * The {@link #BROADCAST_ERROR} value is used as the intent action.
     *
     * @param filename   playlist filename or {@code null}
     * @param playlistId playlist ID or {@code null}
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current status field, so callers must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current {@link Playlist} being managed.
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns {@code true} if the playlist is being expanded according to the status in
     * {@link android.content.SharedPreferences} in the invoking {@code contextWrapper}.
     *
     * @param contextWrapper context wrapper from which to read the status
     *
     * @return {@code true} if the playlist is being expanded according to the status read from disk
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the playlist is being loaded or expanded according to the status
     * in {@link android.content.SharedPreferences} in the invoking {@code contextWrapper}.
     *
     * @param contextWrapper context wrapper from which to read the status
     *
     * @return {@code true} if the playlist is being loaded or expanded according to the status
     * read from disk
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the playlist is being saved or expanded according to the status in
     * {@link android.content.SharedPreferences} in the invoking {@code contextWrapper}.
     *
     * @param contextWrapper context wrapper from which to read the status
     *
     * @return {@code true} if the status read from disk is {@code PlaylistStatus.SAVING} or
     * {@code PlaylistStatus.EXPANDING}
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here as well; an expand with the save flag set runs savePlaylist
        // afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Initialize in-app communication and notifications using {@link android.support.v4.content.LocalBroadcastManager}.
     */
    @Override
    public void onCreate() {
        // The broadcast manager must exist before the first onHandleIntent call, because every
        // action broadcasts.
        super.onCreate();

        // initialize communication and notifications manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading (unless a save is in progress) or expanding that is still going on.
     */
    @Override
    public void onDestroy() {

        // cancel any loading or expanding if necessary
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly. This is skipped while SAVING,
            // so a save in progress is not interrupted.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called inside the background thread to process the current intent.
     * <p>
     * Do not invoke this method directly.
     *
     * @param intent intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;
        String filename;

        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the guard; a failed guard overwrites it with
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // guard
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist synchronously on this worker thread
                playlist = loadPlaylist(filename, maxAgeMillis);

                // do not broadcast the result if cancelled
                if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
                    // A cancel that arrives during loading suppresses the LOADED/NOT_LOADED
                    // broadcast even when a playlist was loaded. AudioService.onPlaylistLoaded may
                    // already have been called inside loadPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null == playlist) {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, also when the
                    // loader reported failure without throwing.
                    Intent finishedIntent = new Intent();
                    finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finishedIntent.putExtra(EXTRA_STATUS, status.name());
                    finishedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(finishedIntent);
                } else {
                    if (null != playlist) {
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(finishedIntent);
                    }
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist.PlaylistExpander playlistExpander;
                // The stub is captured locally because currentPlaylist is reassigned to the
                // expanded playlist further down.
                Playlist stubPlaylist = currentPlaylist;

                playlist = null;
                if (null != stubPlaylist) {

                    String currentPlaylistId = stubPlaylist.id;
                    // All four resource IDs are needed; getStringArray throws
                    // Resources.NotFoundException for the default ID 0, and that exception is not
                    // caught here.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is true only when the extra is set and the filename is not empty. A
                    // null filename with the flag set still yields true, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;

                    // check for cancellation before performing lengthy operation
                    if (cancelled) {
                        // The cancelled flag is checked only before expanding. Later cancellation
                        // is detected through expander.isCancelled().
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubPlaylist.id);
                        return;

                    } else {
                        // create and fill expander with values from stub
                        if (null != stubPlaylist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                expander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.folder);
                                if (null != expander) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    playlistExpander = expander;
                                    playlistExpander.description = stubPlaylist.description;
                                    playlistExpander.category = stubPlaylist.category;
                                    playlistExpander.author = stubPlaylist.author;
                                    playlistExpander.image = stubPlaylist.image;
                                    // Copies the stub's metadata into the expander first, so the
                                    // expanded playlist keeps the stub's description, genre,
                                    // creator and image.
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes precedence over a successful expand; the expanded
                    // playlist is discarded and currentPlaylist still holds the stub.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The stub ID is reported because the expanded playlist's ID may differ.
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (null == playlist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service about the new expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stub is replaced by the expanded playlist before the broadcast,
                            // so receivers get the expanded one from getCurrentPlaylist.
                            currentPlaylist = playlist;
                            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(finishedIntent);
                        }

                        // The save runs after EXPANDED is broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // Status is set before the filename is read; savePlaylist sets SAVING again, or
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist, for example before any load, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Starts (or cancels) the service.
     * <p>
     * Note that the <i>intent</i> parameter can be {@code null} so the command cannot be started in that case.
     * <p>
     * If an {@link #ACTION_CANCEL} action is set in the intent, then {@link #cancelled} is set to {@code true}
     * to stop any loading or expanding operation. Note that this does not ensure immediate cancellation.
     *
     * @param intent  intent or {@code null}
     * @param flags   flags to the start command from the calling application
     * @param startId start identifier
     *
     * @return result of the superclass start command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is why these fields are volatile. The cancelled flag is never cleared on this
        // instance.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader or expander again if they are
            // still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
        // returns without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
}
