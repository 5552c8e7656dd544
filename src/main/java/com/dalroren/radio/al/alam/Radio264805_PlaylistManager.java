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
 * Background service to load, expand and save playlists.
 * 
 * This is an {@link IntentService}, so only a single intent is served at a time
 * (the rest are processed sequentially in the order in which they were received).
 * However, a cancel request is handled at once in {@link #onStartCommand}, which
 * cancels the running work and calls {@link #stopSelf()}.
 */
public class Radio264805_PlaylistManager extends IntentService {

	/**
	 * Prefix of this service's action and broadcast strings, and name of its preferences
	 * when the trailing dot is removed.
	 */
	public static String getPrefix() {
		// The prefix ends with a dot. readStatus and setStatus strip that last character to name
		// the preferences file, so both must derive the name the same way, or status written by
		// one is never seen by the other.
		return "com.dalroren.radio.al.alam.Radio264805.PlaylistManager.";
	}
	
	// Intent action strings
	/**
	 * Loads a playlist from the application's filestore with the given filename.
	 */
	public static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.LOAD";
	/**
	 * Expands the playlist currently loaded in memory.
	 */
	public static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.EXPAND";
	/**
	 * Saves the playlist currently loaded in memory.
	 */
	public static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.SAVE";
	/**
	 * Cancels any running load or expansion and stops the Radio264805_PlaylistManager service.
	 */
	public static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.CANCEL";
	
	// Intent extra key strings
	/** Playlist file to load or save. */
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	/** ID resource of string array containing the file of each audio item. */
	public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	/** ID resource of string array containing title text for each audio item. */
	public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	/** ID resource of string array containing description text for each audio item. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** ID resource of string array containing the track type of each audio item. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** If older than this, don't allow the loaded playlist to be used.*/
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Flag associated with expand intent to tell the PlaylistManager to also save the playlist when it's done expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** ID of the loaded, expanded or failed playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	/** Current {@link PlaylistStatus} name of this service. */
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	
    /**
     * Creates an intent for loading a playlist file from the application's filestore.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Launch service to load the playlist from an internal file.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264805_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. If this extra were missing, onHandleIntent
        // would fall back to a limit of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No maximum age.
        return intent;
    }
	
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    
    /**
     * Static, so the playlist outlives this service instance after stopSelf. A successful load, a
     * successful expansion and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Radio264805_PlaylistManager IntentService constructor.
	 */
	public Radio264805_PlaylistManager() {
		super("Radio264805_PlaylistManager");
	}

  
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get local broadcast manager (received intents only by objects in this application).
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * Try to load a playlist file.
	 * 
	 * @param filename File to load.
	 * @param maxAgeMillisecs Maximum age of the playlist, or 0 for no limit.
	 * @return Playlist, or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Try to load the playlist file.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before reading, so the time spent reading the file doesn't add
				// to the playlist's age.
				long now = System.currentTimeMillis();

				// Try to load the file.
				loader.load(this, filename);
				
				//
				// In path if there wasn't an error, and the load didn't get cancelled.
				//
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Leave the null playlist as is.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Don't assign the loaded playlist unless its age is within the maximum allowed.
					long age = (now - loader.timestamp);
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with a limit of 86400000 ms, a playlist stamped 90000000 ms ago gets age
					// 90000000, which is STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) 
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or this clause wouldn't compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// On a cancelled load with no exception, no status is set here, so the LOADING status set
		// by the caller stays.
		return playlist;
	}

	/**
	 * Static method to get the current Playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// See what the preference setting is.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The stored value is a PlaylistStatus name. valueOf throws if the stored string matches
		// no constant.
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0,getPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/** 
	 * Static method to set the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Static method to get the current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Static method to check the current {@link Playlist} status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static method to check the current {@link Playlist} status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static method to check the current {@link Playlist} status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Try to save the specified playlist to a file with the specified filename.
	 * 
	 * @param playlist Playlist to save into file.
	 * @param filename Name of the file to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing to save, or no file to save it to.
		if (playlist == null || filename == null || "".equals(filename)) {
			// No playlist, or a null or empty filename, is reported as ERROR_SAVING without
			// attempting a write.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Loader that writes the playlist.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		// Try to save the playlist.
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	        // Let clients know that the playlist has been saved.
            Intent broadcast = new Intent();
            // Receivers must register this exact prefix plus suffix to hear of the save.
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		// Saving failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Record the status of the background playlist manager in a field and in the preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes before returning, so the new status is stored by the time setStatus
		// returns.
		SharedPreferences prefs = this.getSharedPreferences(getPrefix().substring(0,getPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast the current status as an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast intent to let clients know the error status.
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers set the status before calling
        // broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// Cancel a load still running, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel an expansion still running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        
		super.onDestroy();
	}

	/**
	 * Handles {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, and {@link #ACTION_SAVE} actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra the limit defaults to one day. createLoadIntent always passes 0
			// instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading because onStartCommand can set these flags on the main thread
			// while the load runs. Once set, cancelled stays true for this instance, so later
			// loads and expansions it handles report cancellation.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
		        // Broadcast intent to let clients know that the playlist has been loaded.
				if (playlist != null)
				{
	                Intent broadcast = new Intent();
	                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                // The current playlist is replaced only after a successful, uncancelled load.
	                currentPlaylist = playlist;
	                broadcast.putExtra(EXTRA_FILENAME, filename);
	                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				// Broadcast intent to let clients know the error status.
	            Intent broadcast = new Intent();
	            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_STATUS, status.name());
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so a concurrent setCurrentPlaylist can't change the source during
			// expansion.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			String filename = null, playlistId = null;
			int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
			boolean saveAfterExpanding = false;
			playlistId = oldPlaylist.id;
			// A missing extra gives id 0, for which getStringArray throws
			// Resources.NotFoundException.
			filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. A save can then still be requested, and
			// savePlaylist reports ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// Get initial value of the cancelled flag.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				playlistId = oldPlaylist.id;
				broadcastError(null, playlistId);
				return;
			}
			else if (oldPlaylist != null)
			{
				// Read the string resources for the playlist expansion.
				Resources resources = this.getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder); // playlistId, playlistFolder 
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						// Copy over the playlist metadata not including the items.
						Playlist.PlaylistExpander activeExpander = expander;
						// The metadata is copied before expand(...).build(), so the built playlist
						// carries it.
						activeExpander.title = oldPlaylist.title;
						activeExpander.description = oldPlaylist.description;
						activeExpander.author = oldPlaylist.author;
						newPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Check if the expander was cancelled.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and this happens before
				// currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				// Broadcast intent to let clients know that the playlist has been expanded.
				if (newPlaylist != null)
				{
	                Intent broadcast = new Intent();
	                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                currentPlaylist = newPlaylist;
	                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                broadcastManager.sendBroadcast(broadcast);
				}
				
				// The save runs after the expanded broadcast, so clients hear PLAYLIST_EXPANDED
				// first. The status then ends as SAVED or ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again unless it rejects its inputs.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do here, onStartCommand already handles cancelling.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would reach it only
		// after the running work finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Set the cancel flag.
			cancelled = true;

			// Cancel the loader and the expander.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service.
			stopSelf();
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
