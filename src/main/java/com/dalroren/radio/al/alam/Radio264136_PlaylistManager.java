/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and lets a cancel request reach the running job through onStartCommand on the main thread.
 * Loading reads a file through a Playlist.PlaylistLoader and rejects results older than a maximum
 * age. Expanding builds a full playlist from the current one plus string-array resources, and
 * saving writes the current playlist through a loader. Each step records its PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll it through the static
 * helpers. The loaded or expanded playlist is kept in a static field, and outcomes are announced
 * by local broadcasts whose extras carry the filename, playlist id or status name.
 */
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
 * Background service that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 */
public class Radio264136_PlaylistManager extends IntentService {

    private static final String TAG = "Radio264136_PlaylistManager";

    /**
     * Name of the preferences file that holds the last status under the key STATUS; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.dalroren.radio.al.alam.Radio264136.PlaylistManager";

    /**
     * Actions and broadcasts are built from getPrefix(), while the EXTRA keys below use a
     * different fixed prefix, so receivers should use these constants rather than rebuild the
     * names.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name of a PlaylistStatus constant, which a receiver can turn back into the
     * constant with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives this service instance and stays reachable through
     * getCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE both read it, so they only have something
     * to work on after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader of a load and of a save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set when an expand starts so that a cancel request on the main thread can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Local broadcast handling only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Initially there is no status known
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used to send a cancel signal to the thread running the service
     */
    private volatile boolean cancelled;

    /**
     * Constructor. Only the super constructor needs to be called.
     */
    public Radio264136_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a write in progress is not marked
        // cancelled; a pending or running expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because queued intents wait behind
        // the running one; this runs at once on the main thread and sets the flags the worker
        // checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // mark the loader as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on to super, so it is queued and later reaches the
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAgeMillisecs;
                // LOADING is stored first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the loader and reports ERROR_LOADING; when the
                // filename is null the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // finished is still reported as CANCELLED_LOADING and the playlist is not
                    // stored.
                    if (cancelled 
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra(EXTRA_STATUS, status.name());
                        out.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(out);
                    } else {
                        // Broadcast the outcome.
                        if (playlist != null) {
                            Intent out = new Intent();
                            out.setAction(BROADCAST_PLAYLIST_LOADED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared current playlist.
                            setCurrentPlaylist(playlist);
                            out.putExtra(EXTRA_FILENAME, filename);
                            out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(out);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                final int stringsResId;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist an earlier load or expand stored; with none
                // it fails at once with ERROR_EXPANDING.
                final Playlist compressed = getCurrentPlaylist();
                final String id;
                if (compressed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = compressed.id;
                // Each resource id defaults to 0 when its extra is absent; all four must name
                // string-array resources, because getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                stringsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // if the playlist has been expanded successfully it may need be saved next
                final boolean saveAfter;
                {
                    String savedName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag set and a filename that is not the empty
                    // string; a missing filename passes this check, but savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfter = (! "".equals(savedName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compressed.id);
                    return;
                } else {
                    playlist = null;
                    if (compressed != null) {
                        final Resources resources = getResources();
                        if (resources == null) {
                            // playlist stays null
                        } else {// resources != null
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(compressed.id, compressed.folder);

                            if (expander == null) {
                                // playlist stays null
                            } else {// expander != null
                                final String[] files = resources.getStringArray(stringsResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] typeNames = resources.getStringArray(typesResId);

                                // The expander needs the metadata of the current playlist.
                                expander.title = compressed.title;
                                expander.author = compressed.author;
                                expander.category = compressed.category;

                                // build() turns the filled expander into the Playlist that
                                // replaces the compressed one below.
                                playlist = expander.expand(files, titles, descriptions, typeNames).build();
                            }// else - expander != null
                        } // else - resources != null
                    }
                }// else - ! cancelled

                // A cancelled expander takes precedence over any result, so a partly built
                // playlist is neither stored nor saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Inform the AudioService about the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the outcome.
                    if (playlist != null) {
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the compressed one, so a later
                        // ACTION_SAVE writes the expanded form.
                        setCurrentPlaylist(playlist);
                        out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(out);
                    }
                    // Save the expanded playlist when requested.
                    if (saveAfter) {
                        // The save runs on the same worker thread, so the next queued intent waits
                        // until the file is written; its SAVED or ERROR_SAVING status then
                        // replaces EXPANDED.
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                }// else - playlist != null

            } else if (ACTION_SAVE.equals(action)) {
                // Save the current in-memory playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * @param filename the name of the file to load from
     * @param maxAgeMillisecs the maximum accepted age, or 0 for no limit
     * @return The loaded playlist as object, or <code>null</code> if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh loader is created for each call and kept in the field so that a cancel can mark
        // it while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; a stopped one
                // sets ERROR_LOADING.
                if (loader.isCancelled()) {
                    // no action
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 100000, timestamp 40000 and max age 50000 give an age of 60000,
                    // which is over the limit, so the status is STALE and null is returned. A
                    // timestamp later than now gives a negative age and is also STALE, and a max
                    // age of 0 or less turns the check off.
                    final long age = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set only after getPlaylist returns, and AudioService is told before
                    // the caller broadcasts.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Inform the AudioService about the loaded playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file gets its own status, NOT_FOUND; this catch must come before the
                // IOException one because FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            } 
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist in order to write it; because the status is SAVING,
            // onDestroy does not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the outcome.
                    Intent out = new Intent();
                    out.setAction(BROADCAST_PLAYLIST_SAVED);
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(out);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is also committed to shared preferences; commit writes
        // synchronously, so getStatus called from another component sees the new value once this
        // returns.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the status first; a null
     * filename or playlist id is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent out = new Intent();
        out.setAction(BROADCAST_ERROR);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            out.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(out);
    }

    /**
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The current playlist, if any
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context
     * @return the last stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing was ever stored; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * @param context the context
     * @return whether a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the context
     * @return whether a playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading as well; saving does not.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the context
     * @return whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return the prefix of this service's actions and broadcasts
     */
    public static String getPrefix() {
        return "com.dalroren.radio.al.alam.Radio264136.PlaylistManager.";
    }

    /**
     * Creates an Intent that can be startService()-d to trigger 
     * the load action of this service.
     * @param context the context
     * @param filename the name of the file to load from
     * @return the intent to use
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The load intent sets a max age of 0, which loadPlaylist treats as no limit, so the file
        // is accepted however old it is; without this extra the default would be one day.
        Intent intent = new Intent(ACTION_LOAD, 
                null, context, Radio264136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long checkAge = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, checkAge);
        return intent;
    }

}
