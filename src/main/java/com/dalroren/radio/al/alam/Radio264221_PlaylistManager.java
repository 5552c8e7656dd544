/*
 * Loads, expands and saves playlists on an IntentService worker thread, one request at a time, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, a Playlist.PlaylistExpander or savePlaylist. Each step is recorded by setStatus in
 * a field and in private shared preferences, so the static helpers can read progress from any
 * context. The resulting playlist goes to a static field and to AudioService. CANCEL acts in
 * onStartCommand, through volatile fields the worker checks afterwards.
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
 * Manages the current playlist: loading, expanding and saving it
 */
public class Radio264221_PlaylistManager extends IntentService {

	public static String actionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264221.PlaylistManager.";
	}

	public Radio264221_PlaylistManager() {
		super("Radio264221_PlaylistManager");
	}
	
	/**
	 * Only builds the LOAD request for the given file; the caller still has to start the service
	 * with it.
	 */
	static Intent loadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.LOAD", null, context, Radio264221_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFileName);
		// 0: a saved playlist of any age is accepted
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio264221_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status from shared preferences rather than a service field, so it answers even
	 * while no service instance exists and returns UNKNOWN when nothing is stored. setStatus only
	 * ever stores enum names, so valueOf can parse what it reads.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264221.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, so a CANCEL queued
		// behind a long LOAD reaches here only afterwards; the real cancelling happens in
		// onStartCommand.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.LOAD".equals(action)) {
				// Loads a playlist
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty file name fails at once with ERROR_LOADING and an error
				// broadcast carrying that status.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
				// Checked after loading because a CANCEL arriving meanwhile only flips these
				// flags; any of them turns the outcome into CANCELLED_LOADING even when a playlist
				// came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFileName);
					resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				else {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status holds whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
					resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.EXPAND".equals(action)) {
				// Expands the playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResourceId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// A null file name passes this empty check, but savePlaylist later rejects it with
				// ERROR_SAVING; an empty name skips saving entirely.
				boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs; the result keeps the playlist's id and folder and copies
						// its description, author, category and version.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResourceId);
							String[] titlesArray = resources.getStringArray(titlesResourceId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.version = playlist.version;
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					//Playlist expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the PLAYLIST_EXPANDED broadcast and before
					// currentPlaylist is replaced, so at that moment getCurrentPlaylist still
					// returns the unexpanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Saving runs after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						//Saves playlist
						savePlaylist(expandedPlaylist, playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.SAVE".equals(action)) {
				// Saves specified playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; a null playlist or a missing name ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it reaches a LOAD or EXPAND
		// already running on the worker through the volatile fields. super.onStartCommand still
		// queues the CANCEL intent, which then does nothing in onHandleIntent.
		if (intent != null && "com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so stopping the service does not cut a
		// save short; otherwise a pending or running loader is marked cancelled, and a live
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// On cancel, null is returned with no status change; onHandleIntent then sees the
				// cancelled loader and records CANCELLED_LOADING.
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a limit of 86400000 ms and a file stamped 90000000 ms before
				// startTime, the age exceeds the limit and the result is STALE. A stamp later than
				// startTime gives a negative age, which is also STALE, and a limit of 0 skips the
				// check.
				long playlistAge = (startTime - loader.timestamp);
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist for writing and replaces the loader field; onDestroy then skips
			// it because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy in this instance. The preference is written
	 * with a synchronous commit and is what getStatus reads from anywhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264221.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus has to run first; the file name and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null)
			resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			resultIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

}
