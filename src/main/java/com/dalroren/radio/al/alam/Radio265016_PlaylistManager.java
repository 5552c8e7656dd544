/*
 * Loads, expands and saves a playlist as an IntentService, handling one intent at a time on its
 * worker thread and reporting each outcome as a local broadcast. The static currentPlaylist is the
 * shared state between actions: a successful LOAD sets it, EXPAND reads it and replaces it with
 * the expanded playlist, and SAVE writes it to a file, so EXPAND and SAVE need a prior load or a
 * call to setCurrentPlaylist. Every step records a PlaylistStatus in a field and in private shared
 * preferences, which the static helpers such as isLoading read from any context. CANCEL is handled
 * in onStartCommand on the main thread, which flags the running loader or expander before the
 * queued intent reaches onHandleIntent.
 */
package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

public class Radio265016_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and is shared with the callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio265016_PlaylistManager() {
		super("Radio265016_PlaylistManager");
	}

	/**
	 * Intents built here carry a max age of 0, so onHandleIntent's one-day default never applies
	 * to them and any saved file passes the age check.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.LOAD", null, context, Radio265016_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * load leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist ret = null;

		PlaylistStatus notLoadedReason = null;

		if ((this.playlistLoader = new Playlist.PlaylistLoader()) != null) {

			try {

				// The time is taken before loading so that a slow read does not add to the
				// measured age.
				final long now = java.lang.System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {

					// For example, a file saved two hours ago gives age 7,200,000 ms, which passes
					// a one-day limit of 86,400,000 ms; a timestamp later than now gives a
					// negative age and counts as STALE when a limit is set.
					final long age = now - this.playlistLoader.timestamp;

					// a non-positive max age accepts the saved playlist regardless of its age
					if (maxAgeMillis <= 0
					    || age >= 0 && age <= maxAgeMillis) {
						ret = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(ret);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!this.playlistLoader.isCancelled()) {
					notLoadedReason = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (final java.io.FileNotFoundException ex) {
				notLoadedReason = PlaylistStatus.NOT_FOUND;
			}
			catch (final java.io.IOException ex) {
				notLoadedReason = PlaylistStatus.ERROR_LOADING;
				ex.printStackTrace();
			}

			// FRESH and STALE are set where they are decided, so only the failure reasons are
			// written here.
			if (notLoadedReason != null) {
				this.setStatus(notLoadedReason);
			}
		}
		return ret;
	}

	/**
	 * Reads the persisted status, so it reflects the last status written even after the service
	 * has stopped, and gives UNKNOWN when none was ever written; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = null;

		if ((prefs = cw.getSharedPreferences("com.dalroren.radio.al.alam.Radio265016.PlaylistManager", MODE_PRIVATE)) != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * The action and broadcast strings in this class begin with this prefix; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio265016.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio265016_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING; otherwise the
	 * status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null
		    || filename == null
		    || "".equals(filename)) {

			// The status is set before broadcastError because the broadcast copies this.status
			// into its STATUS extra.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {

			this.setStatus(PlaylistStatus.SAVING);

			// Replacing playlistLoader makes the saver the object that onStartCommand and
			// onDestroy see.
			if ((this.playlistLoader = new Playlist.PlaylistLoader(playlist)) != null) {

				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					if (intent != null) {

						intent.setAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

						this.broadcastManager.sendBroadcast(intent);
					}
				}
				catch (final IOException ex) {
					ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus in other components sees the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = null;

		if ((prefs = this.getSharedPreferences("com.dalroren.radio.al.alam.Radio265016.PlaylistManager", MODE_PRIVATE)) != null) {

			SharedPreferences.Editor editor = null;

			if ((editor = prefs.edit()) != null) {

				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always included; the filename and playlist id only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		if (intent != null) {

			intent.setAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());

			if (filename != null) {
				intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {

		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper cw) {

		final PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING
		       || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {

		final PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.SAVING
		       || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// onCreate runs before onStartCommand and onHandleIntent, so every broadcast below can use
		// this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// a save in progress is left to finish
		if (this.status != PlaylistStatus.SAVING) {

			// The loader is stopped by setting its state directly.
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action; each known branch returns when done and unknown actions are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		String action = null;

		if (intent != null && (action = intent.getAction()) != null) {

			if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is persisted before any work so that isLoading reports it during the
				// read.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {

					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING through the error broadcast.
					if (this.cancelled
					    || this.playlistLoader != null && this.playlistLoader.isCancelled()
					    || this.playlistExpander != null && this.playlistExpander.isCancelled()) {

						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {

						final Intent notLoadedIntent = new Intent();
						if (notLoadedIntent != null) {

							notLoadedIntent.setAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, also
							// after a failed load.
							notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else if (playlist != null) {

						final Intent loadedIntent = new Intent();
						if (loadedIntent != null) {

							loadedIntent.setAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces the current playlist; a failed one
							// keeps the previous playlist.
							Radio265016_PlaylistManager.currentPlaylist = playlist;

							loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
				return;
			}

			if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.EXPAND".equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist the last load, expansion or
				// setCurrentPlaylist left here.
				Playlist origPlaylist = Radio265016_PlaylistManager.currentPlaylist;

				if (origPlaylist == null) {

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {

					Playlist expandedPlaylist = null;

					final String origPlaylistId = origPlaylist != null ? origPlaylist.id : null;
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// The flag needs both the extra and a non-empty filename; a missing filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before the expansion starts ends the action here
					// without building anything.
					if (this.cancelled) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylistId);
						return;
					}
					else if (origPlaylist == null) {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
					else {

						final Resources res = this.getResources();

						if (res != null) {

							// The expander is stored in the field before it runs, so a CANCEL
							// arriving meanwhile can reach it.
							this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);

							if (this.playlistExpander != null) {

								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the title, description and author of
								// the original.
								this.playlistExpander.title = origPlaylist.title;
								this.playlistExpander.description = origPlaylist.description;
								this.playlistExpander.author = origPlaylist.author;

								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over both the error and the success result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylistId);
					}
					else if (expandedPlaylist == null) {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, origPlaylistId);
					}
					else if (expandedPlaylist != null) {

						// Order here: EXPANDED, then AudioService, then the broadcast, then an
						// optional save that moves the status on to SAVING and SAVED or
						// ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent expandedIntent = new Intent();
						if (expandedIntent != null) {

							expandedIntent.setAction("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// From now on a SAVE writes the expanded playlist.
							Radio265016_PlaylistManager.currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				return;
			}

			if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING on bad input.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(Radio265016_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));

				return;
			}

			// cancelling is handled in onStartCommand
			if ("com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.CANCEL".equals(action)) {

				return;
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued. A CANCEL sets the flag
	 * and cancels the loader and expander, then stopSelf ends the service and triggers onDestroy;
	 * the CANCEL intent itself is still queued and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null && "com.dalroren.radio.al.alam.Radio265016.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			this.cancelled = true;

			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
