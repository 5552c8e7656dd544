/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads and replaces. Each step
 * records a PlaylistStatus both in an instance field and in private shared preferences, so the
 * static helpers can report progress from any context. A load reads a file through a
 * PlaylistLoader, checks the file's age and hands the playlist to AudioService. An expand builds a
 * new playlist from the current one plus string-array resources and can save it afterwards.
 * Outcomes go out as local broadcasts, error broadcasts carry the status name, and a CANCEL intent
 * is caught in onStartCommand so it can flag work that is already running.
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
 * Manageer de la playlist.
 */
public class Radio264227_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and caller and null until the first successful load or expand.
     * EXPAND and SAVE read it, and only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264227.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the value last written to preferences by setStatus, and broadcastError puts its name
     * into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    public Radio264227_PlaylistManager() {
        super("Radio264227_PlaylistManager");
    }

    /**
     * EXPANDING also counts as loading here, so callers see a busy state for the whole expand.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING ;
    }

    /**
     * EXPANDING also counts as saving, because an expand may end by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING ;
    }

    

    /**
     * Gives UNKNOWN when the key was never written. valueOf throws IllegalArgumentException for a
     * string that is not a constant name, but setStatus writes only name(), so its values read
     * back cleanly.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.dalroren.radio.al.alam.Radio264227.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(strStatus);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
     * limits. An intent that lacks this extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD",
                null,
                ctx,
                Radio264227_PlaylistManager.class);
        result.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null on staleness, a missing file, an I/O error, cancellation or loader failure.
     * All but cancellation set a status here (loader failure sets ERROR_LOADING), so cancellation
     * leaves LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeDurationMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the time spent reading the file is not added to the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a limit of 86,400,000 ms and a loader timestamp 90,000,000 ms before
                    // timeNow, the age is over the limit and the load ends as STALE with null. A
                    // timestamp later than timeNow gives a negative age, which is also STALE.
                    long age = timeNow - loader.timestamp;
                    if (maxAgeDurationMillisecs > 0L) {
                        if (age < 0 || age > maxAgeDurationMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  result;
    }



    /**
     * Success returns early after the PLAYLIST_SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a later CANCEL marks this saving loader as
            // cancelled, while onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // avisar al broadcaster
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio264227_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus called from elsewhere sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.dalroren.radio.al.alam.Radio264227.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the error status first. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
        // avisar al broadcaster
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio264227_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must run before any intent is handled, since every result path sends through this
        // manager. Its broadcasts stay inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED by writing its state directly, except
        // while a save is in progress.
        if (this.status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && ( expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is set before the filename is checked, so an empty or missing name
                // briefly shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if (filename != null
                        && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist leaves the status at LOADING on cancel, and this check resolves
                    // it. It also catches an expander left cancelled by an earlier EXPAND.
                    if (cancelled
                            || ((loader != null
                            && loader.isCancelled()))
                            || ((expander != null
                            && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // notificar
                if (playlist != null) {
                    // notificar al broadcaster
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio264227_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set only on success; a failed load keeps the previous playlist as
                        // current.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // avisar 'no cargada'
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio264227_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND builds on whatever playlist is current, so it needs an earlier successful
                // load or expand. Without one, it ends in ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                Playlist playlistExpanded = null;

                if (playlist != null) {
                    final String basePlaylistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String savedFilename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename with the flag set still
                    // leads to savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savedFilename)
                            && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        playlistExpanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before it runs, so CANCEL
                                // and onDestroy can reach it while expand is in progress.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(typesResId);

                                    expander.path = playlist.folder;
                                    expander.title = playlist.title;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;

                                    // Title, description, category and path are copied from the
                                    // base playlist before expand runs, and build() yields the new
                                    // playlist.
                                    playlistExpanded = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (playlistExpanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlistExpanded);

                            if (playlistExpanded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio264227_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast goes
                                // out, so receivers that call getCurrentPlaylist see it.
                                currentPlaylist = playlistExpanded;
                                broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Here the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, and the save broadcasts follow PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlistExpanded, savedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set even when the filename or current playlist is invalid, in which
                // case savePlaylist sets ERROR_SAVING right after.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // la cancelacion se gestiona en onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // Runs on the main thread while the worker may still be busy with an earlier intent, so
        // the flags reach the work in progress without waiting for the queue.
        if(intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }

            // Asks the service to stop, after which onDestroy runs its own cancel checks on the
            // loader and expander.
            stopSelf();
        }

        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return   super.onStartCommand(intent, flags, startId);
    }

}
