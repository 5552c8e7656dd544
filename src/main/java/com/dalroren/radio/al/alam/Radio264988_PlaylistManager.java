/*
 * Runs playlist requests (LOAD, EXPAND, SAVE, CANCEL) one intent at a time on the IntentService
 * worker thread and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Every status change goes through setStatus, which keeps it in a volatile
 * field and persists it to shared preferences, so other components can query it through
 * readStatus, isLoading, isExpanding and isSaving. The loaded or expanded playlist lives in the
 * static currentPlaylist, which EXPAND uses as its base and SAVE writes out, so a successful LOAD
 * or a setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand before it is
 * queued, and onHandleIntent checks the cancel flags only after loading or expanding returns.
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

public class Radio264988_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so none can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set to true only by onStartCommand on the main thread and read by the worker, hence
     * volatile; nothing here resets it, so later LOAD and EXPAND intents handled by the same
     * instance also take the cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, used to fill the STATUS extra of
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist to use with the audio service or other interested clients.
    private static Playlist currentPlaylist;


    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can reach the loader
     * currently in use from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;




    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Radio264988_PlaylistManager() {
        super("Radio264988_PlaylistManager");
    }



    /** Intent for loading a playlist from a file, with no age limit. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio264988_PlaylistManager.class);
        i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; when the extra is absent,
        // onHandleIntent uses one day instead.
        i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }


    /**
     * Returns null when the file is stale, missing or unreadable. If the loader reports cancelled
     * without an exception, no status is set here and the caller's LOADING stays; if it reports
     * failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMilliSecs) {
        Playlist result = null;

        // A new loader per call replaces the field, so a CANCEL arriving now targets this load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Check if the stored playlist is too old to be useful.
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86400000 and a timestamp two hours old, age is 7200000 and the
                    // playlist is FRESH; a timestamp in the future gives a negative age, which
                    // counts as STALE unless maxAge is 0 or less.
                    if (maxAgeInMilliSecs <= 0L || (age >= 0L && age <= maxAgeInMilliSecs)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /** Make status available to clients */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio264988.PlaylistManager",
                Context.MODE_PRIVATE
        );

        // With no stored STATUS key, the result stays UNKNOWN; valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }


    // Common prefix for intent actions and broadcasts, to act as
    // a sort of namespace.
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264988.PlaylistManager.";
    }


    /** Set a reference to the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, final String filename) {
        // A null or empty filename leads to an error broadcast, and a null filename leaves the
        // FILENAME extra off.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing; while status is SAVING, onDestroy
            // leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first for this service's own broadcasts, then persisted; commit writes
        // synchronously, so readStatus in another component sees the new value once this returns.
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio264988.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers call setStatus just before this, so STATUS carries the reason for the error,
        // such as ERROR_SAVING or CANCELLED_LOADING.
        i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }


    /** get the current playlist, if it has been loaded. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /** NB check isExpanding() before isLoading(). */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** NB check isExpanding() before isLoading(). */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // Weird bit since the expanding status is a subset of the loading.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, so the check is true for the whole of an EXPAND
        // request, including those with no save step.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }




    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when status is not SAVING; it is stopped by setting its state
        // directly, the same way onStartCommand does.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so clients see LOADING for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");

                // Find out how old the stored playlist can be (default one day).
                long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Cancellation wins over any result, and an expander cancelled during an
                    // earlier EXPAND also makes this load count as cancelled.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancelled this service but loading would have
                        // continued, so loading has failed really.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after loadPlaylist has already
                                // passed the playlist to AudioService.
                                currentPlaylist = playlist;
                                i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // STATUS tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current base playlist into a full playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // The static base is read once, so a concurrent setCurrentPlaylist cannot change
                // it partway through the expansion.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = basePlaylist.id;

                    // The four resource ids name parallel string arrays; a missing extra defaults
                    // to 0.
                    int filesResId = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and if it is true, savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(
                                    "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A cancel that arrived before expansion started ends the request here,
                    // reporting the base playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        // Start the expansion by expanding the resources.
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander replaces the field so a CANCEL can reach it; title,
                            // author, description and version are copied from the base before
                            // expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.folder);

                            if (playlistExpander != null) {
                                String[] playlistFiles = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander pe = playlistExpander;
                                pe.title = basePlaylist.title;
                                pe.author = basePlaylist.author;
                                pe.description = basePlaylist.description;
                                pe.version = basePlaylist.version;

                                playlist = pe.expand(
                                        playlistFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        playlistTrackTypes
                                ).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, and this happens before
                            // currentPlaylist is replaced by it.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }

                            // The save runs in the same worker call after the EXPANDED broadcast,
                            // so status then moves to SAVING and ends as SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no base playlist, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(
                                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME")
                );
            } else
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // This is just something set via onStartCommand().
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives, so a cancel takes
            // effect while the worker is still busy with an earlier intent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Prevent further loading of the playlist.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // super.onStartCommand still queues the CANCEL intent, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
