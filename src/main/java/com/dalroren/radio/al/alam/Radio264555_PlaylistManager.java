/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time,
 * records each step's status in shared preferences and reports results through local broadcasts. A
 * load reads a file through Playlist.PlaylistLoader, checks its age and stores the result in the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it, and a save writes currentPlaylist to a file.
 * Cancel requests are caught in onStartCommand on the main thread, so they can flag the job the
 * worker is running. Static helpers let other components read the stored status without the
 * service.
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

public class Radio264555_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; it is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; a successful load or expand sets it, and expand
	 * and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio264555_PlaylistManager() {
		super("Radio264555_PlaylistManager");
	}
	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist; with no extra at all,
	 * onHandleIntent would fall back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.LOAD", null, context, Radio264555_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns the loaded playlist, or null if the file is missing (NOT_FOUND), unreadable
	 * (ERROR_LOADING), too old (STALE) or cancelled. On success it sets FRESH and tells
	 * AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Age is measured from just before the load started; e.g. with maxAgeMillis
					// 86400000 and a timestamp two days old, age is 172800000, which exceeds the
					// limit.
					long age = now - this.loader.timestamp;
					// A positive maximum age rejects playlists saved too long ago or in the future
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Returns null without changing status if the header read was cancelled.
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
	 * constant name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264555.PlaylistManager", MODE_PRIVATE);
		return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264555.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Saves only a non-null playlist to a non-empty filename; on success it broadcasts
	 * PLAYLIST_SAVED and returns early. Bad input or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so readStatus called from another component sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264555.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The current status name travels with the broadcast, so receivers can tell which kind of
	 * failure or cancellation happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here, and isSaving also treats it as saving, so an expand that
	 * may save reports true from both checks.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A load still running or pending is marked cancelled, but a save in progress (status
		// SAVING) is left to finish.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than one day are treated as stale.
				long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns; either the service-wide flag
					// or the loader's own state turns the result into CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (this.expander == null || !this.expander.isCancelled()) {
						if (loaded != null) {
							if (loaded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory("android.intent.category.DEFAULT");
								// currentPlaylist is updated before the broadcast goes out, so
								// receivers calling getCurrentPlaylist get the new playlist.
								currentPlaylist = loaded;
								broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							return;
						}
						// Reached when loadPlaylist returned null without cancellation; the status
						// extra carries NOT_FOUND, STALE, ERROR_LOADING or the unchanged status.
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expand; with none, it ends
				// in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename other than the empty string; a
					// null filename still passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (this.expander != null) {
								// The four arrays are passed to expand in the same order: files,
								// titles, descriptions, track types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries the playback state over so the expanded playlist keeps
								// the same shuffle and repeat modes.
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked again after expand returns, so a cancel that arrives
					// mid-expansion discards the result.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = expanded;
								broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							// Saving happens after the expansion broadcast, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.SAVE".equals(action)) {
				// The save uses whatever playlist is current, so it depends on an earlier load or
				// expand having succeeded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			} else if ("com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The CANCEL intent still reaches onHandleIntent, which
		// ignores it.
		if (intent != null && "com.dalroren.radio.al.alam.Radio264555.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
