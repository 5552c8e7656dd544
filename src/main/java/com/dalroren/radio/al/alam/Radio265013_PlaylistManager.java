/*
 * Runs playlist work on an IntentService worker thread: a load request reads a playlist file and
 * accepts it if it is recent enough, an expand request builds a fuller playlist from the current
 * one plus four string-array resources, and a save request writes the current playlist to a file.
 * Each step records its PlaylistStatus in a volatile field and in private SharedPreferences, so
 * the static status checks work from any component. Results go out as local broadcasts whose
 * actions share one prefix. The static current playlist links the steps: load and expand set it,
 * while expand and save read it. Cancel requests are handled on the main thread in onStartCommand,
 * which sets flags that the worker checks.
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

public class Radio265013_PlaylistManager extends IntentService {

	private static final String NAME = "Radio265013_PlaylistManager";

	private static final String PACKAGE_ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PACKAGE_ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = PACKAGE_ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = PACKAGE_ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = PACKAGE_ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_ACTION_PREFIX = PACKAGE_ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Only load reads this extra. createLoadIntent sets it to 0, and when the extra is absent
	 * onHandleIntent falls back to 86400000 ms.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_FILE = "com.dalroren.radio.al.alam.Radio265013.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Live copy of the status; setStatus also persists it so readStatus can report it without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The worker thread writes this field and the main thread reads it in onStartCommand and
	 * onDestroy, hence volatile. During a save it holds the loader that is doing the writing.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a cancel request sets this, and nothing clears it, so later loads and expands on this
	 * instance take their cancelled branch once past their input checks.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. Expand and save need it to be set first.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Created in onCreate before any intent reaches onHandleIntent. Every result is sent through
	 * it, so broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio265013_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super(NAME);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Because max age is 0, a playlist loaded through this intent is never reported STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio265013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. A cancel leaves the status as the caller set it; a failure sets
	 * ERROR_LOADING. Example:
	 * with maxAge 86400000 and a file stamped 25 hours ago, age is 90000000, so the result is
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from when loading began. A
				// timestamp later than now gives a negative age, which fails the range check and
				// counts as STALE unless maxAge is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it has to be caught first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored yet. A stored value must be a
		// PlaylistStatus name, since valueOf throws IllegalArgumentException for any other string.
		if ((preferences != null) && preferences.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Every broadcast action is built from this prefix, so receivers can use it to match them.
	 */
	public static String getActionPrefix() {
		return PACKAGE_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast that carries the filename if there is one.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wraps the playlist and does the writing. It is stored in the shared loader
			// field, and onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					// SAVED is set only after save returns without an IOException. The saved
					// broadcast then carries the filename.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the persisted status is in place before the caller's
		// next step runs.
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must run setStatus first; receivers learn the reason
		// from this extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, not a live service, so they answer even when no
		// instance is running. The answer is whatever setStatus last committed.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load that is still running or pending is marked
		// cancelled, and an active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so callers polling
				// isLoadingOrExpanding see it at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals overrides the load result: the service flag, the
					// loader's state, or an expander left cancelled by an earlier request. The
					// error broadcast then carries CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
						// failed.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes currentPlaylist before the broadcast, so a
							// receiver that calls getCurrentPlaylist gets it.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever load or setCurrentPlaylist last stored. If
				// nothing is stored, ERROR_EXPANDING is broadcast with no filename or id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistToExpand.id;
					// The intent must carry all four array resource ids. A missing extra yields 0,
					// which names no resource, and getStringArray throws for it.
					int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" gives false and no save. A missing filename with
					// the flag true gives true, and savePlaylist then reports ERROR_SAVING for the
					// null name.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// This is checked before any resources are read, so an earlier cancel skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes its id and folder from the current playlist.
							// Author, category and description are copied onto it before expand
							// runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResID);
								String[] titles = resources.getStringArray(titleResID);
								String[] descriptions = resources.getStringArray(descriptionResID);
								String[] trackTypes = resources.getStringArray(trackTypeResID);
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during expand wins even if a playlist was built. That playlist
					// is dropped and currentPlaylist stays unchanged.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							// The optional save runs last, after the expanded broadcast, and moves
							// the status on to SAVING and then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist. currentPlaylist is
							// replaced with it just below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker. A queued
		// cancel would only be seen after the current job, so the flags are set here instead.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf(); // stop the service and its thread
		}

		// super still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
