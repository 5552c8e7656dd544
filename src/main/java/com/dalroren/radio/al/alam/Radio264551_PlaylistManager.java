/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is recent enough, EXPAND builds a fuller playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts. Every status change also goes to private shared preferences, so readStatus and the
 * is… helpers can check progress from other components. The static currentPlaylist is the shared
 * state: a successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand before it
 * queues, so it can flag work that is already running.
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

public class Radio264551_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, and the preferences file name is the same
     * string without the trailing dot.
     */
    private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264551.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264551.PlaylistManager";
    /**
     * Holds the PlaylistStatus enum name that readStatus parses back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Volatile because the main thread reads it in onDestroy while the worker thread writes it;
     * error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance within the process and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Used for both loading and saving; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker thread before and after
     * each load or expansion.
     */
    private volatile boolean cancelled;

    public Radio264551_PlaylistManager() {
        super("Radio264551_PlaylistManager");
    }

    /**
     * Returns the parsed playlist only when the file opens and is fresh enough. Otherwise it
     * returns null and the status is STALE, NOT_FOUND or ERROR_LOADING. If the loader ends
     * cancelled, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // With a max age of 0, as createLoadIntent sets, any age passes. Otherwise the
                    // age must lie between 0 and the maximum, so a timestamp in the future counts
                    // as stale: with a max of 86400000 and an age of 90000000, the status becomes
                    // STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        Playlist parsed = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, but currentPlaylist is only
                        // replaced later in onHandleIntent, after the cancellation check.
                        AudioService.onPlaylistLoaded(parsed);
                        return parsed;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileLoader lets onStartCommand reach the saver, while the SAVING status keeps
        // onDestroy from marking it cancelled mid-write.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent sentIntent = new Intent();
            sentIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sentIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(sentIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, because the success path returns.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then persisted with commit, which writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell which stage failed from the status extra, so callers set the status before
     * calling; filename and ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent sentIntent = new Intent();
        sentIntent.setAction(BROADCAST_ERROR);
        sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sentIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sentIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            sentIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(sentIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every later broadcast has a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not flagged as
        // cancelled; a running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null
                    && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // works through queued intents one at a time, so handling CANCEL here reaches a load
            // or expansion already in progress. The intent still goes to super, where it queues
            // and reaches an empty branch.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default of 86400000 ms (one day) applies;
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // A cancellation signal overrides the load result: even a file read successfully
                // is dropped, and currentPlaylist keeps its previous value.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent sentIntent = new Intent();
                        sentIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = loadedPlaylist;
                        sentIntent.putExtra(EXTRA_FILENAME, filename);
                        sentIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(sentIntent);
                    }
                } else {
                    // Here the status extra carries STALE, NOT_FOUND or ERROR_LOADING, as set in
                    // loadPlaylist.
                    Intent sentIntent = new Intent();
                    sentIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sentIntent.putExtra(EXTRA_STATUS, status.name());
                    sentIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(sentIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist, so a prior load or
                // setCurrentPlaylist is required.
                Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The old ID is kept so cancel and error broadcasts can name the playlist that
                // failed to expand.
                String previousPlaylistID = toExpand.id;
                // Each of these four extras names a string-array resource that is handed to the
                // expander.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(saveFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist;
                // Cancellation is checked before any resource reads or expansion work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastError(null, toExpand.id);
                    return;
                } else {
                    expandedPlaylist = null;
                    if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current ID and folder, and the
                            // description, category, author and image are copied so the expanded
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(
                                    toExpand.id, toExpand.folder);
                            if (expander != null) {
                                String[] dirs = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descrips = resources.getStringArray(descriptionsResID);
                                String[] trackType = resources.getStringArray(trackTypesResID);
                                expander.description = toExpand.description;
                                expander.category = toExpand.category;
                                expander.author = toExpand.author;
                                expander.image = toExpand.image;
                                expandedPlaylist =
                                        expander.expand(dirs, titles, descrips, trackType).build();
                            }
                        }
                    }
                }
                // A cancellation during expansion discards the result, and currentPlaylist stays
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistID);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then currentPlaylist is replaced and the
                    // EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent sentIntent = new Intent();
                        sentIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        sentIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(sentIntent);
                    }
                    // Saving runs on the same worker thread after the broadcast, so the status
                    // moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Only setStatus writes this key, using
     * name(), so valueOf parses it back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance of this
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The max age is set to 0, so the file is accepted regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio264551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Exposes the prefix shared by action and broadcast names, so other components can build
     * matching names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
