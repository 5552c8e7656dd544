/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. One playlist is held in a static field that lives
 * as long as the process. A successful load or expansion fills it, and later EXPAND and SAVE
 * requests read it. Every status change is also committed to private SharedPreferences, so the
 * static query methods can read the current state without a reference to the service. A CANCEL
 * request is caught in onStartCommand on the main thread, which flags the loader or expander the
 * worker is using.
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

public class Radio264820_PlaylistManager extends IntentService {

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Currently set to manage 1 playlist at a time throughout the radio
	private static Playlist lastPlaylist = null;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by onStartCommand and never cleared, so every later request handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the main thread cancels these objects while the worker thread replaces and
	 * uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	

	// Must create a default constructor 
	public Radio264820_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Radio264820_PlaylistManager");
	}

	/**
	 * Prefix for action and broadcast names; extra keys use their own literal prefix and are not
	 * built from this.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264820.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(new StringBuilder().append(getActionPrefix()).append("action.LOAD").toString(), null, context,
				Radio264820_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus call from any instance; it
	 * is UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264820.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any request is handled, so every broadcast path can rely on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	// Clean up here, such as ending threads that are now irrelevant
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader created in savePlaylist, so it is
		// not marked cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isRunning()) || (loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if ((new StringBuilder().append(getActionPrefix()).append("action.LOAD").toString()).equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day (86400000 ms).
				long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null filename gives an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = null;

					playlist = loadPlaylist(filename, maxAge);

					// A cancel may arrive on the main thread during loadPlaylist, so the flag and
					// both workers are checked after it returns; any of them discards the result.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_LOADED").toString());
								playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
								
								// remember the playlist
								setLastPlaylist(playlist); 
								
								playlistLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
								playlistLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// The status extra carries whatever loadPlaylist left, for example
							// STALE for an old file or NOT_FOUND for a missing one.
							Intent playlistFailedIntent = new Intent();
							playlistFailedIntent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString());
							playlistFailedIntent.addCategory("android.intent.category.DEFAULT");
							playlistFailedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
							playlistFailedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(playlistFailedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((new StringBuilder().append(getActionPrefix()).append("action.EXPAND").toString()).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist from the last load or expansion; without one it
				// reports ERROR_EXPANDING with neither filename nor id.
				Playlist lastPlaylist = getLastPlaylist();
				Playlist playlist = null;

				if (lastPlaylist != null) {
					String playlistId = lastPlaylist.id;

					int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");

					// An empty filename forces saveAfter to false; a null filename still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Catches a cancel that arrived before expansion; a cancel during expand is
					// caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field before expand runs so onStartCommand and
							// onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.folder);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);

								String[] titles = resources.getStringArray(titlesResId);

								String[] descriptions = resources.getStringArray(descriptionsResId);

								String[] trackTypes = resources.getStringArray(trackTypesResId); 

								// The new playlist keeps the folder, description, category and
								// source of the last playlist; expand takes four arrays read from
								// the resource ids in the intent.
								expander.path = lastPlaylist.folder;
								expander.description = lastPlaylist.description;
								expander.category = lastPlaylist.category;
								expander.source = lastPlaylist.source;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes priority even when expand returned a playlist, so a
					// cancelled result is never stored or broadcast.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, before it is stored below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString());
							playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
							
							// remember the playlist
							setLastPlaylist(playlist); 

							playlistExpandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						// Saves the expanded playlist, so the status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((new StringBuilder().append(getActionPrefix()).append("action.SAVE").toString()).equals(action)) {
				// savePlaylist reports the error itself when no playlist has been loaded or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist lastPlaylist = getLastPlaylist();
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist, filename);
			} else if ((new StringBuilder().append(getActionPrefix()).append("action.CANCEL").toString()).equals(action)) {
				// cancellation is handled by onStartCommand
			}
		}
	}

	/**
	 * The load time is captured before loading, and age is that time minus the loader's timestamp.
	 * With maxAge 86400000 and a timestamp two days old, age is 172800000, which exceeds the
	 * limit, so the result is STALE and null. A negative age, meaning a timestamp in the future,
	 * also counts as stale.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, path);

				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = now - loader.timestamp;

					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio264820_PlaylistManager.lastPlaylist = lastPlaylist;
	}
	
	/**
	 * Replaces the loader field with one that wraps the playlist. Success broadcasts
	 * PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_SAVED").toString());
				playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
				playlistSavedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(playlistSavedIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264820.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Copies the current status into the broadcast, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.ERROR").toString());
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			errorIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so it can interrupt a request the
		// worker is still processing. The CANCEL intent is still passed on to super, and the
		// CANCEL branch in onHandleIntent does nothing with it.
		if ((intent != null) && ((new StringBuilder().append(getActionPrefix()).append("action.CANCEL").toString()).equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
