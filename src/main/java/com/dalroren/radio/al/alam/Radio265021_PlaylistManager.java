package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the loading, expansion, and saving of playlists.
 * It uses broadcasts to inform clients that an action has completed (or failed).
 */
public class Radio265021_PlaylistManager extends IntentService {
    // Actions this service can perform
    public static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Status stored in SharedPreferences
    static private final String PLAYLIST_MANAGER_PREFS_NAME = "com.dalroren.radio.al.alam.Radio265021.PlaylistManager";
    static private final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each short-lived service instance: EXPAND and SAVE work on
     * whatever a previous LOAD or EXPAND left here.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcaster = null;
    

    public Radio265021_PlaylistManager() {
        super("Radio265021_PlaylistManager");
    }

    /**
     * Creates an intent that makes the Playlist Manager load a playlist from a file.
     * <p>
     * The result is broadcast by sending {@link #BROADCAST_PLAYLIST_LOADED},
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR} on completion.
     * 
     * @param context the application context
     * @param playlistFilename the name of the playlist file
     * @return the intent used by PlaylistManager to load the playlist
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio265021_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero means any file age is accepted. An intent without this extra gets a one-day limit
        // instead, from the default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * 
     * @param filename the file to read
     * @param maxAgeMillisecs the maximum age of the file in milliseconds; zero or less accepts any age
     * @return a playlist loaded from the file, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) {
            return playlist;
        }

        try {
            long loadMillisecs = System.currentTimeMillis();
            fileLoader.load(this, filename);
            // A cancelled load sets no status here and a failed one sets ERROR_LOADING; both
            // return null. The caller decides between CANCELLED_LOADING and NOT_LOADED.
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                // Example: loaded at 90,000,000 with file time 3,600,000 gives an age of
                // 86,400,000. That passes a one-day limit exactly.
                long ageMillisecs = loadMillisecs - fileLoader.timestamp;
                // A negative age, meaning a file time later than now, counts as stale whenever a
                // positive limit is given.
                if (maxAgeMillisecs <= 0L || ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs) {
                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!fileLoader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is not logged.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Get the current status of the playlist manager.
     * <p>
     * The status indicates success or failure of a playlist load, save, or expand action. It is also available when the service is not running, 
     * and can be used to determine if an action has completed while the app's main activity was not running.
     * 
     * @param contextWrapper the application context
     * @return the most recent PlaylistStatus recorded in shared preferences 
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            String statusString = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }
    
    /**
     * Get the prefix shared by the action and broadcast names of the playlist manager.
     * 
     * @return a prefix string
     */
    public static String getActionPrefix() {
        // Action and broadcast names start with this prefix. The EXTRA_ names do not, because they
        // lack the Radio265021 segment.
        return PLAYLIST_MANAGER_PREFS_NAME + ".";
    }
    
    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio265021_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Determine if the status indicates the playlist manager is expanding a playlist
     * @param contextWrapper the application context
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determine if the status indicates the playlist manager is loading or expanding
     * @param contextWrapper the application context
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return  playlistStatus == PlaylistStatus.LOADING 
             || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return  playlistStatus == PlaylistStatus.SAVING
             || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any incomplete tasks before destroying the service
     */
    @Override
    public void onDestroy() {
        // The file loader is not cancelled while saving.
        if (status != PlaylistStatus.SAVING) {
            if (   fileLoader != null 
                 && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (   expander != null 
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


  /**
     * Handles the load, expand and save actions; cancelling is handled in {@link #onStartCommand}.
     * 
     * The results are broadcast through the local broadcast manager, with the extra data fields
     * {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} where they apply.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is validated, so isLoadingOrExpanding
            	// reports true as soon as handling starts.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation wins over a loaded playlist, and loadedPlaylist is then left
                    // unchanged. An expander cancelled earlier in this same service instance also
                    // counts as a cancelled load.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) 
                                  || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);    
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, also after a
                        // failed load.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expanding needs a playlist already held from a previous load.
                Playlist collapsedPlaylist = loadedPlaylist;
                if (collapsedPlaylist != null) {
                    String id = collapsedPlaylist.id;
                    int defaultResId = 0;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still allows savePlaylist to be true. savePlaylist then
                    // reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Set by an ACTION_CANCEL in onStartCommand, and it stays set for the rest of
                    // this service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING ); 
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    } else if (collapsedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.description = collapsedPlaylist.description;
                                expander.image = collapsedPlaylist.image;
                                expander.category = collapsedPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id); 
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist, before loadedPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id); 
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); 
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held. With none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This works with onStartCommand
            }
        }
    }

    /**
     * Checks for a cancel request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } 
                if (expander != null) {
                    expander.cancel();
                } 
                // Stopping also triggers onDestroy, which cancels pending or running work again.
                stopSelf();
            } 
        }
        // Required so non-cancel intents are queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so the new status is already visible to getStatus when the
        // following broadcast is sent.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MANAGER_STATUS, playlistStatus.name());
                ed.commit();
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); 
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader makes it the saver. onDestroy leaves it alone while the status
            // is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);                    
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null); 
            }

        }
    }

    /**
     * Reads the status field, so setStatus must be called before this. Null filename or id leaves
     * that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
