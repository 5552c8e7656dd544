/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. LOAD, EXPAND and
 * SAVE action intents drive it, and it reports each outcome through local broadcasts. The playlist
 * it loads or expands is kept in a static field, so EXPAND and SAVE work on whatever LOAD, EXPAND
 * or setCurrentPlaylist last stored. Each stage records a PlaylistStatus in a field and in shared
 * preferences, and the static helpers read the stored status without a service instance. CANCEL
 * intents are caught in onStartCommand, so they can stop the current loader or expander while
 * another intent is still being handled.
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

public class Radio264542_PlaylistManager extends IntentService {

	/**
	 * Shared by every caller of the static accessors and by later intents. A successful LOAD or
	 * EXPAND replaces it, and EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Each load and save replaces it, so a cancel reaches only the
	 * latest one.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a CANCEL intent. It is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value given to setStatus. The ERROR and PLAYLIST_NOT_LOADED broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio264542_PlaylistManager() {
		super("Radio264542_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0L, which turns off the staleness check in
	 * loadPlaylist. An intent without that extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.LOAD", null,
				context, Radio264542_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Loads the playlist from the given file; a max age above zero rejects older files as stale.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		fileHandler = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader handler = fileHandler;
		Playlist playlist = null;
		if (handler != null) {
			PlaylistStatus failureStatus;
			try {
				// The clock is read before the load, so age counts from when loading began. For
				// example, a timestamp 1000 ms before now with a max age of 500 gives an age of
				// 1000, which is STALE. A timestamp in the future gives a negative age, which is
				// also STALE.
				long currentTimeMillis = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					long age = currentTimeMillis - fileHandler.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = fileHandler.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before the caller stores it
					// and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled handler returns null without setting a status, and the caller
				// reports the cancel. A failed handler ends in ERROR_LOADING.
				if (fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}

	/**
	 * Reads the stored status and falls back to UNKNOWN when none has been written. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264542.PlaylistManager",
				MODE_PRIVATE);
		return sharedPreferences != null && sharedPreferences.contains("STATUS")
				? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}

	public static String getActionPrefix() {
		// Actions are this prefix plus "action.X" or "broadcast.X". Extras use the separate
		// "com.dalroren.radio.al.alam.PlaylistManager.extra." prefix.
		return "com.dalroren.radio.al.alam.Radio264542.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio264542_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an ERROR
	 * broadcast. An IOException during the save ends on the same path. A successful save sends
	 * PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileHandler with a loader that wraps the playlist. While status is SAVING,
			// onDestroy leaves this loader running.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	// Keeps the status in memory and persists it so other components can query it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264542.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously. That runs on the worker thread, because every
				// caller of setStatus is reached from onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so receivers can tell NOT_FOUND from ERROR_LOADING or a
	 * cancel. Callers therefore set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This helper and the two below read the stored status, so they still report the last stage
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods use this manager, so they rely on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels the loader by setting its state directly, except while saving, when the save is
		// left to finish. The expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// LOADING is stored first. A missing or empty file name ends in ERROR_LOADING with an
			// ERROR broadcast.
			if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// An intent without this extra uses a one-day limit (86400000 ms).
				long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel seen through the flag, the loader or the expander overrides any
					// status loadPlaylist set. It ends in CANCELLED_LOADING with an ERROR
					// broadcast.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory("android.intent.category.DEFAULT");
								// The playlist is stored before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								Radio264542_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
										fileName);
								loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
							return;
						}
						// Reached when nothing was cancelled but no playlist came back. The status
						// sent is whatever loadPlaylist stored, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist. Without one it ends in ERROR_EXPANDING with
				// an ERROR broadcast that carries no ids.
				Playlist source = Radio264542_PlaylistManager.currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					int saveAfterExpanding = 0;
					// Each id must name a string-array resource. Resources.getStringArray throws
					// NotFoundException for an id it cannot resolve.
					int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the flag is true and the name is not empty. A
					// null name still passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)
							&& intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						saveAfterExpanding = 1;
					}
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source's id and folder. Its
							// description, author, category and image are copied over below.
							this.builder = new Playlist.PlaylistExpander(source.id, source.folder);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expandBuilder = this.builder;
								expandBuilder.description = source.description;
								expandBuilder.author = source.author;
								expandBuilder.category = source.category;
								expandBuilder.image = source.image;
								// Expands using the four parallel string arrays and builds the
								// resulting playlist.
								playlist = expandBuilder.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expansion sends CANCELLED_EXPANDING with the id captured
					// before expanding.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the source as the current playlist
							// before PLAYLIST_EXPANDED goes out.
							Radio264542_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding != 0) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Saves whatever the current playlist is to the file name in the intent.
			if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio264542_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
				return;
			}
			"com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	// Cancel requests are handled here so they take effect while another intent is being processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel can act while onHandleIntent is busy on the
		// worker thread. stopSelf leads to onDestroy. The intent is still passed to super, which
		// queues it, and onHandleIntent matches no branch for CANCEL.
		if (intent != null
				&& "com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
