/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist, expanding it from string-array resources and saving it. Results go out as local
 * broadcasts. The static currentPlaylist links the steps: a successful load stores it, expand
 * reads it and replaces it with the expanded result, and save writes it, so expand and save need
 * an earlier load or setCurrentPlaylist. Each status change is mirrored into private
 * SharedPreferences under "STATUS" for the static query helpers. A cancel intent is acted on in
 * onStartCommand, on the main thread, and the worker checks the cancel flags after each step
 * finishes.
 */
package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264540_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any load or expand still
	 * handled afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	
	public Radio264540_PlaylistManager() {
		super("Radio264540_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to PLAYLIST_TTL when the extra is absent; createLoadIntent passes 0,
				// which turns the age check off.
				final long milliSecsMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TTL);
				
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} 
				else {
					final Playlist playlist = loadPlaylist(filename, milliSecsMaxAge); 
					// Checked after loading returns, so a cancel that arrived during the load wins
					// even if a playlist was read, and currentPlaylist keeps its old value.
					if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} 
					else {
						if ( playlist != null ) {
							if ( playlist != null ) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned only on success, so a failed or stale load leaves the
								// previous playlist in place.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							} 
						} else {
							// nothing was loaded (file not found, stale or unreadable): report it together with the current status
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} 
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist from an earlier load or setCurrentPlaylist, expanding ends
				// with ERROR_EXPANDING and an error broadcast carrying no filename or id.
				final Playlist rawPlaylist = currentPlaylist;

				if ( rawPlaylist != null ) {

					final String rawPlaylistId = rawPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist playlist;
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, rawPlaylist.id);
						playlist = null;
						return;
					} else {
						if ( rawPlaylist != null ) {
							final Resources resources = getResources();
							if ( resources != null ) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.folder);
								if ( expander != null ) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expander is built from only the id and folder, so the
									// remaining metadata is copied across from the raw playlist.
									expander.description = rawPlaylist.description;
									expander.category = rawPlaylist.category;
									expander.author = rawPlaylist.author;
									expander.image = rawPlaylist.image;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;	
							}
						} else {
							playlist = null;
						}
					}

					// A cancel during expand suppresses the EXPANDED result, so currentPlaylist
					// stays the raw playlist.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, rawPlaylistId);
					}
					else {
						if ( playlist != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							// send info to AudioService
							AudioService.onPlaylistExpanded(playlist);
							if ( playlist != null ) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the raw playlist, so a later ACTION_SAVE writes the
								// expanded version.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if ( saveAfterExpanding ) 
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, rawPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} 
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} 
			else  {
				// cancelling is handled in onStartCommand
				if ( ACTION_CANCEL.equals(action) ) {
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// onStartCommand runs on the main thread as soon as the intent arrives, while the worker
		// may still be busy, so cancelling reaches the step in progress. The intent still goes to
		// super and is queued, but onHandleIntent does nothing with it.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			stopSelf();
		}				
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING because savePlaylist reuses the loader field for writing.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( expander != null && (expander.isPending() || expander.isRunning()) ) 
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws; every case
	 * except cancellation sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long milliSecsMaxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before loading, so the load's own duration does not add to the playlist's
				// age.
				final long currentTimeMillis = System.currentTimeMillis(); 
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( loader.hasFailed() )
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					// with a maximum age set, discard a playlist that is older than that or whose timestamp lies in the future
					final long milliSecsAge = currentTimeMillis - loader.timestamp;
					// Example: with a maximum age of 86400000 and a timestamp 90000000 ms old, the
					// age exceeds the limit and the result is STALE; with a maximum of 0, any age
					// is accepted.
					if ( milliSecsMaxAge > 0 && ( milliSecsAge < 0 || milliSecsAge > milliSecsMaxAge) ) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// send info to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, which does the writing.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//send completion broadcast
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException, since the
		// success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus in other components sees the new value once
		// this returns.
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( sp != null ) {
			final SharedPreferences.Editor editor = sp.edit();
			if ( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which step failed and how.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted name rather than a field, so it works without a running service
	 * instance; it yields UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( sp != null && sp.contains("STATUS") ) {
			final String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return 	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return 	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the maximum age to 0, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio264540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * ID prefixes the actions and broadcasts, EXTRA_ID the intent extras and PREFS_NAME names the
	 * preferences file holding the status.
	 */
	private static final String ID = "com.dalroren.radio.al.alam.Radio264540.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264540.PlaylistManager";
	private static final String EXTRA_ID = "com.dalroren.radio.al.alam.PlaylistManager.";

	public static String getId() {
		return ID;
	}
	private static final String ACTION_LOAD = ID + "action.LOAD";
	private static final String ACTION_EXPAND = ID + "action.EXPAND";
	private static final String ACTION_SAVE = ID + "action.SAVE";
	private static final String ACTION_CANCEL = ID + "action.CANCEL";
	/**
	 * 86400000 ms is 24 hours, the default maximum playlist age.
	 */
	private static final long EXPIRY_DISMISS_MILLISEC = 86400000;
	private static final long PLAYLIST_TTL = EXPIRY_DISMISS_MILLISEC;
	private static final String EXTRA_FILENAME = EXTRA_ID + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ID + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_ID + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ID + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ID + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ID + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ID + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = ID + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ID + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ID + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ID + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ID + "broadcast.PLAYLIST_SAVED";
	
	
	
}
