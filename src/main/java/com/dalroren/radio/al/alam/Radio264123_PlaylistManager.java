/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step also writes a status flag to
 * shared preferences, which the static readStatus, isLoading, isBusy and isExpanding read even
 * when no instance is running. onHandleIntent picks the work by intent action: LOAD fills the
 * static loadedPlaylist, EXPAND builds a new playlist from it plus four string-array resources and
 * may save the result, and SAVE writes it to a file. Cancel requests are handled in onStartCommand
 * on the main thread, which flags the loader or expander that the worker is using at that moment.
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

public class Radio264123_PlaylistManager extends IntentService {
    /**
     * The status is stored under this key as the enum constant's name, so readStatus can turn it
     * back with valueOf.
     */
    private static final String PREFS = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.action.CANCEL";

    /**
     * Every outgoing broadcast also adds CATEGORY_DEFAULT and is sent only through the
     * LocalBroadcastManager, so it stays inside this process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the action strings, so they cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // the most recently loaded playlist
    private static Playlist loadedPlaylist = null;

    /**
     * Kept volatile because onDestroy reads it on the main thread while onHandleIntent writes it
     * on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander in current use are published here so onStartCommand and onDestroy,
     * on the main thread, can cancel them mid-task.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate; every broadcast in onHandleIntent depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio264123_PlaylistManager() {
        super("Radio264123_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which runs only when
     * maxAgeMillis > 0; a LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, read error, stale file, missing file or IO failure. A cancel returns
     * without changing the status, which stays at LOADING; a read error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // load playlist
            try {
                // The time is taken before the load, so the file's age is measured against the
                // moment loading began.
                long t = System.currentTimeMillis();

                loader.load(this, filename);

                // Cancellation is checked first, so a cancelled load is never reported as failed
                // or stale; onHandleIntent then sees loader.isCancelled() and reports
                // CANCELLED_LOADING.
                boolean canceling = loader.isCancelled();
                if (canceling) {
                    return loadedPlaylist;
                }

                boolean error = loader.hasFailed();
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                
                /* Reject the cached playlist file if it is older than the allowed
                 * age or its timestamp lies in the future.
                 */
                long expiredMillis = t - loader.timestamp;
                // Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms before
                // t gives expiredMillis 90,000,000, which is over the limit, so the result is
                // STALE; a timestamp 1,000 ms after t gives -1,000, which is also STALE.
                if (maxAgeMillis > 0L && (expiredMillis < 0L || expiredMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // loading succeeded
                loadedPlaylist = loader.getPlaylist(this);
                // FRESH is written before AudioService is told, so a status read during that
                // callback already shows FRESH.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // playlist not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other read failures get here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The value lasts across service
     * instances, so it shows whatever the last setStatus wrote. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusStr = prefs.getString(PREFS_STATUS, status.name()); 
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        
        return status;
    }
    
    /**
     * Matches the prefix of the ACTION_ and broadcast constants, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264123.PlaylistManager.";
    }
    
    /**
     * Replaces the playlist that a later EXPAND or SAVE request works on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips SAVING and goes straight to ERROR_SAVING
     * with an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader; while status is SAVING, onDestroy
            // leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } 

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // broadcastError copies the current status field, so ERROR_SAVING has to be set just
            // before this call for receivers to see it.
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes the change at once on the calling worker thread, so a readStatus right after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        // save status flag to a shared preferences file
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Receivers tell load, expand and save errors apart by EXTRA_STATUS. The filename and playlist
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // error either saving or loading playlist
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as busy in isBusy, so both checks are true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    
    @Override
    public void onDestroy() {
        // cancel any loading in process
        if (status != PlaylistStatus.SAVING) {
            // A loader used for saving is not cancelled on destroy, because this check is skipped
            // while status is SAVING. A loader is cancelled by setting its state directly, while
            // the expander uses cancel().
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // loading playlist
                setStatus(PlaylistStatus.LOADING);
                
                // get the filename property if given
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // get the maximum age property if given (defaults to one day)
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                // A missing filename is reported as an ERROR broadcast, not as
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // This runs before the null check because a cancelled load also returns null
                    // while leaving status at LOADING. This branch turns that case into
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when loading succeeds, so a
                            // failed or stale load keeps the earlier playlist for EXPAND and SAVE.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();               // the loaded playlist
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The source playlist's id is kept so that cancel and error broadcasts can
                    // name it even when no expanded playlist exists.
                    String loadedPlaylistId = playlist.id;

                    Playlist expandedPlaylist = null;
                    Resources resources = null;
                    // Each resource id defaults to 0 when its extra is missing, and
                    // getStringArray(0) throws Resources.NotFoundException, so callers must supply
                    // all four.
                    int fileListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires EXTRA_SAVE_AFTER_EXPANDING to be true and the path not to be
                    // empty. A null path still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is checked only before expansion begins; a cancel that
                    // arrives during expand() is caught by the expander.isCancelled() check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    } else if (playlist != null &&
                            (resources = getResources()) != null) {
                        // The expander starts from the loaded playlist's id and folder;
                        // description, author and image are copied over from it next.
                        expander = new Playlist.PlaylistExpander(loadedPlaylistId, playlist.folder);
                        if (expander != null) {
                            // get arrays of items
                            String[] files = resources.getStringArray(fileListResourceId);
                            String[] titles = resources.getStringArray(titlesListResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsListResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesListResourceId);

                            // expand playlist with array of items
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            
                            expandedPlaylist = expander
                            .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        // AudioService hears of the new playlist before the broadcast goes out.
                        // The static playlist then becomes the expanded one, so a later SAVE
                        // writes the expanded version.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends at SAVED or ERROR_SAVING.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, savePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before savePlaylist checks its inputs; a missing playlist or
                // filename then turns into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();

                // get the filename property if given
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
            

        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // cancel playlist loading
               cancelled = true;

               if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
               if (expander != null) {
                   expander.cancel();
               }

               // Stops the service, which leads to onDestroy and its own cancel checks.
               stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
