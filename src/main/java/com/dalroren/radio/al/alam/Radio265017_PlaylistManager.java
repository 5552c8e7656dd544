/*
 * Loads, expands and saves a playlist in the background, handling one queued intent at a time and
 * choosing the work by the action suffix LOAD, EXPAND or SAVE; a CANCEL takes effect as soon as it
 * arrives. Each step records its progress in a status that is also written to private shared
 * preferences, so the static isLoading-style checks can read it from any context. Results go out
 * as local broadcasts. The current playlist lives in a static field that every instance shares
 * with the static getter and setter. EXPAND and SAVE both work on that static playlist, so a LOAD
 * has to succeed first.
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

public class Radio265017_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance; setStatus mirrors it to shared preferences, and
	 * broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile; nothing here clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, used for both loading and saving; kept so a cancel or onDestroy can mark
	 * it cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance of the service; replaced after a successful load or expand, and
	 * read by SAVE and EXPAND.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio265017_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null with the status saying why: NOT_FOUND, STALE,
	 * ERROR_LOADING, or left unchanged if the loader was cancelled. On success it sets FRESH and
	 * hands the playlist to AudioService before onHandleIntent stores and broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile == null) return playlist;

		try {
			// The time is read before the load, so a slow load does not count toward the file's
			// age.
			long currentMillis = System.currentTimeMillis();
			this.playlistFile.load(this, filename);
			// On cancel no status is set here, so it stays at the caller's LOADING. A loader error
			// sets ERROR_LOADING.
			if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
				if (!this.playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Age of the saved data. For example, with maxAgeMillis 86400000 and a timestamp
			// 90000000 ms earlier, the age is over the limit and the result is STALE; a timestamp
			// later than now gives a negative age, which is also STALE.
			long elapsedMillis = currentMillis - this.playlistFile.timestamp;
			if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = this.playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status last stored by setStatus in any instance, or UNKNOWN when nothing is stored
	 * yet; valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio265017.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio265017_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status goes SAVING then SAVED, and PLAYLIST_SAVED carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null) return;
		try {
			this.playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a static
	 * check such as isLoading made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the error status first; the filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistName != null) {
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, so this stays true through both the load and the expand
		// steps.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio265017_PlaylistManager() {
		super("Radio265017_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
			if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is set before the filename is checked, so readers see progress at once; an
			// empty filename then turns it into ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// Without the extra, the limit defaults to 86400000 ms, 24 hours; createLoadIntent
			// always supplies 0 instead.
			long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation overrides whatever status loadPlaylist set; the expander checked here
			// may be left over from an earlier EXPAND on this same instance.
			if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLoadedPlaylist get
					// this playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, such as NOT_FOUND or STALE.
				broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// Works on the static playlist; if none is loaded, the result is ERROR_EXPANDING with
			// an error broadcast that carries no filename or id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistName = playlist.id;
			// Each id names a string array resource; the four arrays are passed in order to expand
			// as files, titles, descriptions and track types.
			int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// Only an empty filename turns saving off here; a null filename with the flag set
			// still reaches savePlaylist, which reports ERROR_SAVING.
			boolean isSavingAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist expandedPlaylist = null;
			// A CANCEL that arrived before this point stops the work before any resources are
			// read.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] flags = resources.getStringArray(trackTypesResId);
						// The expander is built from the id and folder only, so the rest of the
						// metadata is copied onto it before expanding.
						this.expander.description = playlist.description;
						this.expander.category = playlist.category;
						this.expander.author = playlist.author;
						this.expander.image = playlist.image;
						expandedPlaylist = this.expander.expand(files, titles, descriptions, flags).build();
					}
				}
			}
			// A cancel during expand is noticed only after it returns, and whatever it returned is
			// dropped.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistName);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the expanded broadcast, moving the status from EXPANDED
				// through SAVING to SAVED or ERROR_SAVING.
				if (isSavingAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistName);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// Saves whatever the static playlist holds; if nothing was loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is also queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
