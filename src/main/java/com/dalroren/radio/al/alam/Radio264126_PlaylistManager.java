/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, choosing
 * the job by intent action and reporting each outcome through local broadcasts. A load reads a
 * playlist file through a loader, rejects it when older than a max age, and stores the result in
 * the static current playlist. Expand builds a new playlist from four resource string arrays,
 * based on that current playlist, so it needs a prior load or setCurrentPlaylist; it can then save
 * the result. Every step records a PlaylistStatus in a volatile field and in shared preferences,
 * which the static helpers read. Cancel is handled in onStartCommand on the main thread, so it
 * reaches a job already running on the worker.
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
 * {@code IntentService} that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */

public class Radio264126_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set to true only by a cancel intent; later jobs in the same service instance see it too.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * setStatus writes this before broadcastError and the not-loaded broadcast read it for
	 * EXTRA_STATUS, so the status must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives one service instance; expand reads it as its source, while successful
	 * loads and expands replace it.
	 */
	private static Playlist currentPlaylist;

	public Radio264126_PlaylistManager() {
		super("Radio264126_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override // Service
	public void onDestroy() {
		// While saving, the loader is left alone so a running save is not marked cancelled; a
		// running or pending expander is cancelled in every case.
		if ( status != PlaylistStatus.SAVING ) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once; broadcastError adds the filename
				// extra only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Returns null for cancelled, failed, stale or missing files and records which
					// one in status; the checks below pick the broadcast from that.
					Playlist playlist = loadPlaylist(filename, maxAge);					
					// deal with cancellation
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is tested before the returned playlist, so a load that
						// finished as a cancel arrived is still reported as CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( playlist != null ) {
						if ( playlist != null ) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set only on success, so a following expand works on this playlist.
							currentPlaylist = playlist; // keep reference to the current playlist 
							broadCastIntent.putExtra(EXTRA_FILENAME, filename);
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadCastIntent);
						}
					} else {
						// Carries the status set in loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell these cases apart.
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadCastIntent.putExtra(EXTRA_STATUS, status.name());
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadCastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read the static once so a later replacement cannot change the source during this
				// job.
				final Playlist sourcePlaylist = currentPlaylist;
				if ( sourcePlaylist != null ) { // we need the current ready and loaded
					final String playlistId = sourcePlaylist.id;
					// The four ids must name string array resources; a missing extra reads as 0.
					final int filesArrId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist receives null and reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// deal with cancellation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returns before an expander is created, so the checks below are skipped.
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if ( sourcePlaylist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The expander takes the source id and folder, and expand combines the
							// four arrays into the new playlist.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if ( expander != null ) {
								// expand
								String[] files = resources.getStringArray(filesArrId);
								String[] titles = resources.getStringArray(titlesArrId);
								String[] descriptions = resources.getStringArray(descriptionsArrId);
								String[] trackTypes = resources.getStringArray(trackTypesArrId);
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander's cancelled state, set by a cancel intent during expand, takes
					// priority over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if ( playlist != null ) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // keep reference to the current playlist
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadCastIntent);
						}
						
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// first, then SAVED or an error.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist; 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//  nothing to do, because onStartCommand does it already.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// Runs on the main thread before the intent is queued, so the flag and cancel calls reach
		// a job already running in onHandleIntent; the cancel intent itself is still queued and
		// does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel(); 
			}
			// Stops the service; onDestroy then also cancels a running expander.
			stopSelf();
		}
		// queue the intent for onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the specified playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String outFileName) {
		// A null playlist or a null or empty filename fails without touching the loader.
		if ( playlist == null || outFileName == null || "".equals(outFileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel intent can reach it; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, outFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra(EXTRA_FILENAME, outFileName);
				localBroadcastManager.sendBroadcast(broadCastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outFileName, null);
			}
		}
	}
	
	/**
	 *  Loads the playlist from the given file unless it is older than maxAge
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		// Each load uses a fresh loader, replacing any earlier one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				final long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled loads return null without changing the status; failed ones set
				// ERROR_LOADING.
				if (loader.isCancelled()) {
					// deal with cancellation
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if ( maxAge > 0L && ((currentDate - loader.timestamp) < 0L || (currentDate - loader.timestamp) > maxAge) ) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// deal with successfully loaded playlist
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    
    /**
     * Lets other code supply the source playlist for expand without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Reads the value setStatus stores, from the same preferences file and key; returns UNKNOWN if
	 * no status was ever written, and valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences settings = cw.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
    	if ( settings != null ) {
	    	String statusKey = "STATUS";
	    	if ( settings.contains(statusKey) ) {
	    		String statusStr = settings.getString(statusKey, PlaylistStatus.UNKNOWN.name());
	    		result = PlaylistStatus.valueOf(statusStr);
	    	}
    	}
    	
    	return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets our status in our local preferences
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		SharedPreferences settings = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
                // store the status in our SharedPreferences
               	editor.putString("STATUS", status.name());

                // save settings
               	editor.commit();
			}
		}
	}
	
	/**
	 * Always includes the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadCastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadCastIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while loading or expanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while saving or expanding.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** the prefix used by each action */
	static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264126.PlaylistManager.";

	/** Possible actions taken by this class */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Possible events to broadcast by this class */

	/**
	 * Broadcast intent action indicating that a playlist has been loaded.
	 * Broadcast with {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} extras.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, separate from ACTION_PREFIX.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

	/** 1 day default expiration */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L; 
	
	/**
	 * Builds an explicit load intent for this service with max age 0, so the loaded playlist is
	 * never treated as stale.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent serviceIntent = new Intent(
				ACTION_LOAD, null, context, Radio264126_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Never expires
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return serviceIntent;
	}

}
