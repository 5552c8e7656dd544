/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent picks a branch by intent action: load goes through
 * loadPlaylist, expand builds a new playlist from four string-array resources with a
 * PlaylistExpander, and save goes through savePlaylist. Every step records a PlaylistStatus in the
 * volatile field and in shared preferences through setStatus, so the static helpers such as
 * isLoading can query progress without a service instance. The static currentPlaylist carries
 * results between intents, so expand and save work on whatever the last successful load or expand
 * left there. Cancel intents are caught in onStartCommand on the main thread, which sets flags the
 * worker checks after each long step.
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

public class Radio264129_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by each load and also by each save; volatile because onStartCommand and onDestroy
	 * on the main thread mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	   
	/**
	 * Static, so it outlives any one service instance; load and expand replace it on success, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set; broadcastError copies its name into EXTRA_STATUS, so callers set the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager; 

	public Radio264129_PlaylistManager() {
		super("Radio264129_PlaylistManager");
	}
	
	/**
	 * Explicit intent aimed at this class; the max age of 0 makes loadPlaylist skip its staleness
	 * check.
	 */
	static Intent makeLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PlaylistManager_ACTION_LOAD, null, context, Radio264129_PlaylistManager.class);
		intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		// Passing MAX_AGE_MILLISECS = 0 means no expiry date. 
		intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcasts reach only receivers inside this app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/** Cancels loading / expanding before the service is stopped.
	      */
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
	
		super.onDestroy();
	}

	@Override
	/** The IntentService calls this method from the default worker thread with
	 *  the intent that started the service. When this method returns, IntentService
	 *  stops the service, as appropriate.
	 */
	protected void onHandleIntent(Intent intent) {
		// Android may pass a null intent when it restarts the service, so there is nothing to do.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (PlaylistManager_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
			// Without the extra, the default age limit is 24 h = 86,400,000 ms; makeLoadIntent
			// always passes 0 instead.
			long maxAgeMS = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = null;
			newPlaylist = loadPlaylist(filename, maxAgeMS);
			// A cancel arrives on the main thread while loading runs, so it is checked afterwards
			// and wins over any result; currentPlaylist is then left unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					// Status stays as loadPlaylist set it (FRESH) when this LOADED broadcast goes
					// out.
					Intent resultIntent = new Intent();
					resultIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Make new loaded playlist the current one
					currentPlaylist = newPlaylist;
					resultIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
					resultIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
			} else {
				// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is sent
				// along, so receivers can tell why nothing loaded.
				Intent resultIntent = new Intent();
				resultIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
				resultIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(resultIntent);
			}
		} else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// currentPlaylist should have been loaded before being expanded.
			Playlist input = currentPlaylist;
			if (input == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the error broadcasts can name the playlist that failed to expand.
			String oldPlaylistId = input.id;
		 	Playlist expandedPlaylist = null;
			// Each missing resource id defaults to 0.
			int filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
			boolean saveAfterExpanding = true;
			// Saving needs the flag set and a non-empty filename; a null filename passes this
			// test, but savePlaylist then rejects it with ERROR_SAVING.
			if ("".equals(filename) || !intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = false;
			}
			Resources res;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, input.id);
				return;
			} else if ((res = this.getResources()) != null) {
				// Stored in the field before expand runs, so a cancel from onStartCommand or
				// onDestroy can reach it mid-expand.
				expander = new Playlist.PlaylistExpander(input.id, input.folder);
				if (expander != null) {
					String[] filenames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// Copies the input's metadata so the expanded playlist keeps the same title,
					// description, author and version.
					expander.title = input.title;
					expander.description = input.description;
					expander.author = input.author;
					expander.version = input.version;
					expandedPlaylist = 
						expander.expand(filenames, titles, descriptions, trackTypes).build();
				}
			}
			// A cancel can land while expand runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				// On success the audio service is told first, then currentPlaylist is replaced and
				// EXPANDED is broadcast; any save follows, moving status on to SAVING and then
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Make new expanded playlist the current one
					currentPlaylist = expandedPlaylist;
					resultIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(resultIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (PlaylistManager_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if nothing has loaded yet, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager_ACTION_CANCEL.equals(action)) {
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

	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; in every other case it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long timeNowMillis = System.currentTimeMillis();
				// Wrapped in a try/catch block to catch FileNotFoundException first
				loader.load(this, filename);
				// A cancel returns null without changing the status (still LOADING);
				// onHandleIntent then reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				playlist = null;
				long ageMillis = timeNowMillis - loader.timestamp;
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give STALE
				// and null; a timestamp in the future gives a negative age, which is stale too;
				// maxAge 0 skips the check.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { 
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the newly loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader held in the shared field and broadcasts SAVED with the
	 * filename, or an error if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent resultIntent = new Intent();
			resultIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(resultIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = 
			this.getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (preferences != null && (editor = preferences.edit()) != null) {
			editor.putString(PlaylistManager_PREFS_KEY_STATUS, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			ctxWrapper.getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PlaylistManager_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PlaylistManager_PREFS_KEY_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status always comes from the
	 * field.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(PlaylistManager_BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		}
		if (oldPlaylistId != null) {
			resultIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		if (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		if (status == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	/**
	 * Also returns true while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		if (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264129.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";

	// Actions IntentService can perform with intents
	
	private static final String PlaylistManager_ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
		// + extras
		//   PlaylistManager_EXTRA_FILENAME
		//   PlaylistManager_EXTRA_MAX_AGE_MILLISECS
	
	private static final String PlaylistManager_ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
		// + extras
		//   PlaylistManager_EXTRA_FILES_RES_ID 
		//   PlaylistManager_EXTRA_TITLES_RES_ID 
		//   PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID
		//   PlaylistManager_EXTRA_TRACK_TYPES_RES_ID
		//   PlaylistManager_EXTRA_FILENAME
		//   PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING
	
	private static final String PlaylistManager_ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
		// + extras
		//   PlaylistManager_EXTRA_FILENAME
	
	private static final String PlaylistManager_ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";

	// Intent extras
	private static final String PlaylistManager_EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		
	private static final String PlaylistManager_EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String PlaylistManager_EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		
	private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PlaylistManager_EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String PlaylistManager_EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";


	// Broadcasts that can be listened to from activity, etc.
	// to act on service events.
	
	private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		// + extras: 
		// PlaylistManager_EXTRA_FILENAME
		// PlaylistManager_EXTRA_PLAYLIST_ID
	
	private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		// + extras: 
		// PlaylistManager_EXTRA_STATUS
		// PlaylistManager_EXTRA_FILENAME
	
	private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		// + extras: 
		// PlaylistManager_EXTRA_PLAYLIST_ID
	
	private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		// + extras: 
		// PlaylistManager_EXTRA_FILENAME
	
	private static final String PlaylistManager_BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preference file and key under which setStatus stores the status name and readStatus reads
     * it.
     */
    private static final String PlaylistManager_PREFS_NAME = 
    	"com.dalroren.radio.al.alam.Radio264129.PlaylistManager";
    
    private static final String PlaylistManager_PREFS_KEY_STATUS = 
    	"STATUS";
	
	/**
	 * Static accessors for the shared playlist; setting it changes the input of the next expand or
	 * save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * All broadcast actions start with this prefix, so receivers can build their intent filters
	 * from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
