/*
 * Background service that loads, expands and saves playlists one intent at a time on the
 * IntentService worker thread, and announces each result with local broadcasts. A CANCEL intent is
 * handled earlier, on the main thread in onStartCommand, so it can flag the loader or expander
 * that the worker is using. Each step writes its PlaylistStatus to SharedPreferences, and the
 * static getStatus, isLoading, isExpanding and isSaving helpers read it back from any context. The
 * static currentPlaylist links the actions: a successful LOAD sets it, EXPAND reads and then
 * replaces it, and SAVE writes it out.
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

public class Radio264808_PlaylistManager extends IntentService {
	/**
	 * Used as the SharedPreferences file name, and with a trailing dot it is the prefix of every
	 * ACTION_ and broadcast string below.
	 */
	private static final String PREFS = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager";
	
	/**
	 * Mirrors the persisted status. It is written by the worker thread and read by onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and other classes can reach it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent on the main thread and polled by the worker thread. Nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the work the worker thread is doing.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again whatever is still pending or
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Radio264808_PlaylistManager() {
		super("Radio264808_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is left to finish. The
		// expander is cancelled in every status.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the maximum age defaults to one day. createLoadIntent
			// passes 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECONDS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, because a cancelled load also
				// returns null. The expander test can match one left from an earlier EXPAND on
				// this instance.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist == null) {
					Intent loadIntent;
					loadIntent = new Intent();
					loadIntent.setAction(PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
				} else {
					if(playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load.
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			// The snapshot keeps the whole expansion working on one playlist even if another
			// thread calls setCurrentPlaylist.
			final Playlist sourcePlaylist = currentPlaylist; // copy for thread safety
			if(sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlist = null;
				final String playlistId = sourcePlaylist.id, filename;
				int iFiles, iTitles, iDescriptions, iTrackTypes;
				final Resources resources;
				
				// The four IDs are read as parallel string arrays of files, titles, descriptions
				// and track types. A missing extra yields 0.
				iFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				iTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				iDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				iTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. For example, with a null filename and the flag
				// set, savePlaylist is called and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel seen before the expander exists ends the intent at once.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if(sourcePlaylist == null || (resources = getResources()) == null) {
				} else {
					// The expander is stored before expand() runs so that a CANCEL can reach it
					// mid-expansion. The source playlist's metadata is copied onto it.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
					if(expander != null) {
						final String [] files = resources.getStringArray(iFiles);
						final String [] titles = resources.getStringArray(iTitles);
						final String [] descriptions = resources.getStringArray(iDescriptions);
						final String [] trackTypes = resources.getStringArray(iTrackTypes);
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.source = sourcePlaylist.source;
						expander.category = sourcePlaylist.category;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Cancellation wins even if build() still produced a playlist, so a cancelled
				// expansion is never delivered.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, and currentPlaylist is
					// replaced only after that.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent expandIntent = new Intent();
						expandIntent.setAction(PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
					// Saving follows the EXPANDED broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at the moment the intent is handled, which may be
			// one set by an earlier LOAD or EXPAND.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Both a null and an empty filename are rejected, as is having no current playlist.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping the playlist. Because the status is
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saveIntent;
					saveIntent = new Intent();
					saveIntent.setAction(PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status name, which tells receivers which step
	 * failed. Filename and playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent;
		
		errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns a playlist only when the file is read, not cancelled or failed, and fresh enough.
	 * Otherwise it returns null, and the status records why.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before reading, so the read time does not count toward the age. With a
				// one-day maximum of 86,400,000 ms and a timestamp 25 hours old, the age is
				// 90,000,000 ms, so the playlist is STALE and null is returned. A timestamp in the
				// future gives a negative age and is also STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = (now - loader.timestamp);
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent makes it
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Reads the status any component last persisted, defaulting to UNKNOWN. The stored string is
	 * always a constant name written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	

	/**
	 * The field is set first, so a broadcast that follows reports the new status. commit() writes
	 * synchronously before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences prefs;
		
		status = newStatus;
		prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor edit;
			
			edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// Also true during EXPANDING, since an expansion may save its result afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_ERROR = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long MAX_AGE_ONE_DAY_MILLISECONDS = 1000L * 60 * 60 * 24;

	public static String getActionPrefix() {
		return PREFS + ".";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		
		intent = new Intent(ACTION_LOAD, null, context, Radio264808_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so this load accepts a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
