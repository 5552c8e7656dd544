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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio264982_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix. Public extras use a separate prefix without the
	 * "Radio264982." segment, so receivers must use these constants rather than rebuilt strings.
	 */
	private static final String ACTION_PREFIX =
		"com.dalroren.radio.al.alam.Radio264982.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PUBLIC_EXTRA_PREFIX =
		"com.dalroren.radio.al.alam.PlaylistManager.extra.";
	/**
	 * Status is kept in this private preferences file so the static readStatus and is* helpers can
	 * read it from any context without a service instance.
	 */
	private static final String SHARED_PREFERENCES_FILENAME =
		"com.dalroren.radio.al.alam.Radio264982.PlaylistManager";
	
	/**
	 * An intent extra for the filename of a playlist.
	 */
	public static final String EXTRA_FILENAME = PUBLIC_EXTRA_PREFIX + "FILENAME";
	
	/**
	 * An intent extra for the maximum age of a loaded list, in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		PUBLIC_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * The millisecond duration of one day.
	 */
	public static final long ONE_DAY_MILLISECS = 86400000;
	
	/**
	 * An intent extra for this service's current status.  One of {@link
	 * PlaylistStatus}. This value is sent as a String by calling <code>
	 * PlaylistStatus.name()</code>. Receiving intents should read the String
	 * and unwrap it by calling <code>PlaylistStatus.valueOf()</code> with
	 * the String as an argument.
	 * 
	 * @see PlaylistStatus
	 */
	public static final String EXTRA_STATUS = PUBLIC_EXTRA_PREFIX + "STATUS";
	
	/**
	 * An intent extra for the resource ID of a String array of audio track files.
	 */
	public static final String EXTRA_FILES_RES_ID =
		PUBLIC_EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * An intent extra for the resource ID of a String array of audio track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		PUBLIC_EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * An intent extra for the resource ID of a String array of audio track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		PUBLIC_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * An intent extra for the resource ID of a String array of audio track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		PUBLIC_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * An intent extra for the ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		PUBLIC_EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * An intent extra telling whether to save the playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		PUBLIC_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	/**
	 * Preferences key for the status. Its value is always a PlaylistStatus name written by
	 * setStatus.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Static, so it is not tied to one service instance. The worker thread writes it, and
	 * getCurrentPlaylist callers read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, and
	 * volatile makes cancellation visible across them. cancelled is never reset, so once set,
	 * every later intent in this instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio264982_PlaylistManager() {
		super("Radio264982_PlaylistManager");
	}
	
	/**
	 * Returns the base part of action intents and broadcasts from this
	 * service.
	 * 
	 * @return the base part of action intents and broadcasts from this service
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns an intent that loads a playlist from a local file.
	 * 
	 * @param context An app context.
	 * @param filename A filename to load.
	 * @return An intent that loads a playlist from a local file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// onHandleIntent dispatches on this action string.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio264982_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of zero tells this service not to perform
		// any staleness checks:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return A cached reference to the most recently loaded or
	 * expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context An app context.
	 * @return <code>true</code> iff this service's run status is {@link
	 * PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context An app context.
	 * @return <code>true</code> iff this service's run status is {@link
	 * PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context An app context.
	 * @return <code>true</code> iff this service's run status is {@link
	 * PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expansion ends with savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename The name of the file to load.
	 * @param maxAgeMillisecs The maximum age in milliseconds, or zero for no limit.
	 * @return A playlist iff the loader successfully loaded something and the
	 * loaded resource is considered fresh, or <code>null</code> otherwise.
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillisecs) {
		
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
				// result is STALE.
				long now = System.currentTimeMillis();
				this.loader.load(Radio264982_PlaylistManager.this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed one sets
				// ERROR_LOADING.
				if ( ! this.loader.isCancelled()	&& ! this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// A max age of zero or less disables the check. Otherwise a negative age,
					// meaning a timestamp after now, also counts as stale.
					if (maxAgeMillisecs <= 0 ||
						age >= 0 && age <= maxAgeMillisecs) {
						
						playlist = this.loader.getPlaylist(Radio264982_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its supertype IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * @param context An app context.
	 * @return An {@link #status code} for this service's current status, or {@link
	 * PlaylistStatus#UNKNOWN} if its status has not yet been read or written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Only setStatus writes this key.
			status = PlaylistStatus.valueOf(prefs.getString(
				STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to the given file.
	 * 
	 * @param playlist A playlist, or <code>null</code>.
	 * @param filename A filename, or <code>null</code>.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Send a BROADCAST_PLAYLIST_SAVED broadcast:
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save out of the error path below.
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, in which case broadcastError omits EXTRA_FILENAME.
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the field and the preferences copy. commit() writes synchronously, so
	 * readStatus callers see the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
			SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a {@link #BROADCAST_ERROR} broadcast.
	 * 
	 * @param filename a string filename to include with the broadcast,
	 * or <code>null</code>
	 * @param playlistId a playlist ID to include with the broadcast,
	 * or <code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads this.status, so callers must call setStatus before this method.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader:
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning())) {
			
			// A loader used for saving is not marked cancelled while the status is SAVING. Only
			// pending or running load work is stopped.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel the expander:
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra defaults to one day. createLoadIntent passes 0 to turn the check
				// off.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel can arrive from onStartCommand during loadPlaylist. This check runs
					// afterwards and overrides whatever status loadPlaylist set.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
						this.expander != null && this.expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						// Send a BROADCAST_PLAYLIST_LOADED broadcast:
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							Radio264982_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Send a BROADCAST_PLAYLIST_NOT_LOADED broadcast:
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so the whole expansion works on one playlist even
				// if currentPlaylist is replaced meanwhile.
				final Playlist versionPlaylist = currentPlaylist;
				if (versionPlaylist != null) {
					final String playlistId = versionPlaylist.id;
					
					// Absent IDs default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an ID with no array, so callers must pass
					// all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. With the save flag set, savePlaylist then
					// ends in ERROR_SAVING.
					final boolean save = ! "".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					
					// Expand the playlist:
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, versionPlaylist.id);
						return;
					}
					else if (versionPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
								versionPlaylist.id, versionPlaylist.folder);
							
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.author = versionPlaylist.author;
								this.expander.description = versionPlaylist.description;
								playlist = this.expander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build discards any result and reports
					// CANCELLED_EXPANDING instead of EXPANDED.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						// Send a BROADCAST_PLAYLIST_EXPANDED broadcast:
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Same order as for loads: update the cache first, then broadcast.
							Radio264982_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save the playlist (only if the expander wasn't cancelled):
						if (save) {
							// Saving only happens after the cancel check above has passed.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				; // Nothing happens here.  See onStartCommand().
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, since onHandleIntent would only reach it
		// after the current work finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			// Set the state to CANCELLED:
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf() with no start ID stops the service regardless of queued intents.
			// onDestroy then cancels any remaining work.
			stopSelf();
		}
		// The cancel intent is still enqueued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
