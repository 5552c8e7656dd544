/*
 * Runs playlist work on an IntentService worker thread. ACTION_LOAD reads a file into the static
 * currentPlaylist. ACTION_EXPAND builds a new playlist from that one plus four string-array
 * resources. ACTION_SAVE writes currentPlaylist to a file, so expand and save need a prior load or
 * setCurrentPlaylist call. Each step records a PlaylistStatus in the status field and in private
 * SharedPreferences, where readStatus and the is* helpers let other components poll it. Outcomes
 * go out as local broadcasts, and ACTION_CANCEL is caught on the main thread in onStartCommand.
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

public class Radio264986_PlaylistManager
extends IntentService
{
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264986.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, without the Radio264986 segment, so keys must come
	 * from these constants and not from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX  = "com.dalroren.radio.al.alam.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
								ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
								ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
								ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Every broadcast sent here adds CATEGORY_DEFAULT, so a receiver's filter must list that
	 * category as well as one of these actions.
	 */
	public static final String  BROADCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR",
								BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
								BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
								BROADCAST_PLAYLIST_SAVED   = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "extra.FILES_RES_ID",
								EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "extra.TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
								EXTRA_FILENAME                 = EXTRA_PREFIX + "extra.FILENAME",
								EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
								EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "extra.PLAYLIST_ID",
								EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS",
								EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Drops the trailing dot, so the preferences file is
	 * "com.dalroren.radio.al.alam.Radio264986.PlaylistManager".
	 */
	private static final String PLAYLIST_PREFERENCES      = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')),
								SHARED_PREFERENCE_STATUS  = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*
	 * Static methods
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet, otherwise the name setStatus last
		// committed; a stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		SharedPreferences prefs = playlistPrefs;
		if (prefs != null && prefs.contains(SHARED_PREFERENCE_STATUS))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCE_STATUS, playlistStatus.name()));
		return playlistStatus;
	}
	/**
	 * EXPANDING counts as saving here and as loading in isLoading, so while an expansion runs both
	 * helpers return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pls = readStatus(context);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pls = readStatus(context);
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an ACTION_LOAD intent without
	 * this extra would get the one-day default there instead.
	 */
	static Intent createLoadIntent(Context context, String fileToLoad) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Radio264986_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileToLoad);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Static fields and methods to maintain single instance of the playlist
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Constructor
	 */
	public Radio264986_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio264986_PlaylistManager");
	}

	/*
	 * Internal state
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
	 * while onHandleIntent uses them on the worker thread; after savePlaylist, loader holds the
	 * save job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand assigns this, and only to true; onHandleIntent checks it after a load
	 * and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * Service callbacks
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one writing a file and is left to finish; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
				(loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isRunning() || expander.isPending()))
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once and does not wait behind queued work; super still queues the intent, and
		// onHandleIntent simply returns for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// We are being asked to stop
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Intent Service methods
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			PlaylistStatus failStatus;
			String action = intent.getAction();
			String filename;

			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty name skips loading and falls through to ERROR_LOADING and
				// broadcastError below.
				if (filename == null || "".equals(filename))
					failStatus = PlaylistStatus.ERROR_LOADING;
				else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loadPlaylist returns: any of the three
					// signals leaves currentPlaylist unchanged and ends as CANCELLED_LOADING, even
					// when a playlist came back.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Keep as current playlist and broadcast
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// On success the status stays FRESH, as set inside loadPlaylist.
							return;
						} else {
							// broadcast failure
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						}
					} else
						failStatus = PlaylistStatus.CANCELLED_LOADING;
				}
				setStatus( failStatus);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion works from whatever currentPlaylist holds at this moment; with none,
				// the branch ends as ERROR_EXPANDING with neither filename nor id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing extra leaves an id of 0, which is not a valid resource id, so all
					// four arrays must be named.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs a filename. An empty one leaves the flag false, and
					// a null one still reads the flag but then makes savePlaylist report
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander keeps the source id and folder and copies its
							// author, category, description and image, so the built playlist
							// carries the same metadata.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								String[] 
										files        = resources.getStringArray(filesResId),
										titles       = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes   = resources.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								playlist = expander
										   .expand(files, titles, descriptions, trackTypes)
										   .build();
							} else 
								playlist = null;
						} else 
							playlist = null;
					} else 
						playlist = null;
					// Cancellation takes priority over a built playlist, so a cancelled expansion
					// never becomes current.
					if (expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// EXPANDED is stored before AudioService and listeners hear of the
						// playlist, which then replaces currentPlaylist.
						setStatus( PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING, so the last stored status reflects the save.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus( PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING);
				// Saves the shared playlist as it stands; a null playlist or missing filename ends
				// in ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action))
				// Handled in onStartCommand
				return;
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failStatus;
				try {
					// Taken before the load, so the file's age is measured from when the request
					// started.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					// On cancel this returns null without changing the status; a failure sets
					// ERROR_LOADING.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						long lastModified = loader.timestamp;
						long ageMilliSecs = now - lastModified;
						// With the one-day default and a timestamp 100,000,000 ms old, the age
						// exceeds 86,400,000, so the result is STALE and null. A negative age (a
						// timestamp in the future) is stale too, and a max age of 0 or less skips
						// the check.
						if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
							failStatus = PlaylistStatus.STALE;
						else {
							// Only a fresh playlist is returned, after FRESH is stored and
							// AudioService is told.
							playlist = loader.getPlaylist(this);
							setStatus( PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
							return playlist;
						}
					} else if (loader.hasFailed())
						failStatus = PlaylistStatus.ERROR_LOADING;
					else
						return playlist;
				} catch (FileNotFoundException e) {
					// This catch must come before the IOException one: FileNotFoundException is a
					// subclass, and the compiler rejects the reverse order.
					failStatus = PlaylistStatus.NOT_FOUND;
				} catch (IOException e) {
					e.printStackTrace();
					failStatus = PlaylistStatus.ERROR_LOADING;
				}
			setStatus( failStatus);
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Any missing input or an IOException from save falls through to ERROR_SAVING and an error
		// broadcast that carries the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus( PlaylistStatus.SAVING);
			// The save runs through a loader that wraps the playlist and replaces the loader
			// field, which is why onDestroy leaves the loader alone during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus( PlaylistStatus.SAVED);
				// broadcast success
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously on the worker thread, so readStatus elsewhere in the process
		// sees the new status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read at send time, so each caller sets the status first; the filename
		// and id extras are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

}
