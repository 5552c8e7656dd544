/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * keyed by the intent action (LOAD, EXPAND, SAVE or CANCEL). The working playlist is kept in the
 * static currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or
 * setCurrentPlaylist left there. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, which the static getStatus, isLoading, isExpanding and isSaving read. Results
 * go out as local broadcasts carrying status, filename and playlist ID extras, never the playlist
 * itself. CANCEL is handled at once in onStartCommand on the UI thread, which flags and cancels
 * the loader or expander the worker is using.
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

public class Radio264145_PlaylistManager  extends IntentService {
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the UI thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and other classes can read it through
	 * getCurrentPlaylist without binding.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Names the preferences file that setStatus writes and getStatus reads; the status is stored
	 * under the key "STATUS".
	 */
	private static String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264145.PlaylistManager";
	
	
	//*************************
	public Radio264145_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Radio264145_PlaylistManager");
		loader = null;
		expander = null;
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}		// end constructor
	
	
	//*****************************************************
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Radio264145_PlaylistManager.class);			// class, defines explicit target in this app
		// The filename is required; onHandleIntent rejects a null or empty one with ERROR_LOADING.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here
		// accepts a file of any age.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return(intent);
	}
	
	
	//**********************************************************************************
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return(null);
		}

		Playlist playlist = null;
		try {
			
			// The time is taken before the read, so the age is measured from when the load
			// started.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A failed read sets ERROR_LOADING, and that is the status sent with
			// PLAYLIST_NOT_LOADED.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return(null);
			}
			long itemTime = loader.timestamp;
			long age = currentTime - itemTime;
			// Staleness applies only when a positive limit is set; for example, with the
			// 86,400,000 ms default, a timestamp two days old gives an age of 172,800,000, which
			// is over the limit, so the result is STALE, and a timestamp in the future gives a
			// negative age, which is STALE as well.
			if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
				// The playlist is stale. We return null to indicate this without reporting an error:
				this.setStatus(PlaylistStatus.STALE);
				return(null);
			}
			// AudioService is told about the new playlist here, before onHandleIntent checks for
			// cancellation and broadcasts.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException ex) {
			// Don't report an error if the file isn't found -- not a big deal.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			// A FileNotFoundException never reaches this handler because the earlier catch takes
			// it, so a missing file yields NOT_FOUND and not ERROR_LOADING.
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
	}
	
	
	//***************************************************************
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());		// default
				// valueOf needs the stored text to match an enum constant exactly; only setStatus
				// writes this key, and it stores name().
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return(playlistStatus);
	}
	
	
	//****************************************************
	public static String getActionPrefix() {
		// Every action and broadcast string in this class starts with this prefix; the extra keys
		// use a different one.
		return("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.");
	}
	
	
	//*********************************************************
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	//************************************************************************
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing playlist or filename is reported through ERROR_SAVING and an ERROR
		// broadcast, not as an exception.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a later CANCEL sets this save loader's state, although
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	
	//***************************************************************
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the stored status is up to date before the
				// next step runs or broadcasts.
				editor.commit();
			}
		}
	}
	
	
	//***************************************************************
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status field, so every caller sets the status before
		// calling this.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	//*************************************************
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	
	//*******************************************************************
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus savedState = getStatus(contextWrapper);
		if (savedState == PlaylistStatus.EXPANDING) {
			return(true);
		} else {
			return(false);
		}
	}
	
	
	//******************************************************************
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus savedState = getStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		if (savedState == PlaylistStatus.LOADING || savedState == PlaylistStatus.EXPANDING) {
			return(true);
		} else {
			return(false);
		}
	}
	
	
	//********************************************************************
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus savedState = getStatus(contextWrapper);
		if (savedState == PlaylistStatus.SAVING || savedState == PlaylistStatus.EXPANDING) {
			return(true);
		} else {
			return(false);
		}
	}
	
	
	//**************************************
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before any of the
		// send calls.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	//****************************************
	@Override
	public void onDestroy() {
		// While a save is running the loader is not cancelled on destroy; a running expander is
		// cancelled in all cases.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	//********************************************************************************
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets called on a worker thread:
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.LOAD".equals(action)) {
			
			this.setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
			// createLoadIntent always supplies 0.
			long max_age_millisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, max_age_millisecs);		// sets this.status:
			
			// This check follows loadPlaylist, so a cancelled load reports CANCELLED_LOADING even
			// if loadPlaylist had already set another status.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// We got cancelled either locally (by loader.isCancelled()) or by a CANCEL request:
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				// Error making the playlist, or items or playlist had expired, or file was not found:
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			// Send the playlist's ID; the playlist itself is kept in currentPlaylist:
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast so that receivers can fetch the playlist
			// by calling getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
			
			
		} else if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.EXPAND".equals(action)) {
			
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
			// none it fails with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				// No current playlist to expand:
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The source ID is captured up front, and the cancel and error broadcasts below report
			// it.
			String original_playlistID = playlist.id;
			String filename = null;
			
			// All four resource ids go to getStringArray, so an EXPAND request must supply each
			// one.
			int files_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
			int titles_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptions_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int track_types_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			boolean save_after_expanding = false;
			// A null filename still passes this test, and in that case a requested save reaches
			// savePlaylist and fails there with ERROR_SAVING.
			if (! "".equals(filename)) {
				save_after_expanding = intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			Playlist newPlaylist = null;
			
			// Once a CANCEL has set the flag, the expand is skipped before any work is done.
			if (cancelled) {		// set by a CANCEL request in onStartCommand()
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] uris = resources.getStringArray(files_res_id);
						String[] names = resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] track_types = resources.getStringArray(track_types_res_id);
						// The expanded playlist inherits the description, category and author of
						// its source.
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						newPlaylist = expander.expand(uris, names, descriptions, track_types).build();
					}
				}
			}
			
			// cancel() may have been called from onStartCommand while expand or build was
			// running.
			if (expander != null && expander.isCancelled()) {							// We have been interrupted by a CANCEL request:
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original_playlistID);
				return;
			}
			
			// Save the expanded playlist, if required:
			if (newPlaylist != null) {
				// Status EXPANDED is set and AudioService is notified before currentPlaylist is
				// replaced and the broadcast sent.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving happens after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or ERROR.
				if (save_after_expanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				// Error creating playlist:
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, original_playlistID);
			}
			
			
		} else if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.SAVE".equals(action)) {
			
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
			
		} else if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.CANCEL".equals(action)) {
			;		// handled in onStartCommand()
		}
	}
	
	
	//*****************************************************************************************************
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This gets called before onHandleIntent().
		// Gets called on the UI thread:
		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never cleared, so any LOAD or EXPAND that this instance still
				// handles afterwards reports cancellation.
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy, which cancels a running expander and, unless a
				// save is under way, the loader.
				this.stopSelf();				// stops the service
			}
		}
		
		// The superclass queues every intent for onHandleIntent, including CANCEL, which reaches
		// onHandleIntent later and does nothing there.
		return(super.onStartCommand(intent, flags, startId));
	}
	
	
}		// end Radio264145_PlaylistManager
