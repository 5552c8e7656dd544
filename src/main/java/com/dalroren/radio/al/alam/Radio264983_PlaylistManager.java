/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the branch from the Intent
 * action. A successful load or expansion stores its result in the static currentPlaylist, and
 * later expand and save jobs read it from there, so a load (or setCurrentPlaylist) must come
 * first. Every step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences, where the static getStatus helpers can read it. Cancel requests are caught in
 * onStartCommand on the main thread, so they reach a job that is already running.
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
 * This IntentService manages two types of workers
 * - PlaylistLoader
 * - PlaylistExpander
 *
 * It supports these actions:
 *
 * LOAD PLAYLIST is used to get a PlaylistLoader to load a playlist file.
 *      It can be passed these Intent Extras:
 *          FILENAME            Name of Radio264983 playlist file.
 *          MAX_AGE_MILLISECS   Maximum age of the playlist file. 0 or less for no limit.
 * EXPAND PLAYLIST is used to get a PlaylistExpander to expand the last touched playlist.
 *      It can be passed these Intent Extras
 *          FILES_RES_ID    Integer resource ID of array of filenames.
 *          TITLES_RES_ID   Integer resource ID of array of title strings.
 *          DESCRIPTIONS_RES_ID Integer resource ID of array of description strings.
 *          TRACK_TYPES_RES_ID  Integer resource ID of array of type strings.
 *          FILENAME        Name of Radio264983 playlist file.
 *          SAVE_AFTER_EXPANDING    true to save the expanded playlist, false to not save it.
 * SAVE PLAYLIST is used to get a PlaylistLoader to save the last touched playlist.
 *      It can be passed these Intent Extras:
 *          FILENAME        Name of Radio264983 playlist file.
 * CANCEL action causes current job to be cancelled.
 */
public class Radio264983_PlaylistManager extends IntentService {
	
	/**
	 * Intent extra keys. The FILENAME, PLAYLIST_ID and STATUS keys are reused on the outgoing
	 * broadcasts.
	 */
	public static final String	EXTRA_FILENAME				= "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID			= "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_PLAYLIST_ID			= "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_STATUS				= "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

	public static final String	ACTION_LOAD					= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE					= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.SAVE";
	public static final String	ACTION_EXPAND				= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.EXPAND";
	public static final String	ACTION_CANCEL				= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent when a job ends. ERROR carries the STATUS extra, which
	 * names the failure or cancellation that occurred.
	 */
	public static final String	BROADCAST_PLAYLIST_EXPANDED 	= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_LOADED 		= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED 	= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED 		= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR 				= "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.ERROR";

	public static String						getPrefsPrefix()							{ return "com.dalroren.radio.al.alam.Radio264983.PlaylistManager."; }
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String					KEY_STATUS									= "STATUS";


	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as no limit, so a stored playlist is
	 * accepted however old it is. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264983_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// Like a cache.  Last playlist touched in load or expand.
	private static Playlist		currentPlaylist;

	/**
	 * Each job writes these on the worker thread, and onStartCommand and onDestroy read them on
	 * the main thread, hence volatile.
	 */
	volatile private Playlist.PlaylistLoader		loader;
	volatile private Playlist.PlaylistExpander		expander;
	volatile private PlaylistStatus					status						= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request on the main thread and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	volatile private boolean						cancelled;

	/**
	 * Created in onCreate. Every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio264983_PlaylistManager() {
		super("Radio264983_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Local broadcast manager for sending status broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is under way is left to finish. Only loader and expander work is cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. This lets a CANCEL reach a job
		// already running in onHandleIntent instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// Every intent, CANCEL included, is still passed on for queueing. The CANCEL branch of
		// onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename fails at once with ERROR_LOADING. The error broadcast
				// then carries no filename extra if the filename was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result. A CANCEL flag, or a cancelled
					// loader or expander, reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							//--- Tell activity to update UI ---
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save so can be referenced in expansion and saving.
							currentPlaylist = playlist;

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
                        // A null result without cancellation comes from STALE, NOT_FOUND or
                        // ERROR_LOADING. The status name set inside loadPlaylist tells the
                        // receiver which one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the last playlist kept by a load, an expansion or
				// setCurrentPlaylist. If there is none, it fails with an error broadcast that
				// carries neither filename nor id.
				Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					// The id is kept separately so the cancel and error broadcasts below can name
					// the source playlist.
					String playlistId = playlist.id;

					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;
					{
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off whatever the extra says. A null
						// filename with the extra set to true still reaches savePlaylist, which
						// then reports ERROR_SAVING.
						final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false));

						// Checked before any resources are read, so a CANCEL that arrived earlier
						// stops expansion before it starts.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else {
							Resources res = getResources();

							if (res != null) {
								// The expander starts from the source playlist's id and folder and
								// copies its description, author and category, so the expanded
								// playlist keeps that metadata.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}

						// As in loading, a cancelled expander takes precedence over any result
						// that was built.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {	
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before the broadcast is sent and before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								//--- Tell activity to update UI ---
	                            Intent expandedIntent = new Intent();
	                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);


								// Save so can be referenced in saving.
								currentPlaylist = expandedPlaylist;

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// The save runs on this same worker thread after the expanded
							// broadcast. Receivers therefore see EXPANDED first, then SAVED or an
							// error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Reached when resources were unavailable or build returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment: the loaded or the expanded
				// version, depending on which job ran last.
				setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * @param filename File to load.  Required.
	 * @return The loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A playlist is returned only when the loader neither failed nor was cancelled and its
		// timestamp is within maxAgeMillisecs. Every other path returns null and records the
		// reason in the status.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from this time. Example: now 10000 and loader.timestamp 4000
				// give an age of 6000. With maxAgeMillisecs 5000 the status becomes STALE and null
				// is returned; with 0 the playlist is accepted.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A loader error without an exception sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;

					// A negative age, meaning a timestamp later than now, counts as stale unless
					// there is no limit.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Checks its inputs, then writes through a new PlaylistLoader that wraps the playlist. On
	 * success it sends PLAYLIST_SAVED with the filename; on IOException it sets ERROR_SAVING and
	 * sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader means onDestroy and CANCEL now see this save loader. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                //--- Tell activity to update UI ---
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
		}
	}

	/**
	 * Each change is written synchronously with commit. By the time the following broadcast goes
	 * out, getStatus called from another component already reads the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264983.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message coming out of onHandleIntent
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers which failure or cancellation produced the error.
		// Filename and playlist id are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	// Accessors
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that a following expand or save job will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status rather than the volatile field, so any component with a Context can
	 * call it. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264983.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status once and compare it. They reflect the last status
	 * written, not whether a service instance is alive.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
}
