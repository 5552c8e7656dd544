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

/** An IntentService that loads, expands and saves playlists.
 * Results are reported through local broadcasts with actions of the form
 * "com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.SUCCESSVERB_OBJECT" or
 * "com.dalroren.radio.al.alam.Radio265019.PlaylistManager.broadcast.ERROR".  <br/><br/>
 * The current playlist is kept in a static variable so that it is shared by all users of this class. */
public class Radio265019_PlaylistManager extends IntentService {
	/** The prefix to use for all action-related constants. */
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio265019.PlaylistManager.";
	/** The playlist action to use to load a new playlist. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** The playlist action to use to expand the current playlist. */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** The playlist action to use to save a new playlist file. */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** The playlist action to use to cancel a load or expand operation. */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** The playlist action to use when any error situation preventing load, expand, or save operations occurs. */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/** The extra for the maximum playlist age in milliseconds during the load action. */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The playlist action to use to broadcast that a playlist was successfully loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** The playlist action to use to broadcast that a playlist was not loaded. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** The playlist action to use to broadcast that a playlist was successfully expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** The playlist action to use to broadcast that a playlist was successfully saved. */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** The extra for the filename string. */
	static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	/** The extra for the playlist ID. */
	static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	/** The extra for the playlist files resource ID. */
	static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	/** The extra for the playlist titles resource ID. */
	static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	/** The extra for the playlist descriptions resource ID. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The extra for the playlist track types resource ID. */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** The playlist extra to use as a boolean flag if the playlist should be saved after it is expanded */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The extra to use to report the playlist manager status. */
	static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	/** The current playlist, shared across all users of this class. */
	private static Playlist currentPlaylist = null;
	/** The local broadcast manager used to report results within this application. */
	private LocalBroadcastManager localBroadcastManager;
	/** The last known status of a playlist load, expand, or cancel operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The PlaylistLoader instance to be used to load and save playlists. */
	private volatile Playlist.PlaylistLoader loader;
	/** The PlaylistExpander instance used to expand playlists. */
	private volatile Playlist.PlaylistExpander expander;
	/** A flag to keep track of whether the playlist operation has been canceled. */
	private volatile boolean cancelled;

	/** Creates the service with a worker thread named after this class. */
	public Radio265019_PlaylistManager(){
		// Each Intent sent to startService is handled in turn by the worker thread.
		super("Radio265019_PlaylistManager");
	}

	/** Creates an Intent object with the given context and filename AND sets the action to ACTION_LOAD. */
	static Intent createLoadIntent(final Context context, final String infoFilename) {
		// The extra for the maximum age is set to 0, which turns off the age check in
		// loadPlaylist, so this intent accepts a playlist of any age.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio265019_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, infoFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/** Returns a reference to a new Playlist loaded from the given file.
	 * Returns null if the file could not be loaded or if it is older than the given number of milliseconds.
	 * (A maximum age of 0 or less disables the age check.) */
	private Playlist loadPlaylist(final String filename, final long ageMaxMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is read once, before loading, and compared below with
				// loader.timestamp to get the file age.
				final long fileTimestampMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Only build the playlist if loading was neither cancelled nor failed.
					long fileAgeMillisecs = fileTimestampMillisecs - loader.timestamp;
					// For example, with a maximum of 86,400,000 ms, a file 90,000,000 ms old is
					// STALE, and a negative age is rejected unless the check is off.
					if ((ageMaxMillisecs <= 0l) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= ageMaxMillisecs))) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// makes it the current playlist.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (!loader.isCancelled()) {
					// A failed load without an exception is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gives NOT_FOUND, not an error status; null is returned, so
				// onHandleIntent sends PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}//loadPlaylist

	/** Returns the most recent status on the playlist manager, or PlaylistStatus.UNKNOWN if the status is not known. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in shared preferences so that it outlives this service.
		SharedPreferences preferences = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio265019.PlaylistManager", Context.MODE_PRIVATE);
		// The preference file name and the "STATUS" key must match those written by setStatus.
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so stored names must stay in step with the enum.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}//readStatus

	/** Returns the playlist manager action prefix. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Changes the currentPlaylist to the given one. */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/** Saves the given in-memory Playlist to the specified filename using a PlaylistLoader.
	 * Component context is taken from this IntentService. */
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistBroadcast = new Intent();
				playlistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistBroadcast);
				// Returning here keeps a successful save from reaching the error reporting below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}//else
		// This is reached for invalid arguments or a failed save; the filename goes into the
		// broadcast only when it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//savePlaylist

	/** Updates this playlist manager's status with the recorded value, AND
	 * attempts to write the status to the shared preferences for static consumption. */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio265019.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit() writes synchronously; setStatus is only called from onHandleIntent,
				// which runs on the worker thread.
				prefsEditor.commit();
			}
		}
	}//setStatus

	/** Broadcasts an Intent error with the current status, using the given filename and/or playlist ID if they are non-null. */
	private void broadcastError(final String lastFilename, final String playlistId) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_ERROR);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status at the time of sending, so callers must call setStatus
		// before broadcastError.
		playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (lastFilename != null) {
			playlistBroadcast.putExtra(EXTRA_FILENAME, lastFilename);
		}
		if (playlistId != null) {
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(playlistBroadcast);

	}

	/** Returns the current playlist, if one is available, or null if it is not present. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Returns true if the latest playlist manager status was EXPANDING. */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(readStatus(context));
	}

	/** Returns true the latest playlist manager status was LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus latestStatus = readStatus(context);
		return (PlaylistStatus.LOADING.equals(latestStatus) || PlaylistStatus.EXPANDING.equals(latestStatus));
	}

	/** Returns true the latest playlist manager status was SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus latestStatus = readStatus(context);
		return (PlaylistStatus.SAVING.equals(latestStatus) || PlaylistStatus.EXPANDING.equals(latestStatus));
	}

	/** Obtains the local broadcast manager. */
	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}//onCreate

	/** Stops a running loader or expander. */
	@Override public void onDestroy() {
		// A save in progress is not cancelled, so a file being written is not cut off when the
		// service stops.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Handles the load, expand, save and cancel actions on the worker thread,
	 * reporting the results through local broadcasts. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load a new playlist from the filename, honouring the maximum age given in the intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				final Playlist newPlaylist;
				if ((filename == null) || "".equals(filename)) {
					newPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// onStartCommand may set cancelled on the main thread while loading runs.
					// Nothing here clears it, so later LOAD and EXPAND intents in this instance
					// are also reported as cancelled.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Loading or expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Publish the loaded playlist, or report that none was loaded.
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent playlistBroadcast = new Intent();
								playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so
								// receivers can read it through getCurrentPlaylist.
								currentPlaylist = newPlaylist;
								playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
								playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(playlistBroadcast);
							}
						} else {
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, such as STALE or
							// NOT_FOUND from loadPlaylist.
							playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
							playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(playlistBroadcast);
						}
					}
				}//else
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist from the string array resources named in the intent.
				final Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist != null) {
					final String expandablePlaylistId = expandablePlaylist.id;
					// A missing resource ID extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for ID 0.
					final int filenamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
						return;
					} else if (expandablePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.folder);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filenamesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = expandablePlaylist.description;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes
								).build();
							} else {
								expandedPlaylist = null;
							}//else
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}//else
					// Cancellation is checked after expand returns, so a result produced before
					// the cancel is thrown away.
					if ((expander != null) && expander.isCancelled()) {
						// Expansion was cancelled; the result is neither published nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(playlistBroadcast);
						}//if playlist
						// Saving comes after the expanded broadcast, so SAVED or ERROR_SAVING
						// replaces EXPANDED as the stored status.
						if (savePlaylistAfterExpanding) {
							// Save the expanded playlist under the given filename.
							savePlaylist(expandedPlaylist, filename);
						}//if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandablePlaylistId);
					}//else
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so the error carries neither a filename nor a
					// playlist ID.
					broadcastError(null, null);
				}//else
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current in-memory playlist to a new filename, if specified.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here because cancellation is handled when the Intent is received.
			}
		}//if intent
		// No default handler because invalid/null action can simply be ignored.
	}//onHandleIntent

	/** Sets the cancellation flag to abort any processing in the loading and expanding threads. */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while an earlier intent is still running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start ID stops the service even with intents still queued;
			// onDestroy then cancels any running loader or expander.
			stopSelf();
		}
		// The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	}
