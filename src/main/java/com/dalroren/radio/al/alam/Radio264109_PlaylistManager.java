/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, one at a time, and reports each outcome through local broadcasts. Every status change is
 * written to private SharedPreferences, so the static helpers can query it from any context
 * without a service instance. The static currentPlaylist is shared state. A successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE act on whatever it holds, so one of those or
 * setCurrentPlaylist must run first. CANCEL is handled on the main thread in onStartCommand, which
 * flags the running loader or expander instead of waiting behind queued work.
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

public class Radio264109_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and the static accessors can reach it.
     * EXPAND and SAVE read it, and it is replaced before the matching success broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand. onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus. onDestroy and the broadcasts read it
     * instead of going back to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio264109_PlaylistManager() {
        super("Radio264109_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose maximum age of 0 makes loadPlaylist accept the stored playlist
     * however old it is. Without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.action.LOAD", null, context, Radio264109_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on every path except a fresh read. The status is set here except when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Kept in the field rather than a local so a CANCEL arriving during the load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus failureStatus = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is now minus the saved timestamp. With a timestamp one hour old, age is
                // 3600000 ms, which passes a limit of 86400000. A timestamp later than now gives a
                // negative age, and the playlist counts as stale.
                long age = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    age -= loader.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age
                    if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, on the worker thread,
                        // before onHandleIntent replaces currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        failureStatus = PlaylistStatus.STALE;
                        setStatus(failureStatus);
                    }
                } else if(loader.hasFailed())
                {
                    setStatus(failureStatus);
                }
            }
            catch(FileNotFoundException notFoundException)
            {
                failureStatus = PlaylistStatus.NOT_FOUND;
                setStatus(failureStatus);
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(failureStatus);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. The stored text comes from setStatus via
     * name(), so valueOf maps it back; any other text would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264109.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus storedStatus;
        if((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            storedStatus = defaultStatus;
        }
        return storedStatus;
    }

    /**
     * Matches the start of the action, broadcast and preference names used here. The extra keys
     * use a different prefix without Radio264109.
     */
    public static String getPrefix() {
        return "com.dalroren.radio.al.alam.Radio264109.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING plus an error broadcast when the playlist is null, the file name is
     * null or empty, or the write throws. Only a completed save sets SAVED and sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the shared failure path below.
                return;
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus right after this call already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264109.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding;
        if(readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        } else {
            expanding = false;
        }
        return expanding;
    }

    /**
     * EXPANDING also counts as loading, so an expansion in progress returns true here as well as
     * in isExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, which sends every result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Otherwise a running or pending loader is marked
        // cancelled and a busy expander is cancelled.
        if((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isRunning()) || (loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent, and createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist;
                if ((fileName != null) && (!"".equals(fileName))) {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes precedence over the result. Even a playlist that loaded
                    // is not stored in currentPlaylist, and CANCELLED_LOADING is broadcast
                    // instead.
                    if((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
                            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        intent = new Intent();
                        intent.setAction("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // STATUS carries the reason loadPlaylist recorded, such as STALE or
                        // NOT_FOUND.
                        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty. The error broadcast
                    // then carries no file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else
            {
                if("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works from the playlist left by an earlier LOAD, EXPAND or
                    // setCurrentPlaylist. With none, the else branch reports ERROR_EXPANDING
                    // without an id.
                    Playlist sourcePlaylist = currentPlaylist;
                    if(sourcePlaylist != null) {
                        String playlistId = sourcePlaylist.id;
                        // Each resource id defaults to 0 when absent, so the caller must supply
                        // all four. getStringArray throws Resources.NotFoundException for an id it
                        // cannot find.
                        int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                        Playlist expandedPlaylist = null;
                        int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");

                        boolean saveAfterExpanding;
                        // A missing file name passes this test, since "".equals(null) is false.
                        // savePlaylist then rejects the null and reports ERROR_SAVING.
                        if((!"".equals(saveFileName)) && (intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                            saveAfterExpanding = true;
                        } else {
                            saveAfterExpanding = false;
                        }
                        // A CANCEL that arrived before this point stops the intent before any
                        // resources are read.
                        if(cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                            return;
                        } else if(sourcePlaylist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // while expand runs. It is built from the source's id and folder
                                // and given the source's title, description and image.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                                if(expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.image = sourcePlaylist.image;
                                    playlistExpander.title = sourcePlaylist.title;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Checked after expand returns, so a cancel during expansion overrides
                        // whatever was built.
                        if((expander != null) && (expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before currentPlaylist is
                            // replaced and the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                intent = new Intent();
                                intent.setAction("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent);
                            }
                            // Saving follows the EXPANDED broadcast, so the status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever currentPlaylist holds. With none, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlistToSave = currentPlaylist;
                    String saveFileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    savePlaylist(playlistToSave, saveFileName);
                } else if ("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
     * loader or expander the worker thread is still running. The CANCEL intent is still passed on
     * and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && ("com.dalroren.radio.al.alam.Radio264109.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf then ends the service, which calls onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
