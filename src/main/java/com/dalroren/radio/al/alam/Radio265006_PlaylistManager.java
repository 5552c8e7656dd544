/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through LocalBroadcastManager broadcasts. A LOAD or expand that succeeds stores its result in
 * the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD normally comes first.
 * Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static helpers such as isBusy can answer from any context without a running instance.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, where it marks the active loader
 * or expander as cancelled.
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

public class Radio265006_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns loader and expander, while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL and never cleared here, so later LOAD and EXPAND handling on the same
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	private static final String ACTION_LOAD
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_EXPANDED
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_NOT_LOADED
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_SAVED
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ERROR
		= "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.broadcast.ERROR";
	
	public static final String FILENAME
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	
	public static final String MAX_AGE_MILLISECS
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String STATUS
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	
	public static final String FILES_RES_ID
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";

	public static final String TITLES_RES_ID
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";

	public static final String DESCRIPTIONS_RES_ID
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SAVE_AFTER_EXPANDING
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PLAYLIST_ID
		= "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio265006.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Radio265006_PlaylistManager() {
		super("Radio265006_PlaylistManager");
	}

	/**
	 * MAX_AGE_MILLISECS 0 turns off the staleness test in loadPlaylistFile, so a file of any age
	 * is accepted; without the extra the handler uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio265006_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service has
	 * stopped.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; valueOf round-trips because setStatus, the
	 * only writer of PREF_STATUS here, stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs;
		SharedPreferences.Editor ed;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return "com.dalroren.radio.al.alam.Radio265006.PlaylistManager.";
	}

	/**
	 * Receivers tell failure causes apart by the STATUS extra, so setStatus must run before this;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty name fails with ERROR_LOADING before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result leaves the status at STALE, NOT_FOUND or ERROR_LOADING; a
				// cancelled loader leaves it at LOADING, and the check below turns that into
				// CANCELLED_LOADING.
				Playlist playlistLoaded = loadPlaylistFile(filename, maxAgeMillisecs);
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlistLoaded != null) {
					if (playlistLoaded != null) {
						Intent broadcastedIntent;
						broadcastedIntent = new Intent();
						broadcastedIntent.setAction(PLAYLIST_LOADED);
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers that call getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = playlistLoaded;
						broadcastedIntent.putExtra(FILENAME, filename);
						broadcastedIntent.putExtra(PLAYLIST_ID, playlistLoaded.id);
						broadcastManager.sendBroadcast(broadcastedIntent);
					}
				}
				else {
					// Its STATUS extra gives the reason, for example STALE for an outdated file.
					Intent broadcastedIntent;
					broadcastedIntent = new Intent();
					broadcastedIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastedIntent.putExtra(STATUS, this.status.name());
					broadcastedIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist oldPlaylist;
				Playlist newPlaylist = null;
				Resources res;
				final Playlist playlistExpanding;
				final String playlistId;
				String filename;
				boolean saveAfterExpanding;

				// With no current playlist the expand fails as ERROR_EXPANDING and the broadcast
				// carries no ids.
				playlistExpanding = currentPlaylist;
				if (playlistExpanding == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlistExpanding.id;

				// The ids default to 0, so callers must pass all four as string-array resources
				// for getStringArray to find them.
				filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);
				saveAfterExpanding = false;
				// An empty name turns saving off; a null name still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
				oldPlaylist = playlistExpanding;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (oldPlaylist != null) {
					res = getResources();
					if (res != null) {
						// Takes id and folder from the old playlist, and the copies below keep
						// title, author, description and image, so only the tracks change.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							expander.title = oldPlaylist.title;
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.image = oldPlaylist.image;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Checked after expand returns, because onStartCommand may cancel the expander
				// while it runs on this thread.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is replaced only afterwards.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent broadcastedIntent;
						broadcastedIntent = new Intent();
						broadcastedIntent.setAction(PLAYLIST_EXPANDED);
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastedIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastedIntent);
					}

					// The save runs in the same call, moving the status from EXPANDED through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no playlist loaded or expanded, savePlaylist ends in ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough; on success it sets FRESH and notifies AudioService first.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		long now;
		long parsedAt;
		long age;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}

		try {
			now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}

			parsedAt = loader.timestamp;
			age = now - parsedAt;
			// With maxAgeMillisecs 86400000 and a file parsed 90000000 ms before now, age exceeds
			// the limit, so the result is STALE; a negative age (timestamp after now) is also
			// STALE, and 0 skips the test.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		Intent broadcastedIntent;

		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so that a cancel or onDestroy can reach the saving loader.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastedIntent = new Intent();
			broadcastedIntent.setAction(PLAYLIST_SAVED);
			broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastedIntent.putExtra(FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastedIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; a load that is busy or pending is marked as
		// cancelled, and a busy expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			final boolean isBusy = loader.isRunning() || loader.isPending();
			if (isBusy) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			final boolean isBusy = expander.isPending() || expander.isRunning();
			if (isBusy) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
