package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Progress is
 * stored in shared preferences so other components can read it through readStatus without binding.
 */
public class Radio264132_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * CANCEL is handled in onStartCommand on the main thread while onHandleIntent runs on the
     * worker thread. volatile makes these writes visible across the two threads.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status;

    public Radio264132_PlaylistManager() {
        super("Radio264132_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. When the extra is missing,
     * onHandleIntent defaults to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.LOAD", null, context, Radio264132_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. A cancel returns without a new
     * status, so it stays LOADING; a failure stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading starts, so age is measured from the start of
                // the load.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive max age rejects playlists that are too old or dated in the future
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: maxAge 86400000 and a timestamp 25 hours old gives age 90000000, so the
                // playlist is STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when preferences are unavailable or nothing is stored yet. The stored string
     * is written only through setStatus using name(), so valueOf gets back a valid constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264132.PlaylistManager", 0);
        PlaylistStatus valueOf = unknown;
        if (sharedPreferences != null) {
            valueOf = unknown;
            if (sharedPreferences.contains("STATUS")) {
                valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return valueOf;
    }

    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264132.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio264132_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING, the
     * same as an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, str);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", str);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(str, null);
    }

    /**
     * The field must be set before broadcastError, because that method reads it. commit() writes
     * synchronously, so readStatus elsewhere sees the new value at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalroren.radio.al.alam.Radio264132.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first. Filename and playlist ID
     * are attached only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Radio264132_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left uncancelled while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any work so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                final long longExtra = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                    // Cancellation is checked after loading and overrides any playlist that was
                    // loaded.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(stringExtra, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is assigned before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            Radio264132_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", stringExtra);
                            intent2.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                        return;
                    }
                    final Intent intent3 = new Intent();
                    intent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent3.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
                else {
                    // A missing or empty filename is reported as a load error.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last successful load. Without one, the
                // status becomes ERROR_EXPANDING with no ID.
                final Playlist current = Radio264132_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    // All four array resource IDs must be supplied. The default of 0 is not a
                    // valid resource for getStringArray.
                    final int intExtra = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    // A missing filename still lets the flag through, because null is not equal to
                    // "". savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(current.id, current.folder);
                            if (this.expander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                this.expander.author = current.author;
                                this.expander.description = current.description;
                                this.expander.category = current.category;
                                this.expander.image = current.image;
                                expanded = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // A cancel arriving during the build discards the result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            Radio264132_PlaylistManager.currentPlaylist = expanded;
                            intent4.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion first. A save failure is then reported separately.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, stringExtra2);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded. If there is none, the
                // result is ERROR_SAVING.
                this.savePlaylist(Radio264132_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is acted on here rather than in onHandleIntent, so it takes effect immediately
        // instead of waiting behind queued work.
        if (intent != null && "com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
