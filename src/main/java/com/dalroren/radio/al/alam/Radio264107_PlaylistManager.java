package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. 
 */
public class Radio264107_PlaylistManager extends IntentService {
	/** Used to broadcast updates */
	private LocalBroadcastManager broadcastManager;

	/** Most recently loaded playlist, cached in memory for easy access from anywhere */
	private static Playlist loadedPlaylist;
	
	/** Current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch the loader and expander.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it affects every later request handled by
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	// ==============
	//  Constructors
	// ==============
	/**
	 * Constructor
	 */
	public Radio264107_PlaylistManager() {
		// Passed to IntentService as the name of its worker thread.
		super("Radio264107_PlaylistManager");
		// Intentionally empty
	}
	
	// ================================
	//  Public static utility functions
	// ================================
	/**
	 * Create an Intent for loading a playlist and sending load progress broadcasts
	 * @param context
	 * @param sourceFilename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String sourceFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio264107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sourceFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent defaults to 86400000 ms (24 h).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Try to load m3u into playlist
	 * @param m3uFilename
	 * @param maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String m3uFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read the m3u file...
				long fileTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, m3uFilename);
				// A cancel returns null without setting a status, so the caller must tell
				// cancellation apart from other failures. A failure sets ERROR_LOADING.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				
				// Check whether the m3u had already expired when read, if required...
				long diffMillisecs = fileTimeMillisecs - playlistLoader.timestamp;
				// A negative difference means the file's timestamp is later than the read time,
				// and that also counts as stale. Example: with a max age of 86,400,000 ms, a file
				// 25 h old gives 90,000,000, which is more than the max, so STALE.
				if (maxAgeMillisecs > 0L && (diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Prepare playlist object...
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears about the playlist before the caller caches it and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}		
		}
		
		return playlist;
	}
	
	/**
	 * Retrieve last known search status from the shared preferences
	 * @param context
	 * @return Status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Same preferences file and "STATUS" key as setStatus. Keep them in step.
    	SharedPreferences sharedPrefs = context.getSharedPreferences(
    			"com.dalroren.radio.al.alam.Radio264107.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
    		// valueOf throws if the stored text is not a constant name. Renaming a PlaylistStatus
    		// constant breaks reading values stored earlier.
    		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
	/**
	 * Short prefix for all intent actions
	 * @return String
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264107.PlaylistManager.";
	}

	// =========================
	//  Getters and Setters
	// =========================
	/**
	 * @param playlist the playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio264107_PlaylistManager.loadedPlaylist = playlist;
	}
	
	// =====================
	//  Supporting functions
	// =====================
	/**
	 * @param playlist
	 * @param m3uFilename
	 */
	private void savePlaylist(Playlist playlist, String m3uFilename) {
		if (playlist == null || m3uFilename == null || "".equals(m3uFilename)) {
			// No point trying to save it now
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError puts the current status into the intent, so the status must be set
			// first.
			broadcastError(m3uFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, m3uFilename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Finally broadcast that we just saved the playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, m3uFilename);
					// Sent only after the save succeeded and SAVED was stored.
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(m3uFilename, null);
				}
			}
		}
	}
	
	/**
	 * Store a new status in the shared preferences
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
		    	"com.dalroren.radio.al.alam.Radio264107.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so readStatus callers see the
				// new status at once.
				editor.commit();
			}
		}
	}

	/**
	 * Send broadcast with a detailed status of any error that may have occurred
	 * @param fileName
	 * @param playlistIdentifer
	 */
	private void broadcastError(String fileName, String playlistIdentifer) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last. Every caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistIdentifer != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifer);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// =============================
	//  Public inquiry functions...
	// =============================
	/**
	 * Most recently loaded playlist, cached in memory for easy access from anywhere 
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Is the service busy expanding a playlist?
	 * @param context
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		// All three queries read the stored status, which stays in place after the service has
		// stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the service busy loading a playlist?
	 * @param context
	 * @return boolean
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Is the service busy saving a playlist?
	 * @param context
	 * @return boolean
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// ============================
	//  Lifecycle methods overrides
	// ============================
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up local broadcast manager...
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing tasks...
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
				(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to 
	 * the same IntentService, but it will not hold up anything else.
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// No point trying to load it now
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the null test because a cancelled load also returns null.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Tell anyone that's listening that a new playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Cached before the broadcast so receivers that call getLoadedPlaylist get
						// the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Tell anyone that's listening that we've not been able to load a playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the most recently loaded playlist. If nothing is
				// loaded, the result is ERROR_EXPANDING with no ids.
				final Playlist basePlaylist = Radio264107_PlaylistManager.loadedPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					
					final Resources res = getResources();
					// The four resource ids default to 0, which is not a valid resource, so
					// getStringArray throws when any of them is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still counts as saving. savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null && res != null) {
						// Initialise the expander...
						this.playlistExpander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.folder);
						if (this.playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Transfer details to our new playlist
							this.playlistExpander.description = basePlaylist.description;
							this.playlistExpander.source = basePlaylist.source;
							this.playlistExpander.author = basePlaylist.author;

							expandedPlaylist = this.playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancelled expansion returns early, without the EXPANDED status or its
					// broadcast.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Tell anyone that's listening that a new playlist has been expanded
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the cached one before receivers are
							// told.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs on the same worker thread, after the expanded broadcast, and
						// moves the status on to SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With nothing loaded, savePlaylist stores ERROR_SAVING and broadcasts the error.
				this.savePlaylist(Radio264107_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Catch our Stop Intents immediately...
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs before the intent is queued, so cancelling takes effect while an
			// earlier request is still being processed.
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Call up the stopSelf
			stopSelf();
		}

	    // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	// =========
	//  Actions
	// =========
	
	/**
	 * Playlist management actions
	 */

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// =========================
	//  Other standard constants
	// =========================
	
	/**
	 * Playlist management constants 
	 */
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
