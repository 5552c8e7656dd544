/*
 * Runs playlist loading, expansion and saving as queued background requests, handled one at a
 * time, and reports each outcome to the rest of the app through local broadcasts. A LOAD request
 * reads a playlist file and accepts it only if it is fresh enough. An EXPAND request rebuilds the
 * current playlist from four string-array resources, and a SAVE request writes the current
 * playlist to a file. Successful loads and expansions replace the static current playlist, which
 * later EXPAND and SAVE requests work from. Each stage records its status both in a field and in
 * shared preferences, so other components can ask whether work is under way without talking to the
 * service, while a CANCEL request is acted on as soon as it arrives, ahead of the queue.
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

public class Radio264553_PlaylistManager extends IntentService {
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class clears it, so after a cancel, later LOAD and
	 * EXPAND requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the most recent load or save; it is replaced for each request and left set
	 * afterwards.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Outlives any one service instance; set by a successful load or expansion or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Expander of the most recent EXPAND request; it is not cleared afterwards, so the
	 * cancellation check after a LOAD also sees an earlier expansion's cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
	 * broadcast report its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Builds a LOAD request for this service; a max age of 0 turns off the freshness check in
	 * loadPlaylist, so a playlist of any age is accepted. The extra keys must match the ones
	 * onHandleIntent reads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =  new Intent("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.action.LOAD", null, context, Radio264553_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio264553_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Radio264553_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any request is handled, since every broadcast below goes through it and
		// stays inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * Called by the system when the service is being destroyed.
	 * Stops any loading (unless a save is in progress) or expanding that is still running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {		
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
						
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86,400,000 ms, that is 24 hours; createLoadIntent
				// passes 0 instead.
				long maxAgeInMilliseconds = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing name fails before any loader is created; for a null name the
				// error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
						
				// Checked after loading returns because a cancel arriving mid-load only marks the
				// loader; loadPlaylist leaves the status at LOADING then, and this turns it into
				// CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}  
						
				if (newPlaylist != null) {
					sendLoadBroadcast(filename, newPlaylist);
				} else {
					// The status extra carries whatever loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
					Intent broadcast = new Intent();
					broadcast.setAction("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				// Expansion works on the current playlist, so it needs a prior load, expansion or
				// setCurrentPlaylist call.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				// All four IDs must name string-array resources, since the default of 0 names
				// none.
				int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so with SAVE_AFTER_EXPANDING set the later
				// savePlaylist call ends in ERROR_SAVING; an empty one skips saving.
				boolean saveResulting = !"".equals(filename) 
									&& intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);				
				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = getResources();
						
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
							
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
						
							// The expander keeps the old playlist's id, folder, title, author,
							// description and image, so only the tracks come from the resource
							// arrays.
							expander.title = oldPlaylist.title;
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.image = oldPlaylist.image;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expand() is caught here even when build() still returned a
				// playlist, and it takes precedence over that result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before sendExpandBroadcast() replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(newPlaylist);
							
					if (newPlaylist != null) {
						sendExpandBroadcast(newPlaylist);
					}
							
					// Runs after the expand broadcast, so receivers hear of the expansion before
					// the status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (saveResulting)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Saves whatever is current when this request runs; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/* 
	 * Handles a cancel request right away, before it is queued for onHandleIntent():
	 * stops any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
	// The cancel request is still passed on and queued, and onHandleIntent ignores it when it
	// comes up.
	return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getPrefsName() {
		return "com.dalroren.radio.al.alam.Radio264553.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so callers outside the service see the last stage
	 * reached even after the service stops; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusInPrefs = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264553.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains("STATUS"))
	    		statusInPrefs = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return statusInPrefs;
	}

	/**
	 * Counts expansion as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus statusInPrefs = readStatus(contextWrapper);
		return (statusInPrefs == PlaylistStatus.LOADING) 
			|| (statusInPrefs == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus statusInPrefs = readStatus(contextWrapper);
		return statusInPrefs == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts expansion as saving too, since an EXPAND request may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus statusInPrefs = readStatus(contextWrapper);
		return (statusInPrefs == PlaylistStatus.SAVING) 
			|| (statusInPrefs == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only if it loaded without cancel or failure and is fresh enough.
	 * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		
		if (loader != null) {
			try {
				// Taken before load() runs, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
					
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageInMilliseconds = now - loader.timestamp;
					
					// Example with the default limit: a timestamp 25 hours old gives an age of
					// 90,000,000 ms, over 86,400,000, so STALE; a negative age, from a timestamp
					// in the future, is stale too; a limit of 0 or less skips both tests.
					if ((maxAgeInMilliseconds > 0)
					&& ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeInMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist here, before sendLoadBroadcast
						// makes it current.
						AudioService.onPlaylistLoaded(newPlaylist);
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
		return newPlaylist;
	}
	
	private void sendLoadBroadcast(String filename, Playlist newPlaylist) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist changes before the broadcast goes out, so receivers calling
		// getCurrentPlaylist see the new one.
		currentPlaylist = newPlaylist;
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendExpandBroadcast(Playlist newPlaylist) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the shared field, which is why onDestroy leaves the
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps the error path below for failed or rejected saves only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the persisted status is already updated when the next step
	 * on this thread runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = 
				getSharedPreferences("com.dalroren.radio.al.alam.Radio264553.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn the failing stage from the STATUS extra, taken from the status field, so
	 * callers set the status first; the filename and playlist-id extras appear only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.Radio264553.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
