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
  * IntentService that loads, expands and saves playlists on a worker thread
  * and reports the results as local broadcasts.
  */
public class Radio264985_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. Nothing shown resets it, so it stays set for this service instance.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel a running job, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Mirrors the value persisted by setStatus; broadcasts read this field for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Every action and broadcast name is built from this, so changing it changes what receivers
	 * must filter on.
	 */
	public static final String PREFIX = "com.dalroren.radio.al.alam.Radio264985.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	
	/** 
	  * Action to load playlist from a specified file (intent extra).
	  * Broadcasts {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED}.
	  */
	private static final String ACTION_LOAD 			= PREFIX + "action.LOAD";
	/**
	  * Action to save current playlist in a specified file (intent extra).
	  */
	private static final String ACTION_SAVE 			= PREFIX + "action.SAVE";
	
	/**
	  * Action sent as a local message to all receivers
	  * after a playlist has been loaded successfully.
	  * The message is sent by {@link Radio264985_PlaylistManager}.
	  * <p/>
	  * It includes the following extra data:
	  * <ul>
	  * 	<li>{@link #EXTRA_FILENAME} - the name of the loaded playlist file</li>
	  * 	<li>{@link #EXTRA_PLAYLIST_ID} - the ID of the loaded playlist</li>
	  * </ul>
	  */
	public static final String ACTION_PLAYLIST_LOADED 			= PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	  * Action sent as a local message to all receivers
	  * after a playlist has failed to load
	  * (e.g. caused by a missing or stale file).
	  * The action is sent by {@link Radio264985_PlaylistManager}.
	  * <p/>
	  * It includes the current status ({@link #EXTRA_STATUS})
	  * and the file name ({@link #EXTRA_FILENAME}).
	  */
	public static final String ACTION_PLAYLIST_NOT_LOADED 		= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	  * Action sent as a local message to all receivers
	  * after a playlist has been successfully saved.
	  * The action is sent by {@link Radio264985_PlaylistManager}.
	  */
	public static final String ACTION_PLAYLIST_SAVED 			= PREFIX + "broadcast.PLAYLIST_SAVED";
	/** 
	  * Action to expand the current playlist with tracks from string array resources.
	  * Broadcasts {@link #ACTION_PLAYLIST_EXPANDED} or {@link #ACTION_ERROR}.
	  */
	public static final String ACTION_EXPAND 			= PREFIX + "action.EXPAND";
	/**
	  * Action sent as a local message to all receivers
	  * after the current playlist has been expanded.
	  * The action is sent by {@link Radio264985_PlaylistManager}.
	  * <p/>
	  * It includes the following extra data:
	  * <ul>
	  * 	<li>{@link #EXTRA_PLAYLIST_ID} - the ID of the expanded playlist</li>
	  * </ul>
     */
	public static final String ACTION_PLAYLIST_EXPANDED 		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	  * Action sent as a local message to all receivers
	  * after a loading, expanding or saving error.
	  * The action is sent by {@link Radio264985_PlaylistManager}.
	  * <p/>
	  * It includes the current status ({@link #EXTRA_STATUS})
	  * and, if known, the file name and the playlist ID.
	  */
	public static final String ACTION_ERROR 					= PREFIX + "broadcast.ERROR";
	
	/**
	 * Action to cancel any loading or expanding started by the PlaylistManager.
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	  * The name of the playlist file
	  */
	private static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "FILENAME";
	/**
	  * The ID of the loaded playlist
	  */
	public static final String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	  * Maximum age of a fresh playlist
	  */
	private static final String EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	  * Resource ID of a string array
	  * containing direct URLs of files listed in an expandable playlist
	  */
	public static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "FILES_RES_ID";
	/**
	  * Resource ID of a string array
	  * containing titles of files listed in an expandable playlist
	  */
	public static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	  * Resource ID of a string array
	  * containing descriptions of files listed in an expandable playlist
	  */
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	  * Resource ID of a string array
	  * containing media types of files listed in an expandable playlist
	  */
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds a PlaylistStatus constant name; receivers can turn it back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Status is persisted here so other components can read it through readStatus after this
	 * service has stopped.
	 */
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264985.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives the service, which stops once its queue is empty; EXPAND and SAVE both
	 * work on it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio264985_PlaylistManager() {
		super("Radio264985_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264985_PlaylistManager.class);
		intent.putExtra(Radio264985_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
		// extra gets one day.
		intent.putExtra(Radio264985_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale date or I/O error. On cancel the status is
	 * left as LOADING; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				else {
					long dateDiff = now - loader.timestamp;
					// With max age 86400000 (one day), a playlist dated 25 hours ago gives
					// 90000000 and is STALE. A date in the future also counts as stale.
					if (maxAgeInMillisecs > 0 && (dateDiff < 0 || dateDiff > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast
	 * without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	success = true;
	    	// onDestroy leaves the loader running while the status is SAVING, so a save is not cut
	    	// off.
	    	setStatus(PlaylistStatus.SAVING);
	    	// Stored in the field so a CANCEL in onStartCommand can reach it.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast the "playlist has been saved" message
		    	Intent intent = new Intent();
		    	intent.setAction(ACTION_PLAYLIST_SAVED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Only the filename is known here, so no playlist ID is sent.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws for a stored name that is no longer a
	 * PlaylistStatus constant, so renaming constants affects values already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			String prefString = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefString);
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// *************************** Implementations of callbacks *****************************
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving. The expander is always cancelled if it is
		// still active.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Nothing is loaded without a filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				// loadPlaylist returns null when cancelled, so this check reports
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
				    	Intent localIntent = new Intent();
				    	localIntent.setAction(ACTION_PLAYLIST_LOADED);
				    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Set before the broadcast so receivers calling getCurrentPlaylist see the
				    	// new playlist.
				    	currentPlaylist = playlist;
				    	localIntent.putExtra(EXTRA_FILENAME, filename);
				    	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once so the whole expansion works on one playlist.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = sourcePlaylist.id;
				
				// The IDs default to 0. Resources.getStringArray throws NotFoundException for an
				// unknown ID, so all four extras are needed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename still passes this test; savePlaylist then reports
				// ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source title, so a saved expanded playlist keeps it.
							expander.title = sourcePlaylist.title;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, as do currentPlaylist and the
					// broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// broadcast the "playlist has been expanded" message
					if (expandedPlaylist != null) {
				    	Intent localIntent = new Intent();
				    	localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = expandedPlaylist;
				    	localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    	broadcastManager.sendBroadcast(localIntent);
					}
												
					// save the playlist if necessary
					if (savePlaylist) {
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first, then
						// SAVED or ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current, which is the expanded playlist after an EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
