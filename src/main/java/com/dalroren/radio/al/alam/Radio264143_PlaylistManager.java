/*
 * An IntentService that loads a playlist from a local file, expands the shared current playlist
 * using string-array resources, and saves playlists, reporting each outcome through local
 * broadcasts. Requests are queued and handled one at a time on the worker thread in
 * onHandleIntent, where the action string picks the branch. Every state change goes through
 * setStatus, which keeps the status in a field and also in shared preferences, so other components
 * can poll it with readStatus and the is* helpers. The static currentPlaylist is replaced by a
 * successful load or expansion, and expand and save both read it. A cancel intent is handled on
 * the main thread in onStartCommand, which flags the loader and expander and stops the service.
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

public class Radio264143_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from getActionPrefix() while the static fields
	 * initialise; extras use their own fixed prefix instead.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file and key under which setStatus stores the status name and readStatus reads
	 * it back.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_PREFS = "com.dalroren.radio.al.alam.Radio264143.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read this
	 * field, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; it is set by a successful load or
	 * expansion and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
	 * thread while the worker thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel intent this stays true for the rest of this instance, so any later load
	 * in it ends as CANCELLED_LOADING and any later expansion as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio264143_PlaylistManager() {
		super("Radio264143_PlaylistManager");
	}

	/**
	 * Create an intent which can load the given playlist.
	 * @param context The context to use when creating the intent.
	 * @param filename The name of the local file from which the playlist data will be loaded.
	 * @return An intent that can load a playlist via this class's service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264143_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null after setting ERROR_LOADING, STALE or NOT_FOUND; a load that
	 * is cancelled without failing returns null and leaves the status as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if(null == loader) {
			return null;
		}
		Playlist playlist = null;
		PlaylistStatus newStatus;
		try {
			// Taken before reading, so the age is measured from when the request started rather
			// than from when reading finished.
			long loadStart = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				// reading was cancelled or failed; a failure is an error
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Check the age of the playlist.
			long age = loadStart - loader.timestamp;
			if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				// The playlist has expired!
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is good to go.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent stores it and sends
			// the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when the key has never been written; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if(null != settings && settings.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
			String strStatus = settings.getString(PLAYLIST_MANAGER_STATUS_KEY, defaultStatus.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264143.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls to the failure path,
	 * which sets ERROR_SAVING and broadcasts an error that includes the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated first so broadcastError sees the new value; commit() writes
	 * synchronously, so readStatus in another component sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString(PLAYLIST_MANAGER_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast always carries the current status name; a null filename or playlist ID is
	 * simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here because every broadcast depends on it, and intents are handled only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) { // can't interrupt the save
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
		}		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) { // load
			// LOADING is stored before the filename is checked, so pollers see the request at
			// once; a missing filename then replaces it with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any one of the cancel flag, a cancelled loader or a cancelled expander, including an
			// expander left over from an earlier expansion, turns the result into
			// CANCELLED_LOADING, even if a playlist was loaded.
			if(!cancelled
					&& (null == loader || !loader.isCancelled())
					&& (null == expander || !expander.isCancelled())) {
				if(playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a load that succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}

				Intent notloadedIntent = new Intent();
				notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				notloadedIntent.putExtra(EXTRA_STATUS, status.name());
				notloadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notloadedIntent);
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action)) { // expand
			String playlistId = null;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist; // should be the playlist we loaded, or at least a playlist!
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;
			// Missing resource extras default to 0, which getStringArray rejects with
			// Resources.NotFoundException, so all four IDs must be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename still allows it, and
			// savePlaylist then ends with ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the current playlist's ID and name
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The title, author, description and category are copied from the current
						// playlist so the built playlist carries them over.
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is checked after expand returns, so a cancelled expansion throws away
			// any playlist it built.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and the expanded
				// broadcast is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// Save the expanded playlist?
				if (saveAfterExpanding) {
					// Runs after the expanded broadcast, so the status then moves on from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) { // save the current playlist
			// With no current playlist or no filename, savePlaylist goes straight to ERROR_SAVING
			// without setting SAVING again.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// still busy; the intent is then still passed to super, queued, and matches no branch in
		// onHandleIntent.
		if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any running load or expansion and stop the service.
			cancelled = true;
			if(null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
