/*
 * Loads, expands and saves playlists on an IntentService worker thread, choosing the work by the
 * intent action in onHandleIntent. Each stage records a PlaylistStatus in a volatile field and in
 * SharedPreferences under "STATUS", so the static readStatus/isLoading/isSaving helpers can check
 * progress from other components. Results go out as local broadcasts, and the static
 * currentPlaylist holds the last loaded or expanded playlist, which EXPAND and SAVE both read. A
 * CANCEL intent is acted on in onStartCommand on the main thread: it flags the loader and
 * expander, and the worker checks those flags after each stage.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues the intents it is started with and hands them one at a time to
 * onHandleIntent, so a LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Radio264113_PlaylistManager extends IntentService {
	/** set when a cancel request arrives */
	private volatile boolean cancelled;

	/** broadcasts playlist status events */
	private LocalBroadcastManager broadcaster;

	/** most recently loaded or expanded playlist */
	private static Playlist currentPlaylist;

	/** status of loading / expanding / saving process */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** loader used for the current load or save */
	private volatile Playlist.PlaylistLoader loader;

	/** if we're currently expanding a playlist, use this */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The string names the worker thread; the system builds the service through this public no-arg
	 * constructor.
	 */
	public Radio264113_PlaylistManager() {
		super("Radio264113_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because only positive ages are
	 * enforced there; onHandleIntent falls back to one day only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.LOAD", null, context, Radio264113_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * @return null if loading was cancelled, timed out, found a stale playlist or failed
	 */
	private Playlist loadPlaylist(String fileName, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file counts
				// toward the playlist's age.
				final long current_time_millisecs = System.currentTimeMillis();
				// A FileNotFoundException maps to NOT_FOUND; it is caught ahead of IOException,
				// its superclass, which would otherwise absorb it as ERROR_LOADING.
				loader.load(this, fileName);

				if (loader.isCancelled()) {
					// loading cancelled - leave playlist variable null
				} else if (loader.hasFailed()) {
					// loading timed out - leave playlist variable null
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age_millisecs = (current_time_millisecs - loader.timestamp);

					// With a one-day limit (86,400,000 ms), a playlist stamped two days earlier
					// has age 172,800,000 and is STALE; a timestamp later than the clock gives a
					// negative age and is also STALE.
					if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
						// playlist too old to import - leave null
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// let the audio service know about the new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// playlist not found - leave null
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				// error loading / parsing playlist file - leave null
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * with a context. Without a stored "STATUS" key it returns UNKNOWN, and a stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264113.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_name);
			}
		}

		return status;
	}

	/**
	 * The action strings used here begin with this prefix; the extra keys use a different one.
	 */
	public static String getPrefix() {
		return "com.dalroren.radio.al.alam.Radio264113.PlaylistManager.";
	}

	/**
	 * currentPlaylist is static and shared by every instance, so a playlist set here is what a
	 * later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name is reported as ERROR_SAVING with an ERROR broadcast,
	 * whose filename extra is left out when the name is null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
            updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING means onDestroy will not cancel it, so a
			// save is allowed to run to completion.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);

					// broadcast status
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcast_intent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}

	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * readStatus called right afterwards from elsewhere sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		// persist status so it can be read from other components
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264113.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers must call updateStatus before this;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String file_name, final String playlist_id) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

		if (file_name != null) {
			broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", file_name);
		}

		if (playlist_id != null) {
			broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		broadcaster.sendBroadcast(broadcast_intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both report true while
	 * an expansion runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created before any intent reaches onHandleIntent, which every
		// broadcast path depends on.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading / expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle intents to:
	 * - load and expand playlists in background
	 * - save playlists
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing; intents built by createLoadIntent
				// always carry 0.
				final long max_age_millisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, max_age_millisecs);

					// Any one of the three signals is enough to report the load as cancelled, even
					// if a playlist came back.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {

								// broadcast status
								final Intent broadcast_intent = new Intent();

								broadcast_intent.setAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is only replaced by a successful, uncancelled
								// load.
								currentPlaylist = playlist;

								broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
								broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcaster.sendBroadcast(broadcast_intent);
							}

						} else {
							// broadcast that the playlist could not be loaded, with the current status
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the reason left by loadPlaylist (STALE, NOT_FOUND,
							// ERROR_LOADING).
							broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
							broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(broadcast_intent);
						}
					}
				} else {
					// A null or empty filename fails at once with ERROR_LOADING, and its ERROR
					// broadcast has no FILENAME extra when the name is null.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field keeps the same playlist for the whole expansion
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlist_id = playlistToExpand.id;
					// All four resource ids default to 0 when missing, which is not a valid
					// resource id, so callers need to supply each one.
					final int files_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check; if the save flag is set,
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean save_after_expanding = !"".equals(fileName) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This check catches a CANCEL that arrived before expansion started, so no
					// resources are read.
					if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand == null) {
							playlist = null;
						} else {
							final Resources resources = this.getResources();

							if (resources == null) {
								playlist = null;
							} else {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

								if (expander != null) {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] track_types = resources.getStringArray(track_types_res_id);
									// The volatile field is read once into a local, and the source
									// playlist's metadata is copied onto the expander before
									// expand and build produce the new playlist.
									final Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.title = playlistToExpand.title;
									currentExpander.author = playlistToExpand.author;
                                    currentExpander.description = playlistToExpand.description;
                                    currentExpander.image = playlistToExpand.image;

									playlist = currentExpander.expand(files, titles, descriptions, track_types).build();
								} else {
									playlist = null;
								}
							}
						}
					}

					// Expander cancellation wins over a built playlist, so a cancelled expansion
					// is never published.
					if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						if (playlist != null) {
                            // Status reads EXPANDED before the broadcast; an optional save that
                            // follows moves it on to SAVING and then SAVED or ERROR_SAVING.
                            updateStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist, which
							// currentPlaylist also becomes.
							AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {

                                // broadcast status
                                final Intent broadcast_intent = new Intent();

                                broadcast_intent.setAction("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;

                                broadcast_intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcaster.sendBroadcast(broadcast_intent);
                            }

                            if (save_after_expanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
					}

				}
			} else if ("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
			} else if ("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy, instead of waiting behind it in the queue.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264113.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation of any loader or
				// expander still active.
				stopSelf();
			}
		}

		// The super call queues the intent for onHandleIntent; CANCEL intents are queued too, and
		// are ignored there.
		return super.onStartCommand(intent,flags,startId);
	}

}
