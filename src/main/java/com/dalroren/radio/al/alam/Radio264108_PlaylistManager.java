/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved file with
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age; on success the
 * playlist becomes the static current playlist. An expand builds a fuller playlist from that
 * current playlist and four string-array resources with Playlist.PlaylistExpander, and can save
 * the result afterwards; a save writes the current playlist to a file. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static readStatus helpers. A cancel intent is acted on in onStartCommand
 * on the main thread, through shared volatile fields, because queued intents would otherwise wait
 * behind the running one.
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

public class Radio264108_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name extends this prefix, while extras use extraPrefix, so
	 * receivers must match each full string exactly.
	 */
	private final static String actionPrefix =
			"com.dalroren.radio.al.alam.Radio264108.PlaylistManager.";
	private final static String extraPrefix =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.";
	/**
	 * Preferences file that keeps the last status under keyStatus; setStatus writes it and
	 * readStatus reads it from any context.
	 */
	private final static String prefsName =
			"com.dalroren.radio.al.alam.Radio264108.PlaylistManager";
	private final static String keyStatus = "STATUS";

	public final static String actionLoad = actionPrefix + "action.LOAD";
	public final static String extraFilename =
		extraPrefix + "FILENAME";
	public final static String actionCancel =
			actionPrefix + "action.CANCEL";

    public final static String broadcastPlaylistLoaded =
			actionPrefix + "broadcast.PLAYLIST_LOADED";
	public final static String broadcastPlaylistNotLoaded =
			actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	public final static String actionExpand = actionPrefix + "action.EXPAND";
	public final static String extraPlaylistId =
			extraPrefix + "PLAYLIST_ID";
	public final static String broadcastPlaylistExpanded =
			actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	public final static String actionSave = actionPrefix + "action.SAVE";
	public final static String broadcastPlaylistSaved =
			actionPrefix + "broadcast.PLAYLIST_SAVED";


	public final static String broadcastError =
			actionPrefix + "broadcast.ERROR";

	
	public final static String extraMaxAgeMillisecs =
			extraPrefix + "MAX_AGE_MILLISECS";
	public final static String extraSaveAfterExpanding =
			extraPrefix + "SAVE_AFTER_EXPANDING";
	public final static String extraStatus =
			extraPrefix + "STATUS";
	public final static String extraFilesResId =
			extraPrefix + "FILES_RES_ID";
	public final static String extraTitlesResId =
			extraPrefix + "TITLES_RES_ID";
	public final static String extraDescriptionsResId =
			extraPrefix + "DESCRIPTIONS_RES_ID";
	public final static String extraTrackTypesResId =
			extraPrefix + "TRACK_TYPES_RES_ID";

    private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the stored status; broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This field and the two below are written by onStartCommand on the main thread and read by
	 * the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;


	/**
	 * Static, so it outlives a service instance: expand and save work on whatever the last
	 * successful load or expand left here, or what setCurrentPlaylist stored.
	 */
	private static Playlist currentPlaylist;


	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(actionLoad, null, context,
                Radio264108_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(extraMaxAgeMillisecs, 0L);

		return intent;
	}

	public Radio264108_PlaylistManager() {
		super("Radio264108_PlaylistManager");
	}

    
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && actionCancel.equals(intent.getAction())) {
			// Cancel the playlist loading or expansion
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, while a running or
		// pending load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isPending()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();
			if (actionLoad.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(extraFilename);
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs,
						86400000L);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist that finished just
					// as the cancel arrived is discarded rather than broadcast.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastPlaylistLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									extraFilename, filename);
							broadcastIntent.putExtra(
									extraPlaylistId,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The broadcast carries the status that loadPlaylist left, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPlaylistNotLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(extraStatus,
								status.name());
						broadcastIntent.putExtra(extraFilename,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a stored playlist, expansion fails with ERROR_EXPANDING and an error
				// broadcast that has neither filename nor id.
				Playlist storedPlaylist = currentPlaylist;

				if (storedPlaylist != null) {
					final String playlistId = storedPlaylist.id;

					// All four array ids must be supplied; an absent one reads as 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							Radio264108_PlaylistManager.extraFilesResId, 0);
					int titlesResId = intent.getIntExtra(
							Radio264108_PlaylistManager.extraTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(
							Radio264108_PlaylistManager.extraDescriptionsResId,
							0);
					int trackTypesResId = intent.getIntExtra(
							Radio264108_PlaylistManager.extraTrackTypesResId, 0);
					String filename = intent.getStringExtra(extraFilename);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									extraSaveAfterExpanding, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylist.id);
						return;
					} else {
						if (storedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(storedPlaylist.id,
										storedPlaylist.folder);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions =

									resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									playlist = expander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancelled expander takes priority over a missing result, so a cancel
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(broadcastPlaylistExpanded);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									extraPlaylistId,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs only after the expanded broadcast, and it reports its own
						// SAVED or ERROR_SAVING outcome.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}			
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(extraFilename));
			} else if (actionCancel.equals(action)) {
				// Do nothing
			}
		}
	}

	private void savePlaylist(Playlist audioPlaylist, String filename) {
		if (audioPlaylist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through the loader field, which lets onDestroy see it and leave it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(audioPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcastPlaylistSaved);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(extraFilename,
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first; commit then writes synchronously, so a readStatus call made
		// after setStatus returns sees the new value.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(keyStatus,
						status.name());
				editor.commit();
			}
		}
	}
    
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if the file is stale
					long diff = now - loader.timestamp;
					if (maxAgeMillis > 0L
							&& (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	 * The status is always included, but the filename and playlist id only when non-null, so
	 * receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio264108_PlaylistManager.broadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read the last stored status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				prefsName, MODE_PRIVATE);
		if (prefs != null) {
			String statusName = null;
			if (prefs != null && prefs.contains(keyStatus)) {
				statusName = prefs.getString(keyStatus,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This also returns true while an expansion runs.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist audioPlaylist) {
		currentPlaylist = audioPlaylist;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
}
