/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus in private shared preferences and reports the outcome with
 * local broadcasts. LOAD reads a file through a PlaylistLoader, checks its age and stores the
 * result as the static current playlist. EXPAND rebuilds that current playlist from four resource
 * string arrays and may then save it, and SAVE writes the current playlist to a file, so both
 * depend on an earlier LOAD or EXPAND. CANCEL is handled in onStartCommand on the main thread,
 * which flags the running loader or expander through the volatile fields.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio264989_PlaylistManager extends IntentService {

	/**
	 * The worker thread creates a new loader and expander for each request; they are volatile so
	 * onStartCommand and onDestroy, on the main thread, see the latest instance to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance. LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public Radio264989_PlaylistManager() {
		super("Radio264989_PlaylistManager");
	}

	/**
	 * Returns the shared start of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264989.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than an instance field, so callers need no reference to
	 * the running service and see only the last status that was written.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted; without this extra, onHandleIntent would fall back to its default age.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.action.LOAD", null, ctx,
				Radio264989_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; a cancelled
	 * loader leaves the status at LOADING, a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the moment loading began. With a limit of 86400000 ms,
					// a file stamped 90000000 ms before start is STALE, and a file stamped after
					// start gives a negative age and is STALE too.
					final long fileAgeMillisecs = start - loader.timestamp;
					// A positive maximum age rejects files that are too old or dated in the future
					if (maxAgeMillisecs > 0L
							&& (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh load, and this happens before
						// onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; this catch must stay before the
				// IOException one because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; a stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264989.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously on the
	 * calling thread before the method returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences("com.dalroren.radio.al.alam.Radio264989.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
	 * IOException, it ends with ERROR_SAVING and an error broadcast; on success it returns early
	 * and skips that error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent bcast = new Intent();
				bcast.setAction("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bcast);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor because the service context is only usable
		// once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load and a pending or
		// running expansion are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. LOAD, EXPAND and SAVE each set an
	 * in-progress status first, then a final status, and then broadcast.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used only when the intent carries no age extra.
				final long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, so a playlist loaded just before CANCEL
					// arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent bcast = new Intent();
							bcast.setAction("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist find the new playlist.
							currentPlaylist = playlist;
							bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						final Intent bcast = new Intent();
						bcast.setAction("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by the last LOAD or EXPAND; when there
				// is none, the request fails with ERROR_EXPANDING and a broadcast without an id.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int ttypesResId = intent.getIntExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// Saving also needs the SAVE_AFTER_EXPANDING flag. A null filename passes the
					// empty-string test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander keeps the playlist's id and folder, and the
							// description, author and version are copied over, so only the track
							// data comes from the resource arrays.
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.folder);
							if (expander != null) {
								// All four resource IDs default to 0 when the extra is absent, and
								// 0 is not a valid resource ID, so getStringArray would throw
								// Resources.NotFoundException.
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descs = res
										.getStringArray(descsResId);
								final String[] ttypes = res
										.getStringArray(ttypesResId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.version = playlistToExpand.version;
								playlist = expander.expand(files, titles, descs,
										ttypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and the EXPANDED broadcast come before any save, so a later
						// save failure does not undo the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent bcast = new Intent();
							bcast.setAction("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread as each intent arrives and before it joins the worker queue, so
		// CANCEL can reach work already running instead of waiting behind it.
		if (intent != null) {
			if ("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.action.CANCEL".equals(intent
					.getAction())) {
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
		// CANCEL is also passed on here, so it is queued and then ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses the current status as the reason, so callers set the failure status before calling; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction("com.dalroren.radio.al.alam.Radio264989.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

}
