/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. Each request
 * writes its progress and outcome to a PlaylistStatus, held both in a volatile field and in
 * private SharedPreferences, which the static getStatus, isLoading, isExpanding and isSaving read
 * back from any context. Results go out as local broadcasts on the constants below, and error
 * broadcasts carry the status name. The static currentPlaylist links the steps: load and expand
 * replace it, expand and save read it, so expand and save need an earlier load or
 * setLoadedPlaylist.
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

public class Radio264821_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "com.dalroren.radio.al.alam.Radio264821.PlaylistManager.action.";
	private static final String BROADCAST_BASE = "com.dalroren.radio.al.alam.Radio264821.PlaylistManager.broadcast.";
	private static final String EXTRA_BASE = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD" ;
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND" ;
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE" ;
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL" ;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED" ;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED" ;
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED" ;
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED" ;
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR" ;
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME" ;
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS" ;
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS" ;
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID" ;
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID" ;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID" ;
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID" ;
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID" ;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING" ;
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dalroren.radio.al.alam.Radio264821.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
	 * widened to long.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // Used when a load intent carries no maximum age
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Assigned by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives one service instance and is the same object that setLoadedPlaylist
	 * and getLoadedPlaylist set and return.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so every later load
	 * or expand handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio264821_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Radio264821_PlaylistManager");
	}
	
	static Intent newLoadIntent(Context ctx, String filename) {

		Intent intent = new Intent(Radio264821_PlaylistManager.ACTION_LOAD, null, ctx, Radio264821_PlaylistManager.class);
		intent.putExtra(Radio264821_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, which needs maxAgeMillis > 0,
		// so a cached copy of any age is accepted; a load intent without this extra gets the
		// one-day default instead.
		intent.putExtra(Radio264821_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is already finished or failed, when the cache is stale, or when
	 * reading throws. Only a successful read sets FRESH and notifies AudioService; a failed one
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		PlaylistStatus opResult;
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age measures the cache stamp against the
				// moment the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// No playlist comes from this branch. On a cancel the status stays at whatever the
				// caller set; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return newPlaylist; 
				}
				// Example: now 10,000, timestamp 4,000 and max 5,000 give an age of 6,000 > 5,000,
				// so STALE; a timestamp later than now gives a negative age, also STALE.
				long cacheAge = now - loader.timestamp;
				if (maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
					// cached copy is stale, must refresh;
					opResult = PlaylistStatus.STALE;
					setStatus(opResult);
					return newPlaylist;
				}
				// AudioService hears of the playlist here, before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				newPlaylist = loader.getPlaylist(this);
				opResult = PlaylistStatus.FRESH;
				setStatus(opResult);
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			} catch (FileNotFoundException e) {
				// Handled below.
				opResult = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				// Handled below.
				opResult = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch paths reach this point: a missing file ends as NOT_FOUND, any
			// other IOException as ERROR_LOADING, and null is returned.
			setStatus(opResult);
		}
		return newPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {

		PlaylistStatus defaultVal = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus commits, so it works from any component and after the service
		// has stopped; with no stored key it returns UNKNOWN.
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		return
			prefs != null
			?
				prefs.contains(PREF_STATUS)
				?
					PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
				:
					defaultVal
			:
				defaultVal;
	}

	public static String getActionPrefix() {

		// This is the shared stem of ACTION_BASE and BROADCAST_BASE; EXTRA_BASE does not start
		// with it.
		return "com.dalroren.radio.al.alam.Radio264821.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {

		// A null here makes a later expand end in ERROR_EXPANDING and a later save in
		// ERROR_SAVING.
		Radio264821_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		PlaylistStatus opResult;
		// A null playlist or a null or empty filename is rejected before any loader is made for
		// saving.
		if (playlist == null || filename == null || "".equals(filename)) {
			opResult = PlaylistStatus.ERROR_SAVING;
			setStatus(opResult);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Reassigning loader makes it the object onStartCommand and onDestroy act on during a
		// save; onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try
		{
			loader.save(this, filename);
			opResult = PlaylistStatus.SAVED;
			setStatus(opResult);
			Intent intent = new Intent();
			intent.setAction(Radio264821_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio264821_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save throws IOException.
		opResult = PlaylistStatus.ERROR_SAVING;
		setStatus(opResult);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus opResult) {

		// The field is updated first so that broadcastError, which reads the field, sees the new
		// value at once.
		status = opResult;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, opResult.name());
				// commit writes synchronously; every caller of setStatus runs on the worker
				// thread, and getStatus elsewhere then reads the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Radio264821_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so this name tells receivers which step failed, for
		// example ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(Radio264821_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio264821_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio264821_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {

		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {

		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {

		PlaylistStatus currentStatus = getStatus(ctx);
		// EXPANDING counts here too, so while an expand runs isLoading, isSaving and isExpanding
		// all return true.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
	
		super.onCreate();
		// Must exist before any intent is handled, since every broadcast in this class goes
		// through this in-process manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// During a save the loader is left alone so the write is not marked cancelled; otherwise a
		// running or pending load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		PlaylistStatus opResult;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				opResult = PlaylistStatus.LOADING;
				setStatus(opResult);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; newLoadIntent passes 0 instead.
				long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio264821_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, playlistMaxAgeMillis);

					// Broadcast results:
					//
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						// cancelled
						opResult = PlaylistStatus.CANCELLED_LOADING;
						// Cancellation wins over any result: a playlist already returned by
						// loadPlaylist, and already passed to AudioService, is dropped and not
						// made current.
						setStatus(opResult);
						broadcastError(filename, null);
						
					} else if (newPlaylist != null) {
						
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load that was not cancelled replaces
							// currentPlaylist.
							currentPlaylist = newPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
					} else {
						
						// playlist not loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
						// receivers why nothing loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					
					// A null or empty filename never reaches loadPlaylist.
					opResult = PlaylistStatus.ERROR_LOADING;
					setStatus(opResult);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				opResult = PlaylistStatus.EXPANDING;
				setStatus(opResult);

				// Copied to a local so the whole expansion works from one playlist even if the
				// static field is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String filename, playlistId = sourcePlaylist.id;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					Playlist newPlaylist = null;
					// All four IDs must name string-array resources; with the default 0
					// getStringArray finds no resource and throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// cancelled
						opResult = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(opResult);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Id and folder go to the constructor; title and description are set
							// on the expander below, before expand and build run.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander newExpander = expander;
								newExpander.description = sourcePlaylist.description;
								newExpander.title = sourcePlaylist.title;
								newPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Broadcast results:
					//
					if (expander != null && expander.isCancelled()) {
						// cancelled
						opResult = PlaylistStatus.CANCELLED_EXPANDING;
						// Checked after expand returns, so a cancel that arrives during expansion
						// drops the result without making it current.
						setStatus(opResult);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						// success, broadcast and save if requested
						opResult = PlaylistStatus.EXPANDED;
						setStatus(opResult);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced after AudioService is told and before the broadcast, so
						// receivers calling getLoadedPlaylist get the expanded playlist.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						if (saveAfterExpand) {
							// Saving follows the EXPANDED broadcast, so receivers see EXPANDED
							// first and then a SAVED or error broadcast, while the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						
						// playlist not expanded
						opResult = PlaylistStatus.ERROR_EXPANDING;
						setStatus(opResult);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist has been loaded or set, so the error carries
					// neither filename nor id.
					opResult = PlaylistStatus.ERROR_EXPANDING;
					setStatus(opResult);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				opResult = PlaylistStatus.SAVING;
				setStatus(opResult);

				String filename;
				Playlist newPlaylist;
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				newPlaylist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(newPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent != null) {
			if (Radio264821_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while onHandleIntent may still be busy, so the
				// cancel takes effect at once instead of waiting in the queue.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then repeats the cancel on any loader or expander still running or
				// pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent,
		// where that branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
