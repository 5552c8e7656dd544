/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * through in-app local broadcasts. Callers start it with intents whose action picks the job and
 * whose extras carry a filename, a maximum file age or string-array resource ids. Jobs run one
 * intent at a time on the service's worker thread, while a cancel intent is acted on at once in
 * onStartCommand by flagging the loader and expander the worker is using. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so the static status checks can
 * read progress from any component. The last loaded or expanded playlist is kept in a static field
 * that a save writes out and an expand uses as its source.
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

public class Radio264133_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264133.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	
	private final static String PREFERENCES_NAME = "com.dalroren.radio.al.alam.Radio264133.PlaylistManager";
	
	private final static String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and not cleared anywhere here, so it stays true for every later
	 * intent handled by the same service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio264133_PlaylistManager() {
		super(Radio264133_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264133_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts the file whatever its age, overriding the one-day default
		// applied in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is too old (STALE), missing
	 * (NOT_FOUND) or unreadable (ERROR_LOADING). Cancel leaves the status unchanged, so it stays
	 * LOADING from the caller; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not add to its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					// Example: maxAgeMillis 86400000 and a file stamped two hours earlier gives
					// diffMillis 7200000, so it is FRESH; a timestamp 5000 ms in the future gives
					// -5000, which is STALE whenever the maximum age is positive.
					long diffMillis = now - loader.timestamp;

					// a non-positive maximum age accepts a file of any age
					if (maxAgeMillis <= 0 || (diffMillis >= 0 && diffMillis <= maxAgeMillis)) {
						
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
					     
						setStatus(PlaylistStatus.STALE);
						return null;
					}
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
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 // Gives UNKNOWN when nothing has been stored yet; stored values only come from setStatus
		 // as enum names, so valueOf can map them back.
		 SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		 if (sp != null && sp.contains(PREFERENCE_STATUS)) {
			 status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		 }
		 
		 return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio264133_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
				
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel arriving during the save targets this loader,
		// while onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlistToSave);
				
		if (loader != null) {
			try {
				loader.save(this, filename);
	
				// Reached only when save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent message = new Intent();
				message.setAction(BROADCAST_PLAYLIST_SAVED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(message);						
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREFERENCE_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				spe.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, which is why every caller sets the status before
		// broadcasting an error.
		message.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(message);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading because an expansion replaces the current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving because an expansion may end by writing the expanded
		// playlist to a file.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Marks an unfinished loader cancelled when the service goes away, except while saving so
		// a file write is not interrupted.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or missing filename is reported as an error broadcast, not as a
				// not-loaded broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation wins over any result; the check also counts an expander cancelled
				// earlier by this same service instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					
					// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status
					// extra tells receivers which one.
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(EXTRA_STATUS, status.name());
					message.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(message);									
				} else {		
					if (playlist != null) {

						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// sees the newly loaded playlist.
						Radio264133_PlaylistManager.currentPlaylist = playlist;
						message.putExtra(EXTRA_FILENAME, filename);
						message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(message);									
					}
				}	
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static current playlist; when there is none, the error
				// broadcast at the end carries no playlist id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					
					String playlistToExpandId = playlistToExpand.id;
					// All four array resource ids must be supplied, since a missing one stays 0,
					// which getStringArray cannot resolve and which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveExpandedPlaylist = false;
					// A missing filename is null, and "".equals(null) is false, so the save flag
					// is still read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(expandedFilename)) {
						saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}				
					Playlist expandedPlaylist = null;
					
					
					// A cancel received before this job started stops it before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {			
						Resources resources = getResources();
						 if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							
							if (expander != null) {
									
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the metadata so the expanded playlist keeps the source
								// playlist's description, image, author and category.
								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						 }
					}
					
					// The expander's own cancel flag is checked after expand returns, so a cancel
					// during expansion discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the expanded playlist replaces the
							// current one before receivers hear of it.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {

								Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_EXPANDED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								Radio264133_PlaylistManager.currentPlaylist = expandedPlaylist;
								message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(message);			
							}		
							
							// The save runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, expandedFilename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static current playlist holds; if it is null, savePlaylist
				// sets ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so the cancel reaches a job already running on the
				// worker thread instead of waiting behind it in the queue.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy cancelling any unfinished
				// loader or expander.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, including a cancel, which later reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
