/*
 * An IntentService that loads, expands and saves the app's playlist on its worker thread, one
 * queued intent at a time, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. LOAD reads a playlist file, rejects it if it is older than the requested
 * age, and makes it the static currentPlaylist. EXPAND builds a larger playlist from four
 * string-array resources on top of currentPlaylist and can then save it, while SAVE writes
 * currentPlaylist to a file. Every state change goes through setStatus, which keeps the volatile
 * status field and a shared-preferences copy in step, so the static readStatus helpers can report
 * progress to other components. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander while onHandleIntent is still busy.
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

public class Radio264111_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast publish its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current LOAD, or the saver of the current save because savePlaylist
	 * reuses this field; onStartCommand and onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent on the main thread and checked by onHandleIntent between steps.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;

	/**
	 * Static, so it outlives this service instance between intents; EXPAND and SAVE work on
	 * whatever LOAD, an earlier EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Builds an explicit LOAD intent for startService; the filename must be non-empty or the load
	 * ends in ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.LOAD", null, context, Radio264111_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));  // a max age of 0 accepts a playlist of any age

		return intent;
	}

	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264111.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a running service; with no
	 * stored value it returns UNKNOWN, and a stored string that is not a PlaylistStatus name would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264111.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Radio264111_PlaylistManager() {
		super("Radio264111_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {  // don't cancel the saving of the playlist
			// savePlaylist keeps its saver in loader, so skipping this while SAVING keeps the
			// saver from being marked CANCELLED.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				long maxAgeMSecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);  // default to one day
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMSecs);
					// A cancel can arrive through onStartCommand while loadPlaylist runs;
					// loadPlaylist then leaves status at LOADING, and this branch turns it into
					// CANCELLED_LOADING. The expander test also catches an expander cancelled
					// earlier on this service instance.
					if (!cancelled && ((loader == null) || !loader.isCancelled())) {
						if (!cancelled && ((expander == null) || !expander.isCancelled())) {
							if (p != null) {
								// playlist loaded -- notify broadcast audience
								if (p != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The loaded playlist becomes current before the broadcast, so
									// receivers calling getCurrentPlaylist see it.
									currentPlaylist = p;
									broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
									broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", p.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
							} else {
								// playlist not loaded -- broadcast the status
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// status here is whatever loadPlaylist left: STALE, NOT_FOUND
								// or ERROR_LOADING.
								broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static playlist so the whole expansion works on one
				// object even if setCurrentPlaylist is called meanwhile.
				Playlist p = currentPlaylist;
				if (p != null) {
					String playlistId = p.id;
					Playlist expandedPlaylist = null;
					boolean savePlaylist = false;
					// Missing resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must send all four.
					int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// A null filename still reads the save flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (!cancelled) {
						if (p != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(p.id, p.folder);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Source, path and version are set on the expander before
									// expand and build run.
									expander.source = p.source;
									expander.path = p.folder;
									expander.version = p.version;
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					// A cancel during expand/build returns here, before currentPlaylist is
					// replaced.
					if ((expander != null) && expander.isCancelled()) {
						// was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before it becomes current and
						// is announced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// playlist expanded -- notify broadcast audience
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so receivers hear
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.SAVE".equals(action)) {
				// Status goes to SAVING before the inputs are checked, so an invalid request shows
				// SAVING briefly before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			} else if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.CANCEL".equals(action)) {
				// ignore -- the upper level method onStartCommand handles this
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* cancel any long running operations in progress */
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs onHandleIntent on one worker thread in queue order, so a CANCEL
			// seen only there would wait behind the job it means to stop; catching it here acts at
			// once. It is still passed on below, where onHandleIntent ignores it.
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, whose onDestroy cancels again any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		/* forward everything to onHandleIntent method */
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; other outcomes return null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, except a cancel, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the time spent loading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel this returns null without setting a status; a loader error sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// check to make sure playlist isn't too old
					if (maxAgeMSecs > 0) {
						if ((age < 0) || (age > maxAgeMSecs)) {
							// this loaded playlist is too old
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent makes the playlist current and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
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
	 * Writes the playlist through a PlaylistLoader wrapping it; success sets SAVED and broadcasts
	 * PLAYLIST_SAVED, while a null playlist, a null or empty filename or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// The early return keeps the success path from reaching the error lines below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field first, then commits the name synchronously so a readStatus call
	 * right after sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264111.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name, so setStatus must be called first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
