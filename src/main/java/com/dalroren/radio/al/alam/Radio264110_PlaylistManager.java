/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a saved playlist
 * file, expands the current playlist from string-array resources, or saves the current playlist.
 * Each job records its progress as a PlaylistStatus in a field and in private SharedPreferences,
 * so the static helpers such as readStatus and isExpanding can report it from any context. Results
 * go out as local broadcasts whose actions start with getActionPrefix(). A successful load or
 * expansion replaces the shared static playlist that EXPAND and SAVE later read. A CANCEL intent
 * is seen first in onStartCommand on the main thread, which marks the running loader or expander
 * cancelled, and the worker checks these flags after each step.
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

/**
 * Handles loading, saving, and expanding of track playlists.
 */
public class Radio264110_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with other code through
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND handlers check it and
     * report a CANCELLED status.
     */
    private volatile boolean cancelled;
    /**
     * setStatus keeps this in step with the SharedPreferences copy; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio264110_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Radio264110_PlaylistManager");
    }

    /**
     * Create an {@link Intent} that loads the given playlist file without any age limit.
     *
     * @param context      the Context
     * @param srcFilename  loading from this filename
     * @return the Intent with the desired extras
     */
    static Intent createLoadIntent(Context context, String srcFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio264110_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", srcFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist; if this extra were
        // missing, onHandleIntent would use its one-day default instead.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a saved playlist file.
     *
     * @param filename      name of the playlist file
     * @param maxAgeMillis  maximum allowable age, in millisecs, between the loader's timestamp
     *                      and the current system time; zero or less disables the check
     * @return the loaded {@link Playlist}, or {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the load is cancelled, fails, finds the file stale, cannot find the
        // file or hits an IOException; in each case except cancellation, status records the reason
        // for the caller to broadcast.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent reading the file is not counted
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(Radio264110_PlaylistManager.this, filename);
            // On cancellation the status stays LOADING; onHandleIntent then sees isCancelled and
            // records CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()
                    ) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            //if this point is reached, the loader was neither cancelled nor failed
            long deltaMillis = now - playlistFile.timestamp;
            // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
            // now, the delta exceeds the limit and gives STALE. A timestamp later than now gives a
            // negative delta, which is also STALE.
            if ((maxAgeMillis > 0) && ((deltaMillis < 0) || (deltaMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.getPlaylist(Radio264110_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Return the {@link PlaylistStatus} recorded in the
     * {@link android.content.SharedPreferences} of this service.
     *
     * @param contextWrapper  used to access the SharedPreferences
     * @return the preference value of PlaylistStatus, or
     * {@link PlaylistStatus#UNKNOWN} if the preference is missing
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio264110.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; the only writer shown, setStatus, stores name(), so the two match.
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Get the common prefix of the actions and broadcasts of this class.
     *
     * @return the String for the common prefix, "com.dalroren.radio.al.alam.Radio264110.PlaylistManager."
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264110.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. On success, PLAYLIST_SAVED is sent and the early return skips the error path. An
     * IOException falls through to that path.
     */
    private void savePlaylist(Playlist playlist, String dstFilename) {
        if ((playlist != null) && (dstFilename != null) && !"".equals(dstFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Radio264110_PlaylistManager.this, dstFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", dstFilename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after a failed save, so both cases send the same
        // error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(dstFilename, null);
    }

    /**
     * Record a new {@link PlaylistStatus}.
     *
     * @param newStatus  the new status to be set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so that a following broadcastError reports the new status.
        // commit() writes synchronously, so readStatus sees the value once this returns.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio264110.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a standardized all-purpose error message.
     *
     * @param filename    name of the file which caused the error, or {@code null}
     * @param playlistId  id of the playlist which caused the error, or {@code null}
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when given.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Query {@link SharedPreferences} for whether a playlist is being expanded.
     *
     * @param contextWrapper  used to access the SharedPreferences.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored preference rather than the field, so callers in any process component
        // can query it without a service instance.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Query {@link SharedPreferences} for whether a playlist is being loaded or expanded.
     *
     * @param contextWrapper  used to access the SharedPreferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = readStatus(contextWrapper);
        return ((curStatus == PlaylistStatus.LOADING)
                || (curStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Query {@link SharedPreferences} for whether a playlist is being saved or expanded.
     *
     * @param contextWrapper  used to access the SharedPreferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = readStatus(contextWrapper);
        return((curStatus == PlaylistStatus.SAVING)
                || (curStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because each branch of onHandleIntent and savePlaylist
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel a loader or expander that is still running.
    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, since then it is doing a save rather
        // than a load.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
               && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Each branch records its starting status before doing any work, so the is...()
            // queries reflect the job at once.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Load a playlist file and broadcast the outcome.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // Intents without a MAX_AGE extra get a one-day limit; createLoadIntent passes 0
                // to disable it.
                long millisecs = intent.getLongExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24L * 60L * 60L * 1000L)); //default 1 day
                Playlist newPlaylist = null;
                // A missing or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                    }
                newPlaylist = loadPlaylist(filename, millisecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. The expander check can see an
                // expander left from an earlier EXPAND job.
                if (cancelled
                        || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((expander != null) && expander.isCancelled())
                    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra gives the reason loadPlaylist recorded: NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (newPlaylist == null) {
                    Intent status = new Intent();
                    status.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    status.addCategory(Intent.CATEGORY_DEFAULT);
                    status.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
                    status.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(status);
                    return;
                }
                if (newPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a load that is neither cancelled
                    // nor failed.
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current playlist from the string-array resources given in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Reads the static field once into a local, so a change by another caller during
                // expansion does not affect this job.
                Playlist curPlaylist = currentPlaylist;
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = curPlaylist.id;
                Resources res = null;
                // Each resource id defaults to 0 if its extra is missing.
                int fileListResId = intent.getIntExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleListResId = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionListResId = intent.getIntExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeListResId = intent.getIntExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String dstFilename = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // An empty filename forces saveAfterExpanding to false. A null filename does not,
                // so with SAVE_AFTER_EXPANDING true, savePlaylist rejects it and records
                // ERROR_SAVING after the expansion succeeds.
                boolean saveAfterExpanding = (("".equals(dstFilename)) ? false :
                        intent.getBooleanExtra(
                                "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                } else if ((curPlaylist != null)
                        && ((res = getResources()) != null)) {
                    // The expander starts from the current playlist's id and folder and copies its
                    // author, category and image. The built playlist then comes from the four
                    // string arrays.
                    expander = new Playlist.PlaylistExpander(curPlaylist.id,
                            curPlaylist.folder);
                    if (expander != null) {
                        String[] fileList = res.getStringArray(fileListResId);
                        String[] titleList = res.getStringArray(titleListResId);
                        String[] descriptionList = res.getStringArray(descriptionListResId);
                        String[] trackTypeList = res.getStringArray(trackTypeListResId);
                        expander.author = curPlaylist.author;
                        expander.category = curPlaylist.category;
                        expander.image = curPlaylist.image;
                        newPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList)
                                .build();
                    }
                }
                // The cancel check uses the id saved before expansion, so the error broadcast
                // names the playlist that was being expanded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens only after EXPANDED is set and broadcast, so status then
                    // moves on through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, dstFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                String dstFilename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, dstFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                ; //cancelling is handled in onStartCommand()
                }
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while another job is still running on the worker thread.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent, including CANCEL, which then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
