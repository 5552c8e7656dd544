/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a file,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist; each job reports its result through local broadcasts. Each status
 * change is kept in the volatile field and also committed to private SharedPreferences, so the
 * static getStatus, isLoading, isSaving and isExpanding can read it with only a ContextWrapper.
 * The static currentPlaylist is the shared state: successful LOAD and EXPAND replace it, EXPAND
 * reads it as its source and SAVE writes it. CANCEL is caught in onStartCommand on the main
 * thread, which flags the live loader and expander that the worker checks after each step.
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

public class Radio264149_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * empties.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load or save, and cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio264149_PlaylistManager() {
		super("Radio264149_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; a LOAD intent without that extra
	 * defaults to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264149" +
								".PlaylistManager.action.LOAD", null, context,
								Radio264149_PlaylistManager.class);
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
								"com.dalroren.radio.al.alam.PlaylistManager"
								+ ".extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. A loader failure
	 * sets ERROR_LOADING; on cancel no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// Taken before load, so time spent reading the file does not count toward the
			// playlist's age.
			long retrievedTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			// Example: max age 86400000 and a timestamp 90000000 ms old give a delta above the
			// limit, so STALE; a negative delta, a timestamp in the future, is stale as well.
			long timeDelta = retrievedTime - loader.timestamp;
			if (maxAgeMillis > 0
							&& (timeDelta < 0 || timeDelta > maxAgeMillis)) {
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

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string must be an enum constant name,
	 * as setStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
						"com.dalroren.radio.al.alam.Radio264149."
						+ "PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
												PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264149.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast; success sends PLAYLIST_SAVED
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a CANCEL during a save flags this saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
						"com.dalroren.radio.al.alam.PlaylistManager"
						+ ".extra.FILENAME",
						filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so the stored status is already on disk before any broadcast
	 * that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
						"com.dalroren.radio.al.alam.Radio264149."
						+ "PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
					"com.dalroren.radio.al.alam.PlaylistManager"
					+ ".extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(
						"com.dalroren.radio.al.alam.PlaylistManager"
						+ ".extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(
									"com.dalroren.radio.al.alam"
									+ ".PlaylistManager.extra.PLAYLIST_ID",
									playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left running on teardown; otherwise a running or pending
		// loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.dalroren.radio.al.alam.Radio264149.PlaylistManager"
			+ ".action.LOAD").equals(action)) {
				// Stored first so isLoading reports true for the whole job, including early
				// failures.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
										"com.dalroren.radio.al.alam"
										+ ".PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
							"com.dalroren.radio.al.alam.PlaylistManager."
							+ "extra.MAX_AGE_MILLISECS",
							86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over the load result: whatever loadPlaylist returned,
				// currentPlaylist is left unchanged and CANCELLED_LOADING is broadcast.
				if (cancelled || (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sendBroadcast, so receivers calling getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalroren.radio.al.alam"
						+ ".PlaylistManager.extra.FILENAME",
						filename);
						broadcastIntent.putExtra(
											"com.dalroren.radio.al.alam"
											+ ".PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
								getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(
							"com.dalroren.radio.al.alam.PlaylistManager"
							+ ".extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.dalroren.radio.al.alam.PlaylistManager"
							+ ".extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (("com.dalroren.radio.al.alam.Radio264149"
			+ ".PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local copy so a setCurrentPlaylist call from another thread cannot swap the
				// source partway through.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String sourceId = sourcePlaylist.id;

				// Each id defaults to 0 and must name a string-array resource, since
				// getStringArray throws Resources.NotFoundException for an unknown id.
				int filesResId = intent.getIntExtra(
								"com.dalroren.radio.al.alam.PlaylistManager"
								+ ".extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
								"com.dalroren.radio.al.alam.PlaylistManager"
								+ ".extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
									"com.dalroren.radio.al.alam"
									+ ".PlaylistManager.extra."
									+ "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
									"com.dalroren.radio.al.alam"
									+ ".PlaylistManager.extra."
									+ "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
									"com.dalroren.radio.al.alam"
									+ ".PlaylistManager.extra.FILENAME");
				// Only an empty filename blocks saving here: with a null filename and the flag
				// set, saveAfter is true and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename)
								&& intent.getBooleanExtra(
							"com.dalroren.radio.al.alam.PlaylistManager"
							+ ".extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(
									filesResId);
							String[] titles = resources.getStringArray(
									titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							// Metadata is copied from the source onto the expander before expand
							// builds the result.
							expander.description = sourcePlaylist.description;
							expander.image = sourcePlaylist.image;
							expander.author = sourcePlaylist.author;
							expander.category = sourcePlaylist.category;
							playlist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, not the source one.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.dalroren.radio.al.alam"
					+ ".PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Runs on the same worker thread after the EXPANDED broadcast, moving status on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfter)
					savePlaylist(playlist, filename);
			} else if (("com.dalroren.radio.al.alam.Radio264149"
			+ ".PlaylistManager.action.SAVE").equals(action)) {
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
					"com.dalroren.radio.al.alam.PlaylistManager"
					+ ".extra.FILENAME"));
			} else if (("com.dalroren.radio.al.alam.Radio264149"
			+ ".PlaylistManager.action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.dalroren.radio.al.alam.Radio264149.PlaylistManager"
			+ ".action.CANCEL").equals(action)) {
				// Runs on the main thread as soon as CANCEL arrives, even while the worker is
				// busy; the flag is never reset, so later LOAD or EXPAND jobs in this instance
				// also end as cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop; onDestroy then cancels whatever loader or expander is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
