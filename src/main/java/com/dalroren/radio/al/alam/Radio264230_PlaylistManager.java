/*
 * Runs playlist work on the IntentService worker thread: each LOAD, EXPAND or SAVE intent is
 * handled in turn by onHandleIntent, which reads a playlist from a file, builds an expanded
 * playlist from string-array resources, or writes one back out. Each step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, so the static readStatus,
 * isLoading, isExpanding and isSaving helpers can be asked from any ContextWrapper. Results go out
 * as local broadcasts carrying the status, file name or playlist id. The static lastPlaylist links
 * the actions: LOAD and EXPAND set it and EXPAND and SAVE read it, so EXPAND or SAVE needs an
 * earlier LOAD, EXPAND or setLastPlaylist. A CANCEL intent takes effect in onStartCommand, marking
 * the current loader and expander cancelled.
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

public class Radio264230_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by the static accessors; a successful LOAD or
	 * EXPAND sets it, and EXPAND and SAVE take their input from it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Builds a LOAD intent whose action string equals ACTION_LOAD; the max age of 0 turns off the
	 * staleness test in loadPlaylist, which only runs when maxAge > 0.
	 */
	static Intent loadIntent(Context ctx, String inputFile) {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264230.PlaylistManager.action.LOAD", null,
				ctx, Radio264230_PlaylistManager.class);

		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, inputFile);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Reads the status last written by setStatus from the same preferences file, giving UNKNOWN
	 * when none has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264230.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			plStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return plStatus;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
	 * an expansion runs.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);
		return plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);
		return plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING;
	}

	private static final String PREFIX = "com.dalroren.radio.al.alam.Radio264230.PlaylistManager.";

	// Intent extras use a prefix without the class number
	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * 86,400 seconds times 1000 gives 86,400,000 ms, one day; used only when a LOAD intent carries
	 * no max-age extra.
	 */
	private static final long PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS_DEFAULT = 86400000; // 60
																					// *
																					// 60
																					// *
																					// 24
																					// seconds
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	public Radio264230_PlaylistManager() {
		super(Radio264230_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not marked cancelled; a
		// pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
		// reaches the loader and expander while the worker thread is still busy; super then queues
		// the intent like any other.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String inputFile = intent
						.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				long maxAge = intent
						.getLongExtra(
								PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
								PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS_DEFAULT);
				if (inputFile == null || "".equals(inputFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
					return;
				}
				Playlist pl = loadPlaylist(inputFile, maxAge);

				// A cancelled load leaves the status at LOADING inside loadPlaylist, so this check
				// is what turns it into CANCELLED_LOADING; a cancel that arrives after
				// loadPlaylist returns is caught here too.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inputFile, null);
					return;
				}

				// The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
				if (pl == null) {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(
							PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					playlistNotLoadedIntent
							.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
									inputFile);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					return;
				}

				if (pl != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so getLastPlaylist already returns the
					// playlist whose id the intent carries.
					lastPlaylist = pl;
					playlistLoadedIntent.putExtra(
							PLAYLIST_MANAGER_EXTRA_FILENAME, inputFile);
					playlistLoadedIntent.putExtra(
							PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever playlist the last LOAD, EXPAND or setLastPlaylist left
				// here; without one it fails at once with ERROR_EXPANDING.
				final Playlist parent = lastPlaylist;
				if (parent == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String parentPlaylistId = parent.id;

				// Each resource id defaults to 0 when its extra is absent, and all four go to
				// getStringArray below, so a caller has to supply every one.
				int files = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				int titles = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				int descriptions = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypes = intent.getIntExtra(
						PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

				String outputFilename = intent
						.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A missing file name still gives true here when the save extra is true, because
				// "".equals(null) is false; savePlaylist then rejects the null name with
				// ERROR_SAVING.
				boolean save = !"".equals(outputFilename)
						&& intent.getBooleanExtra(
								PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expanded = null;
				if (cancelled) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parent.id);
					return;
				} else if (parent != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field before expand runs so a cancel from onStartCommand or
						// onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(parent.id,
								parent.folder);
						if (expander != null) {
							String[] allFiles = res.getStringArray(files);
							String[] allTitles = res.getStringArray(titles);
							String[] allDescrs = res
									.getStringArray(descriptions);
							String[] allTracksTypes = res
									.getStringArray(trackTypes);

							// Shuffle and repeat carry over, so the expanded playlist plays as
							// the parent did.
							expander.shuffleMode = parent.shuffleMode;

							expander.repeatMode = parent.repeatMode;

							expanded = expander.expand(allFiles, allTitles,
									allDescrs, allTracksTypes).build();
						}
					}
				}

				// A cancel during expansion is detected after the build and wins over any playlist
				// it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before lastPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = expanded;
						playlistExpandedIntent.putExtra(
								PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
								expanded.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing EXPANDED
					// as the stored status.
					if (save)
						savePlaylist(expanded, outputFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If lastPlaylist is null, or the file name is null or empty, savePlaylist records
				// ERROR_SAVING and broadcasts an error.
				Playlist parent = lastPlaylist;
				final String outputFilename = intent
						.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(parent, outputFilename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or IOException. The status
	 * is set for each case except cancel, which leaves it as LOADING.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAge) {
		Playlist pl = null;

		// The loader goes in the field before load starts so onStartCommand and onDestroy can mark
		// it cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, inputFile);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					pl = null;
				} else {
					// Age runs from the loader's timestamp up to the moment this load began.
					long age = start - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before
					// start gives an age above maxAge and STALE; a timestamp after start gives a
					// negative age and is STALE as well.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						pl = null;
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is then passed on by onHandleIntent in the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String outputFilename) {
		if (pl == null || outputFilename == null || "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}

		// Status becomes SAVING before the loader is replaced, so onDestroy, which checks status
		// first, leaves this write running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null) {
			try {
				loader.save(this, outputFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(
						PLAYLIST_MANAGER_EXTRA_FILENAME, outputFilename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFilename, null);
			}
		}
	}

	/**
	 * Writes both the volatile field, read by broadcastError and onDestroy, and the preferences
	 * read by readStatus; commit writes synchronously, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264230.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus has to run before this; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS,
				status.name());

		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			errorIntent
					.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
							playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * @param pl
	 *            the lastPlaylist to set
	 */
	static void setLastPlaylist(Playlist pl) {
		// Lets other code supply the playlist that a following EXPAND or SAVE will use.
		lastPlaylist = pl;
	}

	/**
	 * Returns the prefix of the action and broadcast strings, not the one the extras use.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

}
