/*
 * An IntentService that loads a Playlist from a file, expands the current playlist with entries
 * read from string-array resources, and saves a playlist back to a file. It handles one queued
 * intent at a time on its worker thread. Each step records a PlaylistStatus through setStatus,
 * which also persists it to SharedPreferences, so static helpers such as loadStatus and
 * isExpanding can report progress to other components without a service reference. Results go out
 * as local broadcasts whose names share ACTION_PREFIX. The static currentPlaylist carries state
 * between requests, so a load or setCurrentPlaylist must come before an expand or save. A CANCEL
 * intent is intercepted in onStartCommand on the main thread, where it flags the running loader or
 * expander instead of waiting in the queue.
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

/** Background service responsible for loading, expanding and saving a {@link Playlist}. */
public class Radio264106_PlaylistManager extends IntentService {
    /**
     * Prefix for both the incoming action names and the outgoing broadcast names; getActionPrefix
     * exposes it so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264106.PlaylistManager.";
    /**
     * Name of the private preferences file whose "STATUS" key holds the persisted PlaylistStatus
     * name.
     */
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264106.PlaylistManager";

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions. FILENAME_EXTRA and PLAYLIST_ID_EXTRA are
     * used both on incoming intents and on outgoing broadcasts.
     */
    private static final String FILENAME_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;  // currently active playlist

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these from the worker thread; during a save the loader field holds the save loader.
     */
    private volatile Playlist.PlaylistLoader loader;  // playlist loader
    private volatile Playlist.PlaylistExpander expander;  // playlist expander
    /**
     * Set by a CANCEL intent in onStartCommand and tested by the load and expand paths.
     */
    private volatile boolean cancelled;  // true if current task cancelled
    private LocalBroadcastManager broadcastManager;  // broadcast manager
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it to fill STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // current status


    /** Creates the service. */
    public Radio264106_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Radio264106_PlaylistManager");
    }


    /** Create intent for loading playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the freshness check in loadPlaylist, whereas an intent built
        // without this extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio264106_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }


    /** Loads playlist from the given file. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when loading began.
                long thisMoment = System.currentTimeMillis();
                loader.load(this, filename);

                // bail out if task was cancelled or failed
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without changing status, so onHandleIntent's cancel
                // check can set CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                // bail out if the loaded data is older than allowed
                long millisOld = thisMoment - loader.timestamp;
                // Example: with maxAgeMillis 86400000, a timestamp taken 172800000 ms before
                // thisMoment exceeds the limit, so the status becomes STALE. A timestamp later
                // than thisMoment gives a negative age and is also STALE. With maxAgeMillis 0 the
                // check is skipped.
                if (maxAgeMillis > 0 && (millisOld < 0 || millisOld > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                // mark playlist as fresh
                setStatus(PlaylistStatus.FRESH);

                // notify AudioService of the loaded playlist
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                // Must be caught ahead of IOException because it is a subclass; swapping the two
                // catch blocks would not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // handle errors
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }


    /** Get current loading status. */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN until setStatus has written the key once; a stored string matching no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedCon = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (savedCon != null && savedCon.contains("STATUS"))
        {
            String statusString = savedCon.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /** Get action prefix. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /** Get current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Set current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /** Checks if currently expanding. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted value, so they work from any component holding a
        // ContextWrapper, even when no service instance exists.
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Checks if currently loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }


    /** Checks if currently saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends goes through this instance, so it must be set before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // stop loading or expanding if necessary
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            // initialize status
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // load playlist
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra means one day; createLoadIntent passes 0 to turn the age check
                // off.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000);  // defaults to 1 day
                
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the service flag, the loader or the expander reports cancellation, the
                    // outcome becomes CANCELLED_LOADING, even when a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // playlist loaded

                            if (playlist != null) {
                                // create broadcast message for loaded playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currently loaded playlist
                                currentPlaylist = playlist;

                                // set parameters
                                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
                                        playlist.id);

                                // sends the broadcast
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }

                        else {
                            // unable to load playlist
                            Intent broadcastIntent = new Intent();
                            // STATUS_EXTRA carries whatever status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these cases
                            // apart.
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set parameters
                            broadcastIntent.putExtra(STATUS_EXTRA, 
                                    status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);

                            // sends the broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    }
                }else {
                    // no filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (EXPAND_ACTION.equals(action)) {
                // Expanding works on the static currentPlaylist; without one it goes straight to
                // ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;
                // Local copy so the checks and reads below use one reference even if the static
                // field is replaced meanwhile.
                Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    playlistId = currentPl.id;

                    // read the resources of the feeds to add
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Example: a null filename makes !"".equals(filename) true, so with the flag
                    // set the save still runs and ends in ERROR_SAVING. An empty filename turns
                    // saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Checked before reading resources so that a cancel which arrived earlier
                    // skips the work; the method returns without an expanded broadcast.
                    if (cancelled) {
                        // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else if (currentPl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPl.id,
                                    currentPl.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy playlist metadata
                                expander.description = currentPl.description;
                                expander.image = currentPl.image;
                                expander.author = currentPl.author;

                                // expand playlist
                                playlist = expander.expand(files, titles, 
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel observed after expand takes precedence over any playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        // task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Steps run in this order: status EXPANDED, AudioService notified,
                            // static playlist replaced, broadcast sent, then the optional save.
                            // The save moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // notify AudioService of the expanded playlist
                            AudioService.onPlaylistExpanded(playlist);

                            // create broadcast message for active playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currently loaded playlist
                                currentPlaylist = playlist;

                                // set parameters
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
                                        playlist.id);

                                // send the broadcast
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // if specified, save playlist
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // unable to expand playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (SAVE_ACTION.equals(action)) {
                // Saves the static currentPlaylist; savePlaylist reports ERROR_SAVING if it is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                // save current playlist
                savePlaylist(currentPlaylist, 
                        intent.getStringExtra(FILENAME_EXTRA));
            }
            
            else if (CANCEL_ACTION.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Called on the main thread for each start request before the intent is queued, so a cancel
     * takes effect while a task is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle only the cancel command here
        if (intent != null) {
            String action = intent.getAction();

            // cancel any running tasks
            if (CANCEL_ACTION.equals(action)) {
                // The flag and the task states set here are what the load and expand paths test
                // once their work returns.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // super still queues the CANCEL intent, which onHandleIntent receives and ignores.
        return super.onStartCommand(intent, flags, startId);
    }


    /** Saves specified playlist to disk. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and goes straight to
        // ERROR_SAVING.
        boolean errorSaving = playlist == null || filename == null ||
                "".equals(filename);

        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Only IOException is caught; SAVED and the saved broadcast follow only when
                    // save returns normally.
                    loader.save(this, filename);

                    // playlist was saved
                    setStatus(PlaylistStatus.SAVED);

                    // create broadcast message for saved playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // set parameters
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);

                    // sends the broadcast
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    errorSaving = true;
                }
            }
        }

        // handle errors
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /** Set current loading status. */
    private void setStatus(PlaylistStatus status) {
        // The field is written first so broadcastError sees the new value. commit writes
        // synchronously, so a loadStatus call made after this returns reads the new status.
        this.status = status;

        // save status to preferences so other components can read it
        SharedPreferences savedCon = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (savedCon != null) {
            SharedPreferences.Editor editor = savedCon.edit();
            if (editor != null) {
                String statusString = status.name();
                editor.putString("STATUS", statusString);
                editor.commit();
            }
        }
    }


    /** Sends error broadcast. */
    private void broadcastError(String filename, String playlistId) {
        // create broadcast message for the error
        Intent broadcastIntent = new Intent();
        // Sends the current status, so callers set the status first; the filename and playlist id
        // are added only when non-null.
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // set parameters
        broadcastIntent.putExtra(STATUS_EXTRA, 
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        // sends the broadcast
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
