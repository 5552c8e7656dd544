/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports the outcome of each load, expand or save as a local broadcast. The intent's
 * action picks the branch in onHandleIntent. Loading and saving go through a
 * Playlist.PlaylistLoader, and expanding goes through a Playlist.PlaylistExpander fed with
 * string-array resources. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static query methods can read progress from any context. The
 * resulting playlist is kept in a static field shared by the whole process.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread. <p/> It uses the Android local broadcast manager to report results.
 */
public class Radio264214_PlaylistManager extends IntentService {
    /**
     * Names both the shared-preferences file that holds the status and the root of every action
     * string below; the actions begin with this value plus a dot.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.dalroren.radio.al.alam.Radio264214.PlaylistManager";
    private static final String ACTION_PREFIX =
            PLAYLIST_MANAGER_PREFS_NAME + '.';
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Both broadcast actions and service actions start with this prefix, so receivers can use it
     * to match what this service sends.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Results sent to local receivers sit under the broadcast. segment, kept apart from the
     * action. segment that requests to the service use.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =ACTION_PREFIX_BROADCAST +"PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    private final static String ACTION_PREFIX_SERVICE = ACTION_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX_SERVICE + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX_SERVICE + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX_SERVICE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX_SERVICE + "EXPAND";

    /**
     * Extras have their own prefix, which the expand extras share, so EXTRA_LOAD_FILENAME serves
     * load, expand and save requests as well as the broadcasts that carry a filename.
     */
    private static final String EXTRA_LOAD_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
    private static final String EXTRA_LOAD_FILENAME = EXTRA_LOAD_PREFIX + "FILENAME";
    private static final String EXTRA_LOAD_MAX_AGE_MILLISECS =
            EXTRA_LOAD_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_EXPAND_PREFIX = EXTRA_LOAD_PREFIX;
    private static final String EXTRA_EXPAND_FILES_RES_ID = EXTRA_EXPAND_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_EXPAND_TITLES_RES_ID = EXTRA_EXPAND_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = EXTRA_EXPAND_PREFIX +
            "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = EXTRA_EXPAND_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = EXTRA_EXPAND_PREFIX +
            "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_LOAD_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_LOAD_PREFIX + "STATUS";

    /**
     * Set after a successful load or expand and read by the save action; being static, it outlives
     * any one service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // broadcast manager to send local broadcasts out
    private LocalBroadcastManager broadcastManager;

    public Radio264214_PlaylistManager() {
        super("Radio264214_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the shared playlist without going through a load or expand.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns the last status any instance stored, or UNKNOWN when none has been stored yet; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    /**
     * Builds a load request. The max age of 0 turns off the staleness check in loadPlaylist,
     * whereas a request without this extra gets a one-day limit.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio264214_PlaylistManager.class);
        result.putExtra(EXTRA_LOAD_FILENAME, filename);
        result.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns true during an expand as well as during a load.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. The status records
     * which, except that a cancel leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stored in the field before loading, so a cancel arriving on the main thread can mark
        // this loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before the load, so the age below is measured from the request
                // rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A playlist is stale when a positive max age is given and its saved timestamp
                    // is either in the future or older than that age. For example, with the
                    // one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before now gives
                    // an age of 90,000,000 and STALE. With a max age of 0, any age is accepted.
                    long age = now - loader.timestamp;
                    if ((maxAgeMilliSecs > 0)
                            && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status, distinct from read errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves through a loader that wraps the given playlist and ends with a broadcast. Success
     * sends PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or a
     * write that throws sends ERROR with status ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        boolean playlistSaved = false;
        if ((newPlaylist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Also placed in the shared field; onDestroy leaves this loader's state untouched
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(newPlaylist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                playlistSaved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries whatever status is current, so callers set the status before calling
     * this; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so every branch of onHandleIntent and
        // savePlaylist can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown a pending or running loader is marked cancelled unless a save is in
        // progress, so a save is not cut short by this flag; the expander is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one intent at a time, in arrival order; the action picks
        // load, expand, save or the no-op cancel.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // The one-day default, 86,400,000 ms, applies only when the extra is absent;
                // loadIntent supplies 0.
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist newPlaylist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Cancellation wins even over a load that finished. The flag set by
                // onStartCommand, a cancelled loader or a cancelled expander each turns the result
                // into CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the process-wide playlist; when none is loaded it ends with
                // ERROR_EXPANDING and an error broadcast that carries no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (existingPlaylist != null) {

                    boolean saveAfterExpanding = false;
                    String id = existingPlaylist.id;
                    // Each id must name a string-array resource. An absent extra reads as 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_LOAD_FILENAME);

                    // The save flag is read for any filename other than the empty string. A null
                    // filename therefore still reads it, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that came in before expanding started ends the request here, before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Published in the field first so that onStartCommand can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(
                                        existingPlaylist.id, existingPlaylist.folder);
                                if (expander != null) {
                                    String files[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);

                                    String trackTypes[] = res.getStringArray(trackTypesResId);
                                    // Category and description are copied from the existing
                                    // playlist so the expanded one keeps them.
                                    expander.category = existingPlaylist.category;
                                    expander.description = existingPlaylist.description;

                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand discards the result, even if a playlist was already
                    // built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist; currentPlaylist switches to it
                            // below.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, and the save sends a second broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current in the process; savePlaylist sets SAVING
                // again only when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_LOAD_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; the cancelled field
                // has already been set within
                // onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
     * takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancellation requests
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to the super call below, which queues it for
                // onHandleIntent as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
