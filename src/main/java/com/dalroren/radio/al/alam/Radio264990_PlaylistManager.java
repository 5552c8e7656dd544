/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from other components. The last loaded or
 * expanded playlist is kept in the static currentPlaylist. The expand and save actions read that
 * playlist as their input, so a load or setCurrentPlaylist has to come first. A cancel intent is
 * acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker is using.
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

public class Radio264990_PlaylistManager extends IntentService {

    /**
     * The loader and expander are created on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last value written by setStatus. broadcastError and the not-loaded broadcast read
     * it, so the status has to be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this class, so later load and expand requests
     * handled by this service instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. It is replaced only when a load or expand
     * succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264990.PlaylistManager.";
    // Extras use a prefix without the "Radio264990." part
    private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";
    private static final String PUNY_LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String PUNY_SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String PUNY_EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String PUNY_CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String PUNY_FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PUNY_FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PUNY_TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PUNY_DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PUNY_TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used only when a load
     * intent carries no max-age extra.
     */
    private static final long PUNY_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    private static final String PUNY_MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PUNY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PUNY_PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PUNY_STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

    private static final String PUNY_PLAYLISTLOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PUNY_PLAYLISTSAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PUNY_PLAYLISTNOTLOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PUNY_PLAYLISTEXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PUNY_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Creates a PlaylistManager. The name passed to the superclass is used to name the
     * worker thread on which the manager operates.
     */
    public Radio264990_PlaylistManager() {
        super("Radio264990_PlaylistManager");
    }
    
    /**
     * Builds an explicit load intent with max age 0, which loadPlaylist treats as no age limit, so
     * a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadFromFileIntent;
    	loadFromFileIntent = new Intent(PUNY_LOAD_ACTION, null, context, Radio264990_PlaylistManager.class);
    	loadFromFileIntent.putExtra(PUNY_FILENAME_EXTRA, filename);
    	loadFromFileIntent.putExtra(PUNY_MAX_AGE_MILLISECS_EXTRA, 0L);
    	
    	return loadFromFileIntent;
    }

    /**
     * Returns null on cancel, failure, staleness or an exception. A cancelled read without an
     * exception leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        long now, age;
        
        playlistStore = new Playlist.PlaylistLoader();
        
        if (null != playlistStore) {
            try {
                // The time is taken before reading, so age measures how old the file was when the
                // load began.
                now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.hasFailed())
                	setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                	return null;
                
                // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit and STALE is returned. A negative age, meaning a timestamp
                // in the future, is also treated as stale. A max age of 0 or less skips the check.
                age = now - playlistStore.timestamp;
                
                if ((0 < maxAgeMillis) && ((0 > age) || (age > maxAgeMillis)))
                {
                	setStatus(PlaylistStatus.STALE);
                	return null;
                }

                // Only fresh playlists reach AudioService. currentPlaylist itself is set by
                // onHandleIntent after its cancel checks.
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status;
    	String statusString;
        SharedPreferences prefs;
        
    	status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if ((null != prefs) && (prefs.contains(PREFS_STATUS)))
        {
        	statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
    	
    	return status;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and only success
     * sends the saved broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename)))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (null != playlistStore)
        {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent;
                
                broadcastIntent = new Intent();
                broadcastIntent.setAction(PUNY_PLAYLISTSAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PUNY_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so before the worker moves on, the persisted status already
     * matches the field for the static readers.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	SharedPreferences prefs;
    	SharedPreferences.Editor prefsEdit;
    	prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	
        if (null != prefs)
        {
        	prefsEdit = prefs.edit();
        	
        	if (null != prefsEdit)
        	{
        		prefsEdit.putString(PREFS_STATUS, newStatus.name());
        		prefsEdit.commit();
        	}
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id are non-null.
     * Callers set the status first so the broadcast carries the failure reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent;
        
        broadcastIntent = new Intent();
        broadcastIntent.setAction(PUNY_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PUNY_STATUS_EXTRA, status.name());
        
        if (null != filename)
        {
            broadcastIntent.putExtra(PUNY_FILENAME_EXTRA, filename);
        }
        
        if (null != playlistId)
        {
            broadcastIntent.putExtra(PUNY_PLAYLIST_ID_EXTRA, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus oldStatus;
    	oldStatus = getStatus(context);
    	
    	return oldStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These read the persisted status, so they reflect the last request even after the service has
     * stopped. Both isLoading and isSaving also return true while the status is EXPANDING.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus oldStatus;
    	oldStatus = getStatus(context);
    	
    	return (oldStatus == PlaylistStatus.LOADING)
    		|| (oldStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus oldStatus;
    	oldStatus = getStatus(context);
    	
    	return (oldStatus == PlaylistStatus.SAVING)
    		|| (oldStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, so every broadcast sent from onHandleIntent has a manager
        // available.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while the status is SAVING, so destroying the service does not
        // cancel a save in progress. A pending or running expander is always cancelled.
        if ((PlaylistStatus.SAVING != status)
            && (null != playlistStore) 
            && (playlistStore.isRunning() || playlistStore.isPending()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // Load path: LOADING is stored first, and a missing or empty filename fails
            // immediately. Otherwise the result of loadPlaylist decides between the loaded and the
            // not-loaded broadcast.
            if (PUNY_LOAD_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(PUNY_FILENAME_EXTRA);
                final long maxAgeMillis = intent.getLongExtra(PUNY_MAX_AGE_MILLISECS_EXTRA, PUNY_DEFAULT_MAX_AGE_MILLISECS);

                if ((null == filename) || ("".equals(filename)))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                    
                Playlist loadedPlaylist;
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // A cancel from onStartCommand can arrive during loadPlaylist. Checking the flag,
                // the loader and the expander here turns such a load into CANCELLED_LOADING even
                // if a playlist was read.
                if (!cancelled && ((null == playlistStore) || !playlistStore.isCancelled()) && ((null == expander) || !expander.isCancelled())) {
                    if (null != loadedPlaylist) {
                        if (null != loadedPlaylist) {
                            Intent broadcastIntent;
                            
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PUNY_PLAYLISTLOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this fresh, uncancelled path.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(PUNY_FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PUNY_PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent;
                        
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PUNY_PLAYLISTNOTLOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why. It is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(PUNY_STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(PUNY_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if (PUNY_EXPAND_ACTION.equals(action)) {
            	// Expand path: it needs currentPlaylist as its source and builds a new playlist
            	// from four string-array resource ids read from the intent. An absent extra gives
            	// id 0.
            	setStatus(PlaylistStatus.EXPANDING);
            	
                final Playlist oldPlaylist = currentPlaylist;
            	
            	String playlistId = null;
            	
                if (null != oldPlaylist)
                {
                	playlistId = oldPlaylist.id;
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            	
            	final int filesResId = intent.getIntExtra(PUNY_FILES_RES_ID_EXTRA, 0);
            	final int titlesResId = intent.getIntExtra(PUNY_TITLES_RES_ID_EXTRA, 0);
            	final int descriptionsResId = intent.getIntExtra(PUNY_DESCRIPTIONS_RES_ID_EXTRA, 0);
            	final int trackTypesResId = intent.getIntExtra(PUNY_TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(PUNY_FILENAME_EXTRA);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then fails with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(PUNY_SAVE_AFTER_EXPANDING, false);
                
                Playlist loadedPlaylist = null;
                
                // A cancel that arrived before expansion started ends here without building
                // anything.
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (null != oldPlaylist)
                {
                	final Resources resources = getResources();
                	
                	if (null != resources)
                	{
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);

                        if (null != expander)
                        {
                        	final String[] files = resources.getStringArray(filesResId);
                        	final String[] titles = resources.getStringArray(titlesResId);
                        	final String[] descriptions = resources.getStringArray(descriptionsResId);
                        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // Only id and folder go to the constructor. The other metadata is copied
                            // over by hand.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.source = oldPlaylist.source;
                            
                            loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                	}
                }

                if ((null != expander) && expander.isCancelled()) {
                    // Cancelled expanding, so the expanded playlist (if one was created) is not used
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (null != loadedPlaylist) {
                		setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the expanded playlist before currentPlaylist is
                        // swapped below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                    
                        if (null != loadedPlaylist) {
                            Intent broadcastIntent;
                            
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PUNY_PLAYLISTEXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(PUNY_PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // before the separate saved or error broadcast from savePlaylist.
                        if (saveAfterExpanding)
                        {
                        	savePlaylist(loadedPlaylist, filename);
                        }
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } 
            else if (PUNY_SAVE_ACTION.equals(action)) {
            	// savePlaylist sets SAVING again and then reports success or failure for
            	// currentPlaylist. That playlist is null if nothing has been loaded, expanded or
            	// set, and then the save fails with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PUNY_FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } 
            else if (PUNY_CANCEL_ACTION.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (PUNY_CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }
                
                // stopSelf leads to onDestroy, which again cancels any pending or running loader
                // and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
