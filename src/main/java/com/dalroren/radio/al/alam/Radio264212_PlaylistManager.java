/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which keeps the status both in a field and in SharedPreferences, so the static getStatus and
 * is... checks can read it from any component without a service instance. The static
 * currentPlaylist links the requests: a successful load sets it, EXPAND reads it and replaces it
 * with the expanded playlist, and SAVE writes it out. A cancel request is caught in onStartCommand
 * on the main thread, where it flags and cancels the loader or expander while the worker is still
 * using them.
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

public class Radio264212_PlaylistManager extends IntentService {
	// Broadcaster used to communicate back to the activity
	private LocalBroadcastManager broadcastManager;

	// Actions
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264212.PlaylistManager.";
	/**
	 * ACTION_CANCEL is acted on in onStartCommand before it is queued, so the job already running
	 * can be interrupted.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Each broadcast is sent through broadcastManager with CATEGORY_DEFAULT, so receivers must
	 * match both the action and that category.
	 */
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Extras
	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * When this extra is absent, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS, which is 24 hours.
	 * A value of 0 turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Max age milliseconds
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //24*60*60*1000
	
	// Preferences
	private static final String PREFERENCES_FILE_KEY = "com.dalroren.radio.al.alam.Radio264212.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name, and getStatus turns it back
	 * with valueOf.
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	// Static variable to store current playlist
	private static Playlist currentPlaylist = null;
			
	/**
	 * This is volatile because onDestroy reads it on the main thread while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Should only be modified by IntentService thread
	/**
	 * onStartCommand sets this on the main thread when a cancel arrives, and the worker thread
	 * checks it before expanding and after loading.
	 */
	private volatile boolean cancelled;
	
	/**
	 * These are volatile so that a cancel from the main thread reaches the instance the worker
	 * thread is running right now.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns a playlist only when it loaded and is fresh. If the loader ends cancelled without
	 * throwing, the status stays as the caller left it and null is returned; if it failed, the
	 * status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMillis = now - this.loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is
					// 90000000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age, which is also STALE.
					// maxAgeMillis 0 skips this check.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. A successful save sets SAVED and broadcasts the filename. An IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced with one that wraps the playlist. While the status is SAVING,
			// onDestroy leaves this loader running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intentSaved = new Intent();
				intentSaved.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentSaved.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intentSaved);

				// Returning here skips the error status and the error broadcast below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The max age of 0 means the file is accepted whatever its age, so this load never comes back
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The value is read from preferences, so any context in the app sees the last status written
	 * by the service. A stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Pull status from preferences
		// Default status is UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			// Load the current status from preferences
			String statusName = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}
			
	// Prefix shared by the actions of this service
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The playlist set here is the one that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; // Set status to member variable

		// Save current status to preferences

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFERENCES_KEY_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The status name comes from this.status, so callers set the status first. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	// Access by other activities/variables
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// Check by other activities if expanding
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Check by other activities if loading
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Check by other activities if saving
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Constructor
	public Radio264212_PlaylistManager() {
		// The class's simple name becomes the name of the worker thread.
		super(Radio264212_PlaylistManager.class.getSimpleName());
	}

	// Lifecycle methods

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, and onCreate sets it before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed. An expander that is
		// running or pending is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			// A running save is not interrupted
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
        	this.expander.cancel();
        }
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents reach this method on the worker thread one at a time, in the order they were
		// started.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading. Even a playlist that loaded becomes
					// CANCELLED_LOADING with an error broadcast if the flag, the loader or the
					// expander was cancelled.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || 
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that playlist was loaded, sending filename so activity knows which file was loaded
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only after a successful, uncancelled
								// load, and a later EXPAND depends on that.
								currentPlaylist = playlist;
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(intentLoaded);
							}
						} else {
							// Send status so activity can handle different scenarios depending on if it was not found, was stale, etc.
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell the cases apart.
							intentNotLoaded.putExtra(EXTRA_STATUS,  this.status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(intentNotLoaded);
						}
					}
				} else {
					// This is reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, just need to cancel it
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
				// Without one it ends in ERROR_EXPANDING.
				Playlist playlistForExpanding = currentPlaylist;
				if (playlistForExpanding != null) {
					String playlistId = playlistForExpanding.id;
					// Each array id defaults to 0, so the caller must supply all four ids for
					// getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it passes this check. savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlistExpanded = null;
                    // A cancel that arrived before expansion started ends the request here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistForExpanding.id);
                        return;
                    } else {
                        if (playlistForExpanding != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlistForExpanding.id,
                                        playlistForExpanding.folder);
                                if (this.expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final String playlistTypeName = playlistForExpanding.category;
                                    // The category and image are copied onto the expander so the
                                    // expanded playlist keeps them from the source playlist.
                                    this.expander.category = playlistTypeName;
                                    final String imageUrlLegacy = playlistForExpanding.image;
                                    this.expander.image = imageUrlLegacy;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types, as the expander expects.
                                    playlistExpanded = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

					// A cancel during expansion is reported in place of a result, even if expand
					// returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlistExpanded != null) {
							// Receivers get the EXPANDED broadcast, and currentPlaylist is
							// replaced, before any save starts. Because of this order, the status
							// moves on to SAVING only afterwards.
							setStatus(PlaylistStatus.EXPANDED);

							// Broadcast that playlist was expanded before saving it, if requested

							AudioService.onPlaylistExpanded(playlistExpanded);

							if (playlistExpanded != null) {
								Intent intentExpanded = new Intent();
								intentExpanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlistExpanded;
								intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
								this.broadcastManager.sendBroadcast(intentExpanded);
							}

							if (saveAfterExpanding) {
								savePlaylist(playlistExpanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist was available, so no playlist id is known to broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here marks the status while
				// the arguments are read.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, not when it is dequeued, so a
		// running load or expansion is cancelled at once. The intent is still passed to super, and
		// its branch in onHandleIntent does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf asks the service to stop, which leads to onDestroy and its own cancel
			// checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
