/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. Loads go through loadPlaylist, and saves and optional post-expand saves go through
 * savePlaylist; both share the loader field. The static currentPlaylist is set by a successful
 * load or expand and read by expand and save, so those two need an earlier load, expand or
 * setCurrentPlaylist. Every status change goes through setStatus, which also stores it so
 * readStatus and the isLoading, isSaving and isExpanding helpers can query it from any context.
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

public class Radio265010_PlaylistManager extends IntentService {
    /**
     * Preferences file name and key under which setStatus stores the latest status for readStatus.
     */
    static final String PLAYLIST_MANAGER_PREFS = "com.dalroren.radio.al.alam.Radio265010.PlaylistManager";
    static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    public static final String ACTION_PREFIX= "com.dalroren.radio.al.alam.Radio265010.PlaylistManager.";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request, and read on the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader was created last, for a load or for a save, so cancel and onDestroy
     * reach the current one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty and the next request starts a new instance.
     */
    private static Playlist currentPlaylist;

    public Radio265010_PlaylistManager() {
        super("Radio265010_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged cancelled at teardown; the expander is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }


        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel reaches a loader or expander that is busy in onHandleIntent instead of waiting
        // behind it.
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

                this.stopSelf();
            }
        }

        // Every intent, cancel included, is still handed to IntentService to be queued;
        // onHandleIntent does nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);


                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty name fails at once with ERROR_LOADING, without trying a load.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {


                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation wins over any result: even a loaded playlist is dropped if the
                    // flag or either worker was cancelled in the meantime.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the shared playlist; receivers get its
                        // id, not the object.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expand works on the shared playlist; with none set it ends in ERROR_EXPANDING
                // below.
                Playlist oldPlaylist = currentPlaylist;

                String playlistId = null;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // Resource ids of four parallel string arrays; 0 is the value when an extra is
                    // absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int audiotypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveToFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before expanding, so a cancel that arrived while this intent waited
                    // in the queue skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {

                        Resources res = this.getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);

                            if (expander != null) {
                                String [] files = res.getStringArray(filesResId);

                                String [] titles = res.getStringArray(titlesResId);

                                String [] descriptions = res.getStringArray(descriptionsResId);

                                String [] audioTypes = res.getStringArray(audiotypesResId);

                                expander.path = oldPlaylist.folder;



                                // The new playlist keeps the old playlist's id and folder, and
                                // gains the entries from the four arrays.
                                playlist = expander.expand(files, titles, descriptions, audioTypes).build();
                            }
                        }
                    }

                    // A cancelled expander reports CANCELLED_EXPANDING even if it produced a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told of the new playlist before the broadcast goes
                            // out and before the shared playlist is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                currentPlaylist = playlist;

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after PLAYLIST_EXPANDED is sent, so receivers see that
                            // first and then PLAYLIST_SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveToFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared playlist, not one passed in the intent; with none set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
     * value used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio265010_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is young enough;
     * otherwise it returns null and leaves the reason in status. A cancelled loader leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // now is taken before loading, so the time spent loading is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;

                    // A max age of 0 or less turns the check off; otherwise the age must lie
                    // between 0 and maxAge. With the default 86400000, a file saved 2 hours
                    // earlier (age 7200000) is FRESH and one saved 25 hours earlier (age 90000000)
                    // is STALE. A timestamp in the future gives a negative age, which is also
                    // STALE.
                    if ((maxAgeMillisecs <= 0) || (fileAge >= 0) && (fileAge <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcasts SAVED on success. A null playlist, a null or empty name, or an IOException all
     * end in ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        Playlist playlistToSave = playlist;
        boolean saved = false;

        if ((playlistToSave != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // From here on, cancel and onDestroy act on this save loader through the shared field.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus
     * call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus policyStatus) {
        status = policyStatus;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_KEY, policyStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; setStatus writes the enum name, which valueOf
     * turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contxt) {
        PlaylistStatus policyStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contxt.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
                String value = prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());

                policyStatus = PlaylistStatus.valueOf(value);
            }
        }

        return policyStatus;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contxt) {
        PlaylistStatus policyStatus = readStatus(contxt);

        return (policyStatus == PlaylistStatus.LOADING) || (policyStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contxt) {
        PlaylistStatus policyStatus = readStatus(contxt);

        return (policyStatus == PlaylistStatus.SAVING) || (policyStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contxt) {
        PlaylistStatus policyStatus = readStatus(contxt);

        return (policyStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Installs the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio265010_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
