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
 * This class manages the playlist shared among other app activities
 * and services. It implements a service intent to load a playlist
 * from a file or save the current playlist to disk, executing the
 * operation in background. Other app components can query the status
 * of the playlist and whether these background operations are still
 * running by reading a shared preferences setting.
 */
public class Radio265014_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = Radio265014_PlaylistManager.getActionPrefix();

    /**
     * Ends with a dot, so for example ACTION_LOAD becomes this prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio265014.PlaylistManager.";
    }
    public static final String ACTION_LOAD      = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE      = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND    = getActionPrefix() + "action.EXPAND";
    /**
     * ACTION_CANCEL is handled in onStartCommand, not in onHandleIntent, so it can reach a job
     * already running on the worker thread.
     */
    public static final String ACTION_CANCEL    = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions share the action prefix plus "broadcast."; they must match the strings
     * receivers register for exactly.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";

    // Extras use a prefix without the "Radio265014" part
    private static final String EXTRA_BASE = "com.dalroren.radio.al.alam.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    /**
     * Value is in milliseconds. 0 disables the staleness check, and if the extra is missing,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    /**
     * ACTION_EXPAND reads all four resource-id extras, and a missing one is read as id 0, so
     * callers must supply every one.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * This file holds only the STATUS key: the enum name written by setStatus and read back by
     * getStatus.
     */
    private static final String SHARED_PREFS = "com.dalroren.radio.al.alam.Radio265014.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the worker thread by onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The currently loaded playlist
     */
    private static Playlist currentPlaylist;

    public Radio265014_PlaylistManager() {
        super("Radio265014_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio265014_PlaylistManager.ACTION_LOAD, null, context,
                Radio265014_PlaylistManager.class);
        intent.putExtra(Radio265014_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 means a load started through this intent never reports STALE.
        intent.putExtra(Radio265014_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist from a file, if the file has stored data.
     * If the staleMillis parameter is a positive number, it is used to check if the playlist
     * was stored less than those milliseconds ago. If it was not, it returns null.
     * @param filename The filename of the playlist to load
     * @param staleMillis The number of milliseconds considered to be too much for the loaded playlist
     *                    to be valid. 0 means no validation to be made.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long staleMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load() runs, so the age is measured up to the start of this
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, and onHandleIntent
                // decides what to report. A failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                long elapsed = now - loader.timestamp;
                // A stored timestamp in the future (negative elapsed) also counts as stale.
                // Example: staleMillis 86400000 and a file saved 25 hours earlier give elapsed
                // 90000000, so the status is STALE and the result is null.
                if (staleMillis > 0L && (elapsed < 0L || elapsed > staleMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here even if a cancel arrives afterwards; onHandleIntent
                // then skips the broadcast and leaves currentPlaylist unchanged.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Use the private preferences to get the playlist status
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. A stored value must be an enum constant
        // name, or valueOf throws.
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS,
                                                         PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the current playlist status to see if it is in the "EXPANDING" state.
     * When it is EXPANDING, then the Service is actually populating an expanded playlist.
     * @param context The context where to get the preferences
     * @return true if the current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Checks the current playlist status to see if it is in the "LOADING" or "EXPANDING" states.
     * @param context The context where to get the preferences
     * @return true if the current playlist is being loading into memory or being expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here as well as in isSavingOrExpanding, so both return true during an
        // expansion.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Checks the current playlist status to see if it is in the "SAVING" or "EXPANDING" states.
     * @param context The context where to get the preferences
     * @return true if the current playlist is being written to disk or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // While the status is SAVING the loader belongs to a save and is left alone; only a
            // load or parse in progress is marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If we are expanding, we should stop it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. This default applies only when the
                // extra is absent.
                final long staleMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, staleMillis);

                    // We intentionally let the new playlist to be loaded but we don't send
                    // an event about it because there was a cancellation request from the user.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // currentPlaylist stays unchanged in this branch, even though AudioService
                        // may already have received the new playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before the intent is handed on, so getCurrentPlaylist
                            // already returns the new playlist at that point.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, so STALE, NOT_FOUND and
                        // ERROR_LOADING can be told apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                   }
                } else {
                    // A null or empty filename fails before any file access; broadcastError leaves
                    // out a null filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                String filename = null;
                String playlistId = null;
                // The static is read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Get parameters from the intent to get the resources
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not block saving here; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // First, create a playlist skeleton
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                // Get the track data from the resources
                                String[] tracksFiles = res.getStringArray(filesId);
                                String[] tracksTitles = res.getStringArray(titlesId);
                                String[] tracksDescriptions = res.getStringArray(descriptionsId);
                                String[] tracksTypes = res.getStringArray(trackTypesId);
                                // and finally expand the playlist
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander
                                        .expand(tracksFiles, tracksTitles, tracksDescriptions, tracksTypes).build();
                            }
                        }
                    }

                    // We intentionally let the new playlist to be created but we don't send
                    // an event about it because there was a cancellation request from the user
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the service that we expanded it
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveWhenDone) {
                            // Saving runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                   }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null; in that case savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach a load or expansion already inside onHandleIntent.
                cancelled = true;
                // Mark the running load, if any, as cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expanding, if it was being done
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean done = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader, so a later cancel or onDestroy acts on this save
            // loader instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    done = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // A null playlist, a null or empty filename and an IOException all end here, in
        // ERROR_SAVING and an error broadcast.
        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Use the private preferences to set the playlist status
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the field, so callers must call setStatus first for the broadcast to carry
        // the specific error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
