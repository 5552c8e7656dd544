package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio264815_PlaylistManager extends IntentService {

	/** Common prefix of the actions and broadcasts, also used as the name of the preferences file. */
	private static final String ACTION_PART = "com.dalroren.radio.al.alam.Radio264815.PlaylistManager";
	/** Common prefix of the extras. */
	private static final String EXTRA_PART = "com.dalroren.radio.al.alam.PlaylistManager.extra.";

	/** An action whose handler will attempt to load a playlist from a file. */
	private static final String ACTION_LOAD = ACTION_PART + ".action.LOAD";
	/** An action whose handler will attempt to save the current playlist to a file. */
	private static final String ACTION_SAVE = ACTION_PART + ".action.SAVE";
	/** Broadcast sent after a playlist was loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PART + ".broadcast." + "PLAYLIST_LOADED";
	/** Broadcast sent when an action of this service fails or is cancelled. */
	private static final String BROADCAST_ERROR = ACTION_PART + ".broadcast." + "ERROR";
	/** Broadcast sent when {@link #ACTION_LOAD} did not produce a playlist. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PART + ".broadcast." + "PLAYLIST_NOT_LOADED";
	/** Broadcast sent after a playlist was saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PART + ".broadcast." + "PLAYLIST_SAVED";

	/** An action whose handler will attempt to expand the current playlist. */
	private static final String ACTION_EXPAND = ACTION_PART + ".action.EXPAND";
	/** Broadcast sent after the current playlist was expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PART + ".broadcast." + "PLAYLIST_EXPANDED";

	/** An action that cancels the running load or expansion. */
	private static final String ACTION_CANCEL = ACTION_PART + ".action.CANCEL";

	private static final String EXTRA_PARAM_FILENAME = EXTRA_PART + "FILENAME";
	private static final String EXTRA_PARAM_MAXAGE_MILLISECS = EXTRA_PART + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PART + "STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_WORKED_ID = EXTRA_PART + "PLAYLIST_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PART + "FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PART + "TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PART + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TYPES_RES_ID = EXTRA_PART + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_ON_EXPANSION_COMPLETE = EXTRA_PART + "SAVE_AFTER_EXPANDING";

	/** Default maximum age of a loaded playlist: one day in milliseconds. */
	private static final long DEFAULT_MAX_EXPANSION_AGE = 86400000;

	/** Preferences key under which the {@link #status} is persisted. */
	private static final String STATUS = "STATUS";

	/** The currently active {@link Playlist}. */
	private static Playlist currentPlaylist;

	/** The current state of this service, also persisted to the preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Sends the local broadcasts of this service. */
	private LocalBroadcastManager broadcaster;

	/** Loads playlists from, and saves them to, files.
	 *  
	 *  @see #loadPlaylist(String, long)
	 *  @see #savePlaylist(Playlist, String) */
	private volatile PlaylistLoader fileLoader;
	/** Expands the current playlist. */
	private volatile PlaylistExpander expander;

	/** Set to {@code true} when {@link #ACTION_CANCEL} is received by
	 *  {@link #onStartCommand(Intent, int, int)}. */
	private volatile boolean cancelled;

	public Radio264815_PlaylistManager() {
		super("Radio264815_PlaylistManager");
	}

	/** Creates an {@link Intent} that makes this service load the playlist from {@code filename},
	 *  with no maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Radio264815_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// Zero turns the age check off, so this load accepts a playlist of any age; an intent
		// without this extra gets the one-day default in onHandleIntent.
		loadIntent.putExtra(EXTRA_PARAM_MAXAGE_MILLISECS, 0L);
		return loadIntent;
	}

	/** Loads a playlist from a file.
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds playlists older than this are discarded as stale; zero or less
	 * 		accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A new loader for every load, kept in a volatile field so that onStartCommand and
        // onDestroy on the main thread cancel this one.
        fileLoader = new PlaylistLoader();
        if (fileLoader == null) return null;
        Playlist loadedPlaylist = null;
        try {
        	// Taken before the load, so the time spent reading the file does not count toward the
        	// playlist's age.
        	long now = System.currentTimeMillis();
	        fileLoader.load(this, filename);
	        // A cancelled or failed loader yields null; a failure sets ERROR_LOADING, and
	        // onHandleIntent tells cancellation apart.
	        if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
	        	if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        	return loadedPlaylist;
	        }
        	long age = now - fileLoader.timestamp;
            // With the one-day maximum of 86400000, a playlist dated two days back has age
            // 172800000 and is STALE; a negative age, meaning a date ahead of the clock, is also
            // STALE.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
            	// Too old, or dated in the future
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            } else {
		        loadedPlaylist = fileLoader.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
		        // AudioService is told before onHandleIntent makes this the current playlist.
		        AudioService.onPlaylistLoaded(loadedPlaylist);
		        return loadedPlaylist;
            }
	    } catch (FileNotFoundException fnfe) {
	        setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	    }
        return loadedPlaylist;
	}

	/** Reads the persisted status of the service.
	 * 
	 * @param context
	 * @return {@link PlaylistStatus#UNKNOWN} when no status was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name and key as setStatus, or readStatus never sees the saved
		// value.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PART, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS)) { 
		} else {
			// Stored as the enum constant's name, so renaming a constant affects values already
			// saved.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Returns the prefix of the actions and broadcasts of this service. */
	public static String getActionPrefix() {
		return ACTION_PART + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves {@code playlist} to {@code filename} and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as ERROR_SAVING without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// fileLoader now holds the saver; onDestroy leaves it running while the status is
			// SAVING.
			fileLoader = new PlaylistLoader(playlist);
	        if (fileLoader == null) return;
		    try {
		        fileLoader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);

				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
				broadcaster.sendBroadcast(saveIntent);
				return;

		    } catch (IOException ioe) {
		    	ioe.printStackTrace();
		    }
		    // Reached only after an IOException, because a successful save returns above.
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	} // savePlaylist

	/** Sets and persists the status.*/
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(ACTION_PART, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
	    prefsEditor.putString(STATUS, newStatus.name());
		// commit() writes synchronously, so readStatus callers in other components see the new
		// status at once.
		prefsEditor.commit();
	}
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which operation failed or was cancelled.
		errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_WORKED_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//////////////////
	// ANDROID INTENTSERVICE - START
	//////////////////
	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the background thread.
	 * 
	 * @param intent
	 *            the command sent to the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// Without the extra, playlists older than one day are rejected as stale.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PARAM_MAXAGE_MILLISECS, DEFAULT_MAX_EXPANSION_AGE);
	
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation arrives through onStartCommand on the main thread while the load
				// runs here, so it is checked only after the load returns.
				if (cancelled ||
						fileLoader != null && fileLoader.isCancelled()
						||
						(expander != null && expander.isCancelled())) {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
				} else {
					// Covers stale, missing, unreadable and failed loads; the status extra tells
					// them apart.
					if (playlist == null) {
						Intent notFoundIntent = new Intent();
						notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
						notFoundIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(notFoundIntent);
						return;
					} else {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(playlist);
							loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							loadIntent. putExtra(EXTRA_PARAM_PLAYLIST_WORKED_ID, playlist.id);
							broadcaster.sendBroadcast(loadIntent);
	            	    }
			        }
				}
			}
			return;

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = getCurrentPlaylist(); // Obtain the original instance of the playlist
			if (oldPlaylist != null) {
				final String oldPlaylistId = oldPlaylist.id;
				// All four array ids must be supplied; getStringArray fails for the default id 0.
				final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TYPES_RES_ID, 0);
				final String expansionFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Only an empty filename turns the save off; a null one still reaches
				// savePlaylist, which answers with ERROR_SAVING.
				final boolean expansionSaveNeeded = !"".equals(expansionFileName) &&
						intent.getBooleanExtra(EXTRA_PARAM_SAVE_ON_EXPANSION_COMPLETE, false);

				Playlist newPlaylist = null;
	        	// A cancel received before the expansion starts skips it entirely.
	        	if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, oldPlaylist.id);
		            return;
	        	} else if (oldPlaylist != null) {
	        		Resources resources = getResources();
		            if (resources != null) {
		            	expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
			            if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(
									trackTypesResId);
							// Copies the old playlist's metadata so the expanded playlist keeps
							// it.
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
		            		newPlaylist = expander.expand(files, titles, descriptions, types).build();
			            }
		            }
	        	}
	            // Checked after build(), since a cancel from onStartCommand can arrive while
	            // tracks are added.
	            if (expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, oldPlaylistId);
	        	} else if (newPlaylist != null) {
		            setStatus(PlaylistStatus.EXPANDED);
		            // AudioService is notified of the expanded playlist while the current playlist
		            // is still the old instance.
		            AudioService.onPlaylistExpanded(newPlaylist);
		            if (newPlaylist != null) {
		    			Intent expandIntent = new Intent();
		    			expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						setCurrentPlaylist(newPlaylist);
		    			expandIntent.putExtra(EXTRA_PARAM_PLAYLIST_WORKED_ID, newPlaylist.id);
		    			broadcaster.sendBroadcast(expandIntent);
	            	}
		            if (expansionSaveNeeded) {
		            	// The save runs only after the expansion broadcast, and its outcome is
		            	// broadcast separately.
		            	savePlaylist(newPlaylist, expansionFileName);
		            }
	        	} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, oldPlaylistId);
	            }
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	        }
			return;

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
			return;

		} else if (ACTION_CANCEL.equals(action)) {
			// Already handled in onStartCommand; nothing is left to do on the worker thread.
			return;

		}
	}

	/** Handles {@link #ACTION_CANCEL} at once, before it is queued, by cancelling
	 * the running load or expansion and stopping the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
		// with an earlier one.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileLoader != null) fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			
			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels what is still pending or running.
			stopSelf();
		 }
		// The cancel intent is still passed on and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	//////////////////
	// ANDROID INTENTSERVICE - END
	//////////////////

}
