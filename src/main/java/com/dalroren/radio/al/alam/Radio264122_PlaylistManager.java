/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and announces each outcome with a LocalBroadcastManager broadcast. Every stage is
 * recorded as a PlaylistStatus in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers even when the service is not running. The static
 * currentPlaylist is set after a successful load or expand and is the input for EXPAND and SAVE,
 * so those need an earlier LOAD or setCurrentPlaylist in the same process. CANCEL is handled on
 * the main thread in onStartCommand, which flags the service and cancels the active loader or
 * expander; onHandleIntent checks those flags after each long step.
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
 * Wrapper service around {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander} with
 * additional status tracking and signal broadcasting.
 * <p>
 * It has no notifications. It stops when it finishes its current action or action is cancelled.
 * Any other application components will start it again and it will stop again.
 */
public class Radio264122_PlaylistManager extends IntentService {

	/**
	 * Prefix for both the action and the broadcast names; getActionPrefix exposes it so receivers
	 * can match the broadcasts.
	 */
	private static final String ACTION_PREFIX =
			"com.dalroren.radio.al.alam.Radio264122.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.dalroren.radio.al.alam.PlaylistManager.";

	/**
	 * The preferences file holds a single "STATUS" key, written by setStatus and read by
	 * readStatus, so the last status outlives the service instance.
	 */
	private static final String PREFERENCES_NAME =
			"com.dalroren.radio.al.alam.Radio264122.PlaylistManager";

	/**
	 * Workload actions.
	 * <p>
	 * Note: There is no EXPAND_AND_SAVE action. Use EXPAND action with
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} flag.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Signal broadcasts.
	 * <p>
	 * ERROR broadcast carries the status and, where known, the file name or the playlist id.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Extras set with signal broadcasts
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Extras set with intents
	 * <p>
	 * <code>EXTRA_SAVE_AFTER_EXPANDING</code> flag set with {@link #ACTION_EXPAND} works similar
	 * to using {@link #ACTION_EXPAND} and {@link #ACTION_SAVE} with no intervening receiving of
	 * signal broadcasts. Additionally, it evaluates as <code>false</code> if the file name in
	 * intent is empty.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Package-visible because createLoadIntent and outside callers put the file name in intents;
	 * the LOADED, NOT_LOADED, SAVED and error broadcasts carry it back.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extras set with signal broadcasts
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Static, so it is shared by every service instance and by callers in the process, and it
	 * keeps the playlist after the service stops.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only in onStartCommand and read by the worker after loading, and before and after
	 * expanding.
	 */
	private volatile boolean cancelled;


	public Radio264122_PlaylistManager() {
		super("Radio264122_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(final Context ctx, String loadFromFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Radio264122_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, loadFromFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing, and sets
	 * the matching status in every case except cancellation. On success it sets FRESH and hands
	 * the playlist to AudioService, but it sends no broadcast; onHandleIntent does that. The new
	 * loader goes into the field so that onStartCommand can cancel it in the middle of a load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// The time is read before the load, so the age is measured from the start of the
				// load. For example, with a max age of 86,400,000 ms (24 h) and a loader timestamp
				// 25 h earlier, the age is 90,000,000 ms and the result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader returns null. A failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// A timestamp later than now gives a negative age, and that also counts as stale.
				// A max age of 0 or less skips the check.
				if ((maxAgeMillis > 0)
						&& ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist is built only after the age check, so a stale file is never handed
				// to AudioService.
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

	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored name is not a constant of PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast that
	 * carries the name. Otherwise the status goes to SAVING and then to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// onDestroy checks SAVING and then leaves the loader alone, so stopping the service does
		// not cancel a write in progress.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra comes from the status field, so every error path calls setStatus before this
	 * method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * without a bound service.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly; the expander is cancelled through
	 * cancel().
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so a bad intent briefly shows
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is 24 * 3600 * 1000 = 86,400,000 ms.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes precedence over the load result: CANCELLED_LOADING is
				// reported as an error and currentPlaylist is left unchanged.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist currPlaylist = currentPlaylist;
				// With nothing loaded there is nothing to expand, so the error broadcast carries
				// neither a file name nor a playlist id.
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept before expanding so that the later error broadcasts can name the
				// playlist.
				String plId = currPlaylist.id;
				// All four array resource ids default to 0 when absent, so callers must supply
				// each one.
				final int filesArrayResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off saving after the expand. A null name passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand =
						!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// This check happens before the expansion starts, so a cancel that arrived earlier
				// avoids reading the resources at all.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander =
								new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.folder);
						if ((expander != null)) {
							String[] files = res.getStringArray(filesArrayResId);
							String[] titles = res.getStringArray(titlesArrayResId);
							String[] descriptions = res.getStringArray(descriptionsArrayResId);
							String[] trackTypes = res.getStringArray(trackTypesArrayResId);
							// The expander copies its metadata from the current playlist, so the
							// expanded playlist keeps the folder, author, description and version.
							expander.path = currPlaylist.folder;
							expander.author = currPlaylist.author;
							expander.description = currPlaylist.description;
							expander.version = currPlaylist.version;
							playlist =
									expander.expand(files, titles, descriptions, trackTypes)
											.build();
						}
					}
				}
				// This covers a cancel that arrives while expand is running.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				if (playlist != null) {
					// EXPANDED is stored before AudioService and the receivers are told; an
					// optional save that follows moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist. currentPlaylist becomes the
					// expanded one just below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// The save runs in the same intent, so no other queued intent can run between
					// the expand and the save.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The playlist comes from currentPlaylist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in {@link #onStartCommand}
				;
			}
		}
	}

	/**
	 * This runs on the main thread, so a CANCEL takes effect even while the worker is busy with an
	 * earlier intent. The intent is still passed to super, so it is queued and reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service, and onDestroy then cancels whatever
			// is still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
