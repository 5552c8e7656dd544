package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome by local broadcast. Only CANCEL is acted on at once, from onStartCommand on
 * the main thread.
 */
public class Radio264987_PlaylistManager extends IntentService {
    // Prefix of this service's action and broadcast names
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264987.PlaylistManager.";
    }


    // The playlist last loaded or expanded
    private static Playlist currentPlaylist;

    // The loader and expander in use, kept so they can be cancelled
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    // Main Constructor
    public Radio264987_PlaylistManager() {
        super("Radio264987_PlaylistManager");
    }

    /**
     * Set by cancel() on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // Status of this service, saved to the preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Manages broadcasts
    private LocalBroadcastManager localBroadcastManager;


    // Loads a playlist from a file, unless it is older than the given age
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        long actualAgeMilliseconds;
        Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// Age is measured from when the load started, not from when it finished.
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Only use the playlist if it is not too old; a max age
					// of zero accepts any age.
					actualAgeMilliseconds = now - playlistLoader.timestamp;
					
					if (maxAgeMilliseconds <= 0 || actualAgeMilliseconds >= 0 && actualAgeMilliseconds <= maxAgeMilliseconds) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Tell the audio service that we have a new playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the file is missing, stale, unreadable, cancelled or failed; status tells
		// which. A cancelled load leaves status at LOADING.
		return playlist;	
	}

	// Creates an intent to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.action.LOAD", null, context, Radio264987_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero accepts a playlist of any age.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist inCurrentPlaylist) {
		currentPlaylist = inCurrentPlaylist;
	}

    // Returns the status as read from shared preferences.
    static PlaylistStatus getStatus(ContextWrapper context) {
        String playlistStatusString;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264987.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Only names written by setStatus are expected; valueOf throws
                // IllegalArgumentException for any other string.
                playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
            }
        }

        return playlistStatus;
    }


	// Returns the current playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Is the PlaylistManager expanding?
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Is the PlaylistManager loading?
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	
	// Is the PlaylistManager saving?
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	// Called when the service is created. Gets a broadcast manager.
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Called when the service is destroyed. Cancels any in progress load.
	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING && (playlistLoader != null)) {
            // This Will cancel any asynchronous loader task that may be executing.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                // Setting the state is enough; the load checks isCancelled once it returns.
                playlistLoader.state = LoaderState.CANCELLED;
            }
		}

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

		super.onDestroy();
	}

	// Handles the load, expand, save and cancel actions.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// Default the max age to 24 hours
				long maxAgeMilliseconds = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if ((filename != null) && (filename.equals("") == false)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Checked after the load, because cancel() can run on the main thread while
                    // the load is in progress.
                    if (this.cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// Receivers learn the reason from the status name, e.g. NOT_FOUND or
						// STALE.
						broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
                            Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Keep track of the current playlist
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			
			} else if ("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
                String[] filesArray;
                String[] titlesArray;
                String[] descriptionsArray;
                String[] trackTypesArray;

                // Take a local reference to the current playlist since other threads may replace it
				Playlist inCurrentPlaylist = currentPlaylist;
				if (inCurrentPlaylist != null) {
					// Taken before expanding so error broadcasts name the playlist being expanded.
					String existingPlaylistId = inCurrentPlaylist.id;
					// A missing id extra gives 0, which getStringArray cannot resolve, so it
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one still reaches savePlaylist,
					// which reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // If the user has cancelled then do not expand
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inCurrentPlaylist.id);
						return;
					} else if (inCurrentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
                            // Expand the playlist
							playlistExpander = new PlaylistExpander(inCurrentPlaylist.id, inCurrentPlaylist.folder);
							
							if (playlistExpander != null) {
								filesArray = resources.getStringArray(filesResId);
								titlesArray = resources.getStringArray(titlesResId);
								descriptionsArray = resources.getStringArray(descriptionsResId);
								trackTypesArray = resources.getStringArray(trackTypesResId);
								PlaylistExpander expander = playlistExpander;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

                    // Check to see if the user cancelled while we were expanding
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
                            // Notify the audio service
                            AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
                                Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory("android.intent.category.DEFAULT");
								// Keep track of the current playlist
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded to expand yet.
					broadcastError(null, null);
				}				

			} else if ("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist inCurrentPlaylist = currentPlaylist;
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// A null current playlist or filename ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(inCurrentPlaylist, filename);
			
			} else if ("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Sets the specified status in memory and flushes to the shared
	// preferences as well.
	private void setStatus(PlaylistStatus inStatus) {
		status = inStatus;

        SharedPreferences sharedPreferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264987.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", inStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
	}

	// Broadcasts an error in a standard format.
	private void broadcastError(String filename, String existingPlaylistId) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Reads status at send time, so callers set the status first.
        broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
            broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
         }
        if (existingPlaylistId != null) {
            broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", existingPlaylistId);
        }
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	// Saves the playlist to a file.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all go to the ERROR_SAVING path
		// below.
		boolean validRequest = ((playlist != null) && (filename != null) && filename.equals("") == false);
		if (validRequest) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a later cancel targets this saver.
			playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264987.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					// Sends the failure through the same error path as an invalid request.
					validRequest = false;
				}
			} else {
				return;
			}
		}

		if (!validRequest) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	// Handles a request to cancel
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is busy. The intent
		// is still queued and is a no-op in onHandleIntent.
		if ((intent != null) && "com.dalroren.radio.al.alam.Radio264987.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Cancels any in progress loading or expanding and stops the service.
	// Called by onStartCommand in response to a cancel intent.
	private void cancel() {
		cancelled = true;
		if (playlistLoader != null) {
            // This Will cancel any asynchronous loader task that may be executing.
            playlistLoader.state = LoaderState.CANCELLED;
		}
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        // Ends the service through onDestroy; intents still waiting in the queue are not handled.
        stopSelf();

    }
}
