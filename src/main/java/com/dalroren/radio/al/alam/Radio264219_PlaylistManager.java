/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and saves every status change to private
 * SharedPreferences, so readStatus and the isLoading/isSaving/isExpanding helpers work even when
 * the service is not running. A loaded or expanded playlist goes into a process-wide static field,
 * and that same field is what SAVE writes and EXPAND expands. Cancel intents are caught in
 * onStartCommand before they are queued; the worker then sees the flag and the cancelled loader or
 * expander after its current step.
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

public class Radio264219_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ string starts with getActionPrefix(); the EXTRA_ keys use a
     * different prefix.
     */
    private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * 24 h × 60 min × 60 s × 1000 ms. It is used only when a load intent has no max-age extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while the worker reads it. It is
     * only ever set to true, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set, which the error and not-loaded broadcasts put in
     * EXTRA_STATUS; setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist shared between all activities in process
    private static Playlist sharedPlaylist;

    private static final String SETTINGS_NAME = "com.dalroren.radio.al.alam.Radio264219.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio264219_PlaylistManager() {
        super("Radio264219_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any file that reads without
     * error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio264219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
     * it returns without changing the status, which then stays LOADING; on failure it sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            // A new loader is created for each call so that a cancel from onStartCommand marks the
            // loader that is actually running.
            loader = new Playlist.PlaylistLoader();

            Playlist playlist = null;
            PlaylistStatus errorStatus = null;

            if (null != this.loader) {
                try {
                    // The time is taken before load(), so the time spent reading does not count
                    // toward the playlist's age.
                    long now = System.currentTimeMillis();
                    loader.load(this, filename);
                    if (loader.isCancelled()) return playlist;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return playlist;
                    }
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 with a timestamp one hour old gives age 3600000,
                    // which is FRESH; a timestamp in the future gives a negative age, which is
                    // STALE; maxAge 0 accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // sharedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } catch (FileNotFoundException e) {
                    errorStatus = PlaylistStatus.NOT_FOUND;
                } catch (IOException e) {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }

                if (null != errorStatus) setStatus(errorStatus);
            }

            return playlist;
    }

    /**
     * Reads the stored status, not the service field, so any context in the process can call it.
     * If nothing has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if(null != settings && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264219.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist shared) {
        sharedPlaylist = shared;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
     * that carries the filename only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in the loader field so that a cancel from onStartCommand can
            // mark a save as well; onDestroy leaves a loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                // The SAVED broadcast goes out only after save() returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                // Notify listeners of the new filename
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call on another thread sees the new value
     * once this returns. Callers set the status before broadcastError, because the broadcast reads
     * this.status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if(null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if(null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Whatever status is current at call time goes out as the error kind, so a null filename or
     * playlist ID simply leaves that extra off.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Tell listeners what kind of error
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Add the filename if not null
        if ((null != filename))
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Add the PlaylistID if not null
        if ((null != playlistId))
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has filled the field.
     */
    static Playlist getCurrentPlaylist() { return sharedPlaylist; }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't try to cancel a running save
        if ((status != PlaylistStatus.SAVING) &&
            (null != loader) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // get filename to load.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // get max age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				
				Playlist playlist = null;
				if ((null == filename) || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even when playlist is null; this replaces the LOADING status that
					// loadPlaylist leaves behind when it is cancelled.
					if ((cancelled) || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null == playlist) {
						// Not loaded
						Intent broadcastIntent = new Intent();
						// At this point loadPlaylist has set the status to STALE, NOT_FOUND or
						// ERROR_LOADING, and listeners get it in EXTRA_STATUS.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Tell listeners what kind of status
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						// Add the filename
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Notify listeners of the new playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						sharedPlaylist = playlist;

						// Add the filename
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Add the PlaylistID
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Snapshot of the shared playlist; its ID is kept for error broadcasts even after
				// sharedPlaylist is replaced below.
				Playlist sourcePlaylist = sharedPlaylist;
				String sourcePlaylistId = (null == sourcePlaylist) ? null : sourcePlaylist.id;
				
				// get resId of files.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 
                // get resId of titles.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 
                // get resId of descriptions.
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 
                // get resId of trackTypes.
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
 
				// get filename to save to.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
                // A null filename passes this test, so saveAfterExpanding can still be true;
                // savePlaylist then reports ERROR_SAVING for it.
                if (!("".equals(filename)))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// With no source, playlist stays null and the request ends below as
				// ERROR_EXPANDING with a null playlist ID.
				if (null == sourcePlaylist) {
                    // Nothing to do
                }
                else if (cancelled) {
                    // Returning here skips both the expansion and any save that was asked for.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                else {
                    Resources resources = getResources();
					if (null != resources) {
						// The expander takes the source's ID and folder; description, author and
						// image are copied onto it before expand() so that build() produces a
						// playlist with the same metadata.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (null != expander) {
                            String[] resourceFiles = resources.getStringArray(filesResId);
                            String[] resTitles = resources.getStringArray(titlesResId);
                            String[] resDescriptions = resources.getStringArray(descriptionsResId);
                            String[] resTrackTypeStrings = resources.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.image = sourcePlaylist.image;
							playlist = expander.expand(resourceFiles, resTitles, resDescriptions, resTrackTypeStrings).build();
						}
					}
                }
				// A cancelled expander takes precedence over a null result, as in the load path.
				if ((null != sourcePlaylist) && (null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
				}
				else if (null == playlist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
				}
				else {
					// AudioService gets the expanded playlist before sharedPlaylist is replaced
					// and before the broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (null != playlist) {
						// Notify listeners of the new playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						
						// Add the PlaylistID
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);	
					}

					// savePlaylist changes the status to SAVING and then SAVED or ERROR_SAVING, so
					// after an expand-and-save the stored status is a save status, not EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} 
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds when this intent runs; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // get filename to save to.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // doesn't do anything
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load, save or
        // expansion that the worker is still busy with.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Try to cancel loading or saving
            if (null != loader) {
                // The worker thread sees this through loader.isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Try to cancel expanding
            if (null != expander)
                expander.cancel();

            // Stopping the service leads to onDestroy, which cancels again anything still running
            // or pending. The CANCEL intent is still passed to super below, and onHandleIntent
            // does nothing with it.
            stopSelf();
        }
        int startSetting = super.onStartCommand(intent, flags, startId);
        return startSetting;
    }
}
