/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so
 * the static readStatus-based checks can read it from any ContextWrapper. Each outcome is
 * announced by a local broadcast carrying the status, filename or playlist id. The static
 * currentPlaylist links the steps: a successful load stores it, expand reads and replaces it, and
 * save writes it out. Loaded and expanded playlists are also handed to AudioService.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves the playlists asynchronously. UI components can check its
 * status with the static methods of the class and get notified of its operations by listening to
 * local broadcasts.
 */
public class Radio264135_PlaylistManager extends IntentService {

	/**
	 * Key of the single status entry in the PREFS_FILE preferences; its value is a PlaylistStatus
	 * constant name.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRAS_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager";
	private static final String BROADCAST_PREFIX = "com.dalroren.radio.al.alam.Radio264135.PlaylistManager";

	/**
	 * The preferences file name reuses the broadcast prefix, so the status lives in its own
	 * private file.
	 */
	private final static String PREFS_FILE = Radio264135_PlaylistManager.BROADCAST_PREFIX;

	/**
	 * Actions and broadcasts share BROADCAST_PREFIX while extras use EXTRAS_PREFIX;
	 * getActionPrefix returns the former plus a trailing dot.
	 */
	public final static String ACTION_LOAD = Radio264135_PlaylistManager.BROADCAST_PREFIX +".action.LOAD";
	public final static String ACTION_EXPAND = Radio264135_PlaylistManager.BROADCAST_PREFIX +".action.EXPAND";
	public final static String ACTION_CANCEL = Radio264135_PlaylistManager.BROADCAST_PREFIX +".action.CANCEL";
	public final static String ACTION_SAVE = Radio264135_PlaylistManager.BROADCAST_PREFIX +".action.SAVE";

	/**
	 * LOADED carries filename and playlist id, EXPANDED only the id, NOT_LOADED the status and
	 * filename, SAVED the filename, and ERROR the status plus whichever of filename or id is
	 * non-null.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = Radio264135_PlaylistManager.BROADCAST_PREFIX +".broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = Radio264135_PlaylistManager.BROADCAST_PREFIX +".broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = Radio264135_PlaylistManager.BROADCAST_PREFIX +".broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = Radio264135_PlaylistManager.BROADCAST_PREFIX +".broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = Radio264135_PlaylistManager.BROADCAST_PREFIX +".broadcast.ERROR";

	public final static String EXTRA_FILENAME = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.FILENAME";
	public final static String EXTRA_STATUS = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.PLAYLIST_ID";
	/**
	 * Read as a long; 0 or less accepts a file of any age, and a missing extra defaults to one
	 * day.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.MAX_AGE_MILLISECS";
	/**
	 * These four string-array resource IDs are used only by ACTION_EXPAND and each defaults to 0
	 * when absent.
	 */
	public final static String EXTRA_FILES_RES_ID = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = Radio264135_PlaylistManager.EXTRAS_PREFIX +".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with every caller of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept as fields so the cancel handling and onDestroy can reach the running job from the main
	 * thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset in this instance; checked after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;

	public Radio264135_PlaylistManager() {
		super("Radio264135_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return Radio264135_PlaylistManager.BROADCAST_PREFIX +".";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Radio264135_PlaylistManager.ACTION_LOAD, null, context, Radio264135_PlaylistManager.class);
		intent.putExtra(Radio264135_PlaylistManager.EXTRA_FILENAME, filename);
		// Load the playlist from a file regardless of its age, so 0 max age
		intent.putExtra(Radio264135_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio264135_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio264135_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise valueOf parses the stored name and throws
	 * IllegalArgumentException if it is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Radio264135_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio264135_PlaylistManager.STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(Radio264135_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
	}
	
	/**
	 * Counts EXPANDING as loading too, so a caller sees the work as busy until expansion ends.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Radio264135_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Radio264135_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Radio264135_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The field is set first for code in this instance; commit writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        final SharedPreferences prefs = this.getSharedPreferences(Radio264135_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio264135_PlaylistManager.STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that
		// onHandleIntent is still running; super still queues the cancel intent, which
		// onHandleIntent then ignores.
		if (intent != null) {
    		final String action = intent.getAction();
    		if (Radio264135_PlaylistManager.ACTION_CANCEL.equals(action)) {
    			// Cancels at every level: the flag for steps not yet started, and the loader state
    			// and expander for work in progress.
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			stopSelf();
    		}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
    		final String action = intent.getAction();
    		if (Radio264135_PlaylistManager.ACTION_LOAD.equals(action)) {
    			this.setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(Radio264135_PlaylistManager.EXTRA_FILENAME);
    			// Example: an intent without this extra accepts a file up to
    			// DateUtils.DAY_IN_MILLIS (86,400,000 ms) old, while createLoadIntent passes 0 to
    			// accept any age.
    			final long maxAgeMillisecs = intent.getLongExtra(Radio264135_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    			// An empty or missing filename fails before any loader is created.
    			if (filename == null || "".equals(filename)) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				this.broadcastError(filename, null);
                    return;
    			}
    			
    			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
    			// Cancellation wins over the result: even a loaded playlist is dropped and
    			// CANCELLED_LOADING is reported.
    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
    				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    				this.broadcastError(filename, null);
    				return;
    			}

    			if (playlist != null) {
    				if (playlist != null) {
    					final Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(Radio264135_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Stored before the broadcast is sent, so a receiver calling
    					// getCurrentPlaylist sees the new playlist.
    					Radio264135_PlaylistManager.setCurrentPlaylist(playlist);
    					broadcastIntent.putExtra(Radio264135_PlaylistManager.EXTRA_FILENAME, filename);
    					broadcastIntent.putExtra(Radio264135_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    					this.broadcastManager.sendBroadcast(broadcastIntent);
    				}
    				return;
    			}
    			// The status tells the receiver why nothing was loaded: NOT_FOUND, STALE or
    			// ERROR_LOADING from loadPlaylist().
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(Radio264135_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(Radio264135_PlaylistManager.EXTRA_STATUS, this.status.name());
    			broadcastIntent.putExtra(Radio264135_PlaylistManager.EXTRA_FILENAME, filename);
    			this.broadcastManager.sendBroadcast(broadcastIntent);
    		} else if (Radio264135_PlaylistManager.ACTION_EXPAND.equals(action)) {
    			this.setStatus(PlaylistStatus.EXPANDING);
    			// Expansion works on whatever playlist the last load or expand stored; with none,
    			// ERROR_EXPANDING is broadcast without filename or id.
    			final Playlist collapsedPlaylist = Radio264135_PlaylistManager.currentPlaylist;
    			Playlist expandedPlaylist = null;
    			boolean save = false;
    			if (collapsedPlaylist != null) {
    				final String playlistId = collapsedPlaylist.id;
    				final int filesResId = intent.getIntExtra(Radio264135_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(Radio264135_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(Radio264135_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(Radio264135_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(Radio264135_PlaylistManager.EXTRA_FILENAME);
    				// A null filename also passes this test, so the flag is read; savePlaylist
    				// then rejects the null name with ERROR_SAVING.
    				if (!"".equals(filename)) {
    					save = intent.getBooleanExtra(Radio264135_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
    				}
    				if (this.cancelled) {
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, collapsedPlaylist.id);
    					return;
    				} else {
    					expandedPlaylist = this.expandPlaylist(collapsedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
    				}
    				// The expander may have been cancelled while expanding
    				if (this.expander == null || !this.expander.isCancelled()) {
    					// A null expander, left when getResources returned null, counts as not
    					// cancelled, so its null result leads to ERROR_EXPANDING.
    					if (expandedPlaylist != null) {
    						this.setStatus(PlaylistStatus.EXPANDED);
    						// AudioService receives the expanded playlist.
    						AudioService.onPlaylistExpanded(expandedPlaylist);
    						if (expandedPlaylist != null) {
    							final Intent broadcastIntent = new Intent();
    							broadcastIntent.setAction(Radio264135_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    							// The expanded playlist replaces the collapsed one before
    							// receivers are told.
    							Radio264135_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    							broadcastIntent.putExtra(Radio264135_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    							this.broadcastManager.sendBroadcast(broadcastIntent);
    						}
    						// Saving runs in this same worker call, after the EXPANDED broadcast,
    						// and moves the status on to SAVING.
    						if (save) {
    							this.savePlaylist(expandedPlaylist, filename);
    						}
    						return;
    					}
    					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    					this.broadcastError(null, playlistId);
    					return;
    				}
    				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				this.broadcastError(null, playlistId);
    				return;
    			}
    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    			this.broadcastError(null, null);
    		} else if (Radio264135_PlaylistManager.ACTION_SAVE.equals(action)) {
    			// SAVING is set here and again inside savePlaylist; a null current playlist or
    			// filename ends in ERROR_SAVING.
    			this.setStatus(PlaylistStatus.SAVING);
    			this.savePlaylist(Radio264135_PlaylistManager.currentPlaylist, intent.getStringExtra(Radio264135_PlaylistManager.EXTRA_FILENAME));
    		} else if (Radio264135_PlaylistManager.ACTION_CANCEL.equals(action)) {
    			// Managed in onStartCommand()
    		}
	    }
	}

	@Override
    public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so an in-progress save is left
		// alone, whereas pending or running loads are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
	    }
        super.onDestroy();
    }

	/**
	 * Age is measured from a time taken before load, against the timestamp the loader reports.
	 * Example: maxAge 86,400,000 and a file 7,200,000 ms old gives FRESH; a timestamp later than
	 * now gives a negative age, which is STALE unless maxAge is 0 or less. A cancelled loader
	 * leaves the status at LOADING and returns null, and onHandleIntent then reports the
	 * cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// If maxAgeMilliSecs is 0, it means load the playlist from a file independently of its age 
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// Start loading the playlist into memory
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist as soon as it is judged fresh, before
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Although the playlist exists, it's old
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its parent IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Each ID must name a string-array resource, or getStringArray throws
	 * Resources.NotFoundException. The expander copies author, description and image from the
	 * collapsed playlist and builds a new Playlist from the four arrays.
	 */
	private Playlist expandPlaylist(final Playlist collapsedPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		final Resources resources = this.getResources();
		if (resources != null) {
			this.expander = new PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.folder);
			if (this.expander != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypeChars = resources.getStringArray(trackTypesResId);
				this.expander.author = collapsedPlaylist.author;
				this.expander.description = collapsedPlaylist.description;
				this.expander.image = collapsedPlaylist.image;
				expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeChars).build();
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Only a non-null playlist with a non-empty filename reaches the save; every other path,
	 * including an IOException, ends with ERROR_SAVING and an error broadcast carrying the
	 * filename. The loader field is replaced by one wrapping the playlist, which onDestroy leaves
	 * untouched while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Radio264135_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio264135_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Always includes the current status name, so setStatus must be called first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio264135_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio264135_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Radio264135_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio264135_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
