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
 * Service responding to requests to load, expand and save playlists, backed
 * by a single worker thread.  Results are reported through local broadcasts,
 * and the last status is kept in shared preferences.
 */
public class Radio264813_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix. getActionPrefix and
     * createLoadIntent repeat the same text as literals, so all three must change together.
     */
    private static final String SERVICE_ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264813.PlaylistManager.";
    private static final String LOAD_ACTION =           SERVICE_ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION =         SERVICE_ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION =           SERVICE_ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION =         SERVICE_ACTION_PREFIX + "action.CANCEL";

    // Parameters
    private static final String FILENAME_PARAM =               "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check off. When the extra is absent, onHandleIntent uses
     * one day (86,400,000 ms).
     */
    private static final String MAX_AGE_PARAM =                "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_PARAM =           "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_PARAM =          "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_PARAM =    "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_PARAM =     "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_PARAM =   "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String STATUS_PARAM =                       "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_PARAM =                  "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED_ACTION =             SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =         SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION =           SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =              SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION =                       SERVICE_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so the loaded playlist is still there when the next service instance handles EXPAND
     * or SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;            // Worker that reads or writes a playlist file
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirrored to shared preferences by setStatus, so static callers can read it through
     * readStatus without an instance.
     */
    private volatile PlaylistStatus status;
    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or raises an I/O
     * error. A cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        long timestamp;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) return playlist;

        try {
            // Age is measured from before the read. Example: data stored 2 h earlier with a 1 day
            // limit is used. A stored time later than now (negative age) counts as stale whenever
            // a limit is set.
            timestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long storedAge = timestamp - loader.timestamp; // Age of stored info, in milliseconds

            // A stored playlist older than the allowed maximum age is not used
            if (maxAgeMillis > 0 && ((storedAge < 0) || (storedAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

	            // AudioService is told before onHandleIntent broadcasts the result.
	            AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // This must stay ahead of the IOException catch because it is a subclass of
            // IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Return last-set status of playlist manager.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
            = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264813.PlaylistManager", MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The max age is 0, so this load uses a stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264813.PlaylistManager.action.LOAD",
        	null, // no data
        	context, 
        	Radio264813_PlaylistManager.class);
        
        intent.putExtra(Radio264813_PlaylistManager.FILENAME_PARAM, filename);
        intent.putExtra(Radio264813_PlaylistManager.MAX_AGE_PARAM, (long) 0); // No age limit
        return intent;
    }
    public Radio264813_PlaylistManager() {
        super("Radio264813_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
        
    }
    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     * 
     * @return  action prefix.
     */
    public static String getActionPrefix() { return "com.dalroren.radio.al.alam.Radio264813.PlaylistManager."; }
    /**
     * Accessor for currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * accessor to indicate if we are expanding a playlist. 
     * 
     * @param context
     * @return  true if we are Expanding. 
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reports the last status set even after the service has
        // stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * accessor to indicate if we are loading a new playlist (or an expansion). 
     * 
     * @param context
     * @return  true if we are Loading/Expanding. 
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading as well.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * accessor to indicate if we are saving playlist (or an expansion). 
     * 
     * @param context
     * @return  true if we are Saving/Expanding. 
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving as well.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, which
     * may carry no filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that playlist was saved
                Intent meaning = new Intent();
                meaning.setAction(PLAYLIST_SAVED_ACTION);
                meaning.addCategory(Intent.CATEGORY_DEFAULT);
                meaning.putExtra(FILENAME_PARAM, filename);
                broadcaster.sendBroadcast(meaning);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences("com.dalroren.radio.al.alam.Radio264813.PlaylistManager", MODE_PRIVATE);
        if (null == prefs) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }
    /**
     * Reports whatever status is current, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent meaning = new Intent();
        meaning.setAction(ERROR_ACTION);
        meaning.addCategory(Intent.CATEGORY_DEFAULT);
        meaning.putExtra(STATUS_PARAM, status.name());
        if (null != filename)
            meaning.putExtra(FILENAME_PARAM, filename);
        if (null != playlistID)
            meaning.putExtra(PLAYLIST_ID_PARAM, playlistID);
        broadcaster.sendBroadcast(meaning);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before any intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any in-progress loader (unless saving)
        if (!(status == PlaylistStatus.SAVING)) {

            if ((null != loader) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null == intent) return; // Nothing to do
        final String action = intent.getAction();

        // Load playlist from file
        if (LOAD_ACTION.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME_PARAM);
            // The default applies only when the extra is missing. createLoadIntent always sends 0.
            final long maxAge =	intent.getLongExtra(MAX_AGE_PARAM, 1000 * 60 * 60 * 24); // 1 day

            if ((null == filename) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Possibly interrupted by cancellation
                if (cancelled || !(((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))) {

                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
                else if (null == playlist) { // Not found, stale or failed to load
                    Intent meaning = new Intent();
                    meaning.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    meaning.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, STALE or ERROR_LOADING.
                    meaning.putExtra(STATUS_PARAM, status.name());
                    meaning.putExtra(FILENAME_PARAM, filename);

                    broadcaster.sendBroadcast(meaning);
                }
                else {
                    if (null != playlist) {

                        // Broadcast that playlist was loaded
                        Intent meaning = new Intent();
                        meaning.setAction(PLAYLIST_LOADED_ACTION);
                        meaning.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        meaning.putExtra(FILENAME_PARAM, filename);
                        meaning.putExtra(PLAYLIST_ID_PARAM, playlist.id);

                        broadcaster.sendBroadcast(meaning);
                    }
                }
            }
        }
        else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever LOAD or EXPAND last stored.
            Playlist seedPL = currentPlaylist;
            Playlist playlist = null;

            if (null == seedPL) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing extra gives 0, which is not a valid resource ID for getStringArray.
            final int filesID =        intent.getIntExtra(FILES_RES_ID_PARAM, 0);
            final int titlesID =       intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
            final int descriptionsID = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
            final int trackTypesID =   intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);
            final String filename =    intent.getStringExtra(FILENAME_PARAM);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which reports ERROR_SAVING.
            final boolean justSave =   !"".equals(filename)
                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);

            // Each break leaves playlist null, so the checks below report cancellation or failure.
            // A cancel seen before expanding is reported once, and returns.
            play: {
                // Possibly interrupted by cancellation
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, seedPL.id);
                	return;
                }                

                if (null == seedPL) break play;

                final Resources resources = getResources();
                if (null == resources) break play;
                
            	expander = new Playlist.PlaylistExpander(seedPL.id, seedPL.folder);
                if (null == expander) break play;

                final String[] files = resources.getStringArray(filesID);
                final String[] titles = resources.getStringArray(titlesID);
                final String[] descriptions = resources.getStringArray(descriptionsID);
                final String[] trackTypes = resources.getStringArray(trackTypesID);
                // Author, description and image are copied from the seed playlist to the
                // expanded one.
                expander.author = seedPL.author;
                expander.description = seedPL.description;
                expander.image = seedPL.image;

                // Do the expansion
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        	}

            // Possibly interrupted by cancellation
            if (!((null == expander) || !expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, seedPL.id);
            }
            else if (null != playlist) {

                setStatus(PlaylistStatus.EXPANDED);

               	// AudioService gets the expanded playlist before currentPlaylist is replaced.
               	AudioService.onPlaylistExpanded(playlist);
               	
    			if (null != playlist) {

                    // Broadcast that playlist was expanded
                    Intent meaning = new Intent();
                    meaning.setAction(PLAYLIST_EXPANDED_ACTION);
                    meaning.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    meaning.putExtra(PLAYLIST_ID_PARAM, playlist.id);

                    broadcaster.sendBroadcast(meaning);
    			}

                // Save expanded playlist, if we were asked to
                if (justSave) {
                    // Saving moves the status from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, filename);
			    }
            }

            // Couldn't be expanded
            else {

                // Lapsed to error state
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, seedPL.id);
            }
        }
        else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current when the worker reaches this request, not when it
            // was sent.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_PARAM);
            savePlaylist(playlist, filename);
        }
        else if (CANCEL_ACTION.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Handles cancel requests immediately, stopping any in-progress loader and/or expander.
     *
     * @param intent Start request.
     * @param flags Passed on to the superclass.
     * @param startId Passed on to the superclass.
     * @return The superclass's return code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
        	final String action = intent.getAction();

   	
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    // The loader is cancelled by setting its state directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            	if (null != expander) {
        			expander.cancel();
            	}
            	// Stops the service instead of waiting for queued requests to finish.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
