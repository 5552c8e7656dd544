/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and rejects it if it is too old, EXPAND builds a larger playlist from string-array
 * resources, and SAVE writes the current playlist to a file. Each step writes its status to shared
 * preferences, so the static helpers can report progress to other components. The static
 * currentPlaylist is the playlist that EXPAND and SAVE work on, and that LOAD and EXPAND replace.
 * CANCEL is handled on the main thread by setting volatile flags that the worker checks after each
 * long call.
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

/**
 * Radio264121_PlaylistManager:
 * <pre>
 * 	   Background service working on the current playlist:
 * 			"LOAD"   : reads a playlist file, unless it is older than the given maximum age
 * 			"EXPAND" : adds the streams from string array resources to the current playlist,
 * 			           optionally saving it afterwards
 * 			"SAVE"   : writes the current playlist to a file
 * 			"CANCEL" : stops loading and expanding, handled in onStartCommand()
 *
 * 	   The status is kept in shared preferences and results are sent as local broadcasts.
 *</pre>
 */
public class Radio264121_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent in onStartCommand on the main thread, and read by the worker
	 * thread, so it must stay volatile for the worker to see the change.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save. onStartCommand and onDestroy read it from the main thread to
	 * cancel a running load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus. The error and not-loaded broadcasts copy its name,
	 * so it must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist without binding to the service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio264121_PlaylistManager() {
		super("Radio264121_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when the limit is positive.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264121_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MS, (long) 0);
		return intent;
	}

	/**
	 * @return the loaded Playlist, otherwise null if not loaded or too old
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				long loadedTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// A cancelled load returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = (loadedTimeMillis - loader.timestamp);
					if ((maxAgeMillis > (long) 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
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
		return (playlist);
	}

	/**
	 * 
	 * @param context
	 * @return saved PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing is stored. valueOf needs an exact constant name,
		// which setStatus provides by writing status.name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The file name and the "STATUS" key must match the ones in setStatus, or status reads
		// will always return UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264121.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (status);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an EXPAND with the keep-saving flag ends by saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist updatedPlaylist) {
		currentPlaylist = updatedPlaylist;
	}

	/**
	 * The same prefix builds both the incoming action names and the outgoing broadcast actions, so
	 * receivers must filter on the prefix plus "broadcast." and a name.
	 */
	public static String getActionPrefix() {
		return ("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that is writing the file, so its state
		// is left alone. An expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 *  Handles the LOAD, EXPAND, SAVE and CANCEL actions.
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing. createLoadIntent
				// always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				playlist = loadPlaylist(playlistFilename, maxAge);

				// An expander left from an earlier EXPAND can still block this path if it was
				// cancelled. Otherwise the result is PLAYLIST_LOADED with the filename and id, or
				// PLAYLIST_NOT_LOADED carrying STALE, NOT_FOUND or ERROR_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled())) {
					if ((expander == null) || !expander.isCancelled()) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The current playlist is set before sending, so receivers that
								// call getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);

								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(loadedIntent);
							}
						} else {
							Intent mutate = new Intent();
							mutate.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							mutate.addCategory(Intent.CATEGORY_DEFAULT);
							mutate.putExtra(EXTRA_STATUS, status.name());
							mutate.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(mutate);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist, EXPAND fails with ERROR_EXPANDING and an error
				// broadcast that has no filename or id.
				final Playlist playlistToExpand = getCurrentPlaylist();

				String oldId = null;
				boolean keepSaving = false;
				String oldFilename = null;

				if (playlistToExpand != null) {
					oldId = playlistToExpand.id;
					// All four resource ids must be supplied. Resources.getStringArray throws
					// Resources.NotFoundException for the default id 0.
					int streamsArrayRes = intent.getIntExtra(EXTRA_STREAMS_RES_ID, 0);
					int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					oldFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test but is then rejected by savePlaylist with ERROR_SAVING.
					keepSaving = (!"".equals(oldFilename) && intent.getBooleanExtra(EXTRA_KEEP_SAVING, false));
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expanding, so CANCEL or
							// onDestroy can stop it partway. Category and source are copied so
							// that the result keeps them.
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (this.expander != null) {
								String[] streamUrls = res.getStringArray(streamsArrayRes);
								String[] streamTitles = res.getStringArray(titlesArrayRes);
								String[] streamDescriptions = res.getStringArray(descriptionsArrayRes);
								String[] streamTypes = res.getStringArray(typesArrayRes);
								Playlist.PlaylistExpander expander = this.expander;
								expander.category = playlistToExpand.category;
								expander.source = playlistToExpand.source;
								playlist = expander.expand(streamUrls, streamTitles, streamDescriptions, streamTypes).build();
							}
						}
					}
					// A cancelled expansion discards its result and reports the id of the playlist
					// it started from.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else {
						if (playlist != null) {
							// The order is: status EXPANDED, AudioService notified, current
							// playlist replaced, broadcast sent, then an optional save that moves
							// the status to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlist);

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							if (keepSaving) {
								savePlaylist(playlist, oldFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds right now. A null playlist or filename ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL can stop a job
			// that onHandleIntent is still running. stopSelf leads to onDestroy, which repeats the
			// cancellation.
			if (ACTION_CANCEL.equals(action)) {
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
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Wraps the playlist in a new loader and assigns it to the loader field, so onDestroy skips
	 * cancelling it while the status is SAVING. On success the status is SAVED and a
	 * PLAYLIST_SAVED broadcast goes out with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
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
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264121.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are not null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	// intent actions
	static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// extras for intent actions
	static private final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_MAX_AGE_MS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_STREAMS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_KEEP_SAVING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// extras for intent broadcasts
	static private final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

	// Default maximum playlist age: 24 hours
	static private final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000L;
}
