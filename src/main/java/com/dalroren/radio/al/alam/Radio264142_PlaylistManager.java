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
 * <p>An {@link IntentService} subclass for managing playlists.</p>
 * <p>Implements the following actions:
 * <ul><li>ACTION_LOAD</li>
 * <li>ACTION_EXPAND</li>
 * <li>ACTION_SAVE</li>
 * <li>ACTION_CANCEL</li></ul></p>
 */
public class Radio264142_PlaylistManager extends IntentService {
	/**
	 * Name of the shared preferences and prefix of all actions and broadcasts.
	 */
	private static final String TAG = "com.dalroren.radio.al.alam.Radio264142.PlaylistManager";
	/**
	 * The enum constant's name() is stored under this key, and readStatus turns it back with
	 * valueOf, so renaming a PlaylistStatus constant breaks reading a previously stored value.
	 */
	private static final String KEY_STATUS = "STATUS";
	/**
	 * All actions and broadcasts are TAG plus a suffix, so getActionPrefix() followed by
	 * "action.LOAD" gives exactly ACTION_LOAD.
	 */
	private static final String ACTION_LOAD = TAG + ".action.LOAD";
	private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	private static final String ACTION_SAVE = TAG + ".action.SAVE";
	private static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = TAG + ".broadcast.ERROR";
	/* The extras use a prefix without the service's number. */
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The playlist loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * <p>The current playlist manager state stored in a {@code volatile} field.</p>
	 * <p>Its serialized (string) value is also stored in shared preferences with key {@code "STATUS"}.</p>
	 * <p>Initialized with the {@code UNKNOWN} value.</p>
	 */
	private volatile PlaylistStatus status;
	/**
	 * This flag is set to {@code true} if asynchronous cancelling of the playlist manager has been requested.
	 */
	private volatile boolean cancelled;
	/**
	 * Creates the playlist manager service.
	 */
	public Radio264142_PlaylistManager() {
		super("Radio264142_PlaylistManager");
		// Each new service instance starts as UNKNOWN in memory, while the value in shared
		// preferences keeps whatever the last instance wrote.
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * <p>Creates an {@link Intent} to load a playlist.</p>
	 * <p>The passed context will be used to create the intent to the service component.</p>
	 * @param ctx A context to be used for creating the intent.
	 * @param filename The playlist file name.
	 */
	static Intent createLoadIntent(final Context ctx, String filename) {
		// An explicit component intent, so it is delivered only to this service.
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio264142_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/* No age limit for the playlist. */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * <p>Loads a playlist from the given file.</p> 
	 * <p>If the loading was neither cancelled nor failed and the playlist age is acceptable
	 * (unlimited age if {@code maxAgeMillis <= 0}) the loaded playlist is returned; otherwise, null is returned.</p>
	 * <p>Also sets the loaded playlist status.</p>
	 * @param filename The name of the file from which to load the playlist.
	 * @param maxAgeMillis Maximum allowed age in milliseconds for the playlist (if <= 0, no age limit).
	 * @return The loaded playlist or {@code null} if the loading could not be completed successfully.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null on cancel, loader failure, stale age or any IOException.
		Playlist playlist = null;
		/* Créer l'objet */
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try	{
				// The time is taken before loading, so the time spent loading does not add to the
				// computed age.
				final long time = System.currentTimeMillis();
				/* Load the playlist */
				this.loader.load(Radio264142_PlaylistManager.this, filename);
				/* Has the loading been cancelled or failed? */
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					if(this.loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				/* Calculate playlist age */
				final long age = time - this.loader.timestamp;
				/* Check playlist age (only if a maximum age is given) */
				if((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis))) {
					/* No, the playlist is too old. */
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				/* Create the playlist. */
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about a playlist that loaded fresh.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(final FileNotFoundException e)
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the playlist manager status from the shared preferences.
	 * @param ctx The context to be used for reading preferences.
	 * @return The status or PlaylistStatus.UNKNOWN if a shared preferences could not be created for the given context
	 * or the preferences does not contain the status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		// Returned as is when the preferences are null or hold no status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains(KEY_STATUS)))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * @return The action prefix used for all actions and broadcasts from this service.
	 */
	public static String getActionPrefix() {
		return TAG + ".";
	}
	/**
	 * Sets the currently loaded playlist.
	 * @param playlist The playlist to set as currently loaded.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		// The field is static, so the playlist is shared by every instance of the service and
		// outlives any one of them.
		currentPlaylist = playlist;
	}
	/**
	 * Saves the given playlist to the given file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		/* A valid playlist must be provided, but also a valid file name for it. */
		if((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			/* Create a new loader each time the playlist is saved to be on the safe side. */
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null)
				return;
			try	{
				/* Save it. */
				this.loader.save(Radio264142_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				/* Broadcast saving status */
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// Return here so the error path below runs only on invalid input or an
				// IOException.
				Radio264142_PlaylistManager.this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(final IOException e) {
				e.printStackTrace();
			}
		}
		/* Broadcast unsuccessful saving status */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the current status.
	 * @param status The status to set to.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so readStatus callers in other components see the
				// new status as soon as this returns.
				editor.commit();
			}
		}
	}
	/**
	 * <p>Broadcasts an <b>error</b> loading/expanding/saving message 
	 * depending on the current manager status at the time the method is called.</p>
	 * <p>Sets the filename and playlist ID as extras if the corresponding value(s)
	 * have been passed as arguments.</p>
	 * @param filename The filename associated with the error.
	 * @param playlistId The playlistId associated with the error.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		Radio264142_PlaylistManager.this.broadcastManager.sendBroadcast(intent);
	}
	/**
	 * @return The currently loaded playlist, or null if no playlist was loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Checks if the intent service is reported as currently expanding a playlist.
	 * @param ctx The context to be used for reading preferences.
	 * @return true if expanding.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		// The status comes from shared preferences, so this works from any component without
		// binding to the service.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Checks if the intent service is reported as currently loading or expanding a playlist.
	 * @param ctx The context to be used for reading preferences.
	 * @return true if loading or expanding.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks if the playlist manager is reported as currently saving or expanding a playlist.
	 * @param ctx The context to be used for reading preferences.
	 * @return true if saving or expanding.
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as saving too, because an expand may save its result afterwards.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		/* 
		 * The service is being destroyed.
		 * First cancel loader, unless saving.
		 */
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null))
		{
			/* Only while it is still loading or saving. */
			if((this.loader.isRunning()) || (this.loader.isPending()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		/* Similarly for expander. */
		if((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
				this.expander.cancel();
		/* Perform the rest of the destruction. */
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			/* Handle load action */
			if(ACTION_LOAD.equals(action)) {
				/* Set the status */				
				setStatus(PlaylistStatus.LOADING);
				/* Read all parameters; the default maximum age is one day. */ 
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// 86400000 ms = 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				/* If filename is invalid, report a loading error. */ 
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				/* Load playlist */
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				/* Check status. If cancelled, report playlist cancelled loading. */
				if((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				/* If not cancelled but playlist is null, this playlist could not be loaded or is stale. */
				if(playlist == null) {
					/* Load not successful, broadcast the unsuccessful loading status */
					final Intent result = new Intent();
					result.setAction(Radio264142_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// This is STALE, NOT_FOUND or ERROR_LOADING.
					result.putExtra(Radio264142_PlaylistManager.EXTRA_STATUS, Radio264142_PlaylistManager.this.status.name());
					result.putExtra(Radio264142_PlaylistManager.EXTRA_FILENAME, filename);
					Radio264142_PlaylistManager.this.broadcastManager.sendBroadcast(result);
					return;
				}

				if(playlist != null) {
					/* Playlist is loaded, broadcast the successful loading status */
					final Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					/* Must be set here in case the loading is ok, before broadcasting. */
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					Radio264142_PlaylistManager.this.broadcastManager.sendBroadcast(result);
				}
			}
			/* Handle expand action */
			else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				/* Read the currently loaded playlist. */
				final Playlist loaded = currentPlaylist;
				/* There should be a currently loaded playlist, otherwise we can't work. */
				if(loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expanding and used in the error broadcasts below.
				final String playlistId = loaded.id;
				/* Read the resource IDs */
				Playlist expanded = null;
				// A missing extra gives 0, which getStringArray cannot resolve, so it throws
				// Resources.NotFoundException.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String toSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so the flag alone decides, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(toSaveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				/* Check if a cancelling request has been received and set the status accordingly. */
				if(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				else {
					/* The application resources are the source of the expanding data. */
					final Resources resources = getResources();
					if(resources != null) {
						/* Run the expander and get the resulting playlist.
						 * If it is null, consider that there has been an error. */
						this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.folder);
						if(this.expander != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] types = resources.getStringArray(typesId);
							final Playlist.PlaylistExpander playlistExpander = this.expander;
							/* Carry the properties of the loaded playlist over. */
							playlistExpander.description = loaded.description;
							playlistExpander.category = loaded.category;
							playlistExpander.author = loaded.author;
							expanded = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				/* Consider that cancelling has been requested if the expander has been cancelled. */
				if((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				/* Sending playlist expanding error message */
				if(expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// Called before currentPlaylist is replaced by the expanded playlist.
				AudioService.onPlaylistExpanded(expanded);

				/* Broadcast expanded status */
				if(expanded != null) {
					/* Reset the currently loaded playlist to the one just expanded. */
					final Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					/* Must be set here in case the expanding is ok, before broadcasting. */
					currentPlaylist = expanded;
					result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					Radio264142_PlaylistManager.this.broadcastManager.sendBroadcast(result);
				}
				/* Optional saving */
				if(save) {
					/* Save it. */ 
					savePlaylist(expanded, toSaveFilename);
				}
			}
			/* Handle save action */
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		/* The initial action is the one stored in the intent. */
		if(intent != null) {
			final String action = intent.getAction();
			/* If the action is "cancel", stop the current work if any and stop the service */
			if(ACTION_CANCEL.equals(action)) {
				/* Set cancel flag */
				this.cancelled = true;
				/* Cancel load */
				if(this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				/* Cancel expand */
				if(this.expander != null)
					this.expander.cancel();
				/* Stop service */
				this.stopSelf();
			}
		}
		// The super call is what queues the intent for onHandleIntent, including the ACTION_CANCEL
		// one, which is then ignored there.
		return super.onStartCommand (intent, flags, startId);
	}
}
