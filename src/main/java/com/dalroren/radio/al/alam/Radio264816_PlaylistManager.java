/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves a playlist, reporting each result through local broadcasts. LOAD, EXPAND
 * and SAVE intents are handled one at a time on the worker thread by onHandleIntent. ACTION_CANCEL
 * is intercepted earlier, in onStartCommand on the main thread, where it sets the cancelled flag
 * and cancels the loader and expander. Each step writes a PlaylistStatus to a field and to private
 * shared preferences, so the static readStatus, isLoading, isExpanding and isSaving helpers can
 * check progress from other components. The playlist is held in a static field shared across
 * service instances; EXPAND and SAVE work on whatever it holds, so a LOAD or a setCurrentPlaylist
 * call must come first.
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

public class Radio264816_PlaylistManager extends IntentService {
    /**
     * Besides the actions, this prefix starts every broadcast action sent here:
     * broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR.
     */
    public static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264816.PlaylistManager.";
    public static final String ACTION_LOAD = Radio264816_PlaylistManager.ACTION_PREFIX
            + "action.LOAD";
    public static final String ACTION_EXPAND = Radio264816_PlaylistManager.ACTION_PREFIX
            + "action.EXPAND";
    public static final String ACTION_SAVE = Radio264816_PlaylistManager.ACTION_PREFIX
            + "action.SAVE";
    public static final String ACTION_CANCEL = Radio264816_PlaylistManager.ACTION_PREFIX
            + "action.CANCEL";
    /**
     * This extra prefix lacks the "Radio264816." segment that ACTION_PREFIX has, so receivers must
     * use these constants rather than derive extra keys from the action prefix.
     */
    public static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";
    public static final String EXTRA_FILENAME = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for LOAD. When the extra is absent, onHandleIntent uses one day (24*60*60*1000 =
     * 86,400,000 ms), and a value of 0 or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = Radio264816_PlaylistManager.EXTRA_PREFIX
            + "extra.STATUS";
    /**
     * Name of the private preferences file that holds the last status under PREFS_STATUS;
     * setStatus writes it and readStatus reads it.
     */
    static final String PREFERENCES = "com.dalroren.radio.al.alam.Radio264816."
            + "PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives a service instance; an IntentService stops itself once its
     * queue is empty, and its instance fields start over with the next instance.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later request this instance handles is
     * treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Radio264816_PlaylistManager() {
        super("Radio264816_PlaylistManager");
        // This initial value lives only in the field; the preferences keep whatever an earlier
        // instance wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in load, so this intent loads the file whatever
     * its timestamp.
     */
    static final Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Radio264816_PlaylistManager.ACTION_LOAD, null, context,
                Radio264816_PlaylistManager.class);
        intent.putExtra(Radio264816_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio264816_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file is fresh. It returns null when the file is stale,
     * missing or unreadable, or when the loader was cancelled or interrupted. In the cancelled
     * case the status stays LOADING; a loader that failed sets ERROR_LOADING.
     */
    private final Playlist load(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before the read, so the file age is measured from the start of the
                // request, not from the end of a slow load.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit, so the result is STALE; a negative age, meaning
                    // a timestamp in the future, is also treated as stale.
                    final long age = now - loader.timestamp;
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        // The file on disk is stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The file on disk is current
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the static currentPlaylist is
                    // set; that assignment happens in onHandleIntent after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last persisted by any instance, or UNKNOWN when there are no preferences
     * or no key. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus constant name.
     */
    static final PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                Radio264816_PlaylistManager.PREFERENCES, ContextWrapper.MODE_PRIVATE
                );
        if ((prefs != null) && prefs.contains(Radio264816_PlaylistManager.PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    Radio264816_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()
                    ));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that EXPAND and SAVE operate on, without going through LOAD.
     */
    static final void setCurrentPlaylist(final Playlist playlist) {
        Radio264816_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. Success sends PLAYLIST_SAVED
     * and returns early. Invalid input or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private final void save(final Playlist playlist, final String sourceFilename) {
        if ((playlist != null) && (sourceFilename != null) && !"".equals(sourceFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, sourceFilename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(Radio264816_PlaylistManager.ACTION_PREFIX
                        + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio264816_PlaylistManager.EXTRA_FILENAME, sourceFilename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sourceFilename, null);
    }

    /**
     * The field is set first and then persisted with commit(), which writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private final void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(Radio264816_PlaylistManager.PREFERENCES,
                ContextWrapper.MODE_PRIVATE
                );
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(Radio264816_PlaylistManager.PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status before
     * calling this. The filename and playlist id are added only when they are non-null.
     */
    private final void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Radio264816_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio264816_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio264816_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio264816_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static final Playlist getCurrentPlaylist() {
        return Radio264816_PlaylistManager.currentPlaylist;
    }

    static final boolean isExpanding(final ContextWrapper context) {
        return Radio264816_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING, so isLoading and isExpanding can both be
     * true.
     */
    static final boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Radio264816_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end in a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static final boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Radio264816_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager, and it needs a Context, so it is created here
        // before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish. Otherwise a pending or running
        // loader is marked CANCELLED, and a busy expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio264816_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading briefly
                // reports true even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Radio264816_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        Radio264816_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L
                        );
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				Playlist playlist = load(filename, maxAgeMillis);
				
                // The result is dropped if the service-wide flag, the loader, or an expander left
                // from an earlier EXPAND reports cancellation. CANCELLED_LOADING then overwrites
                // whatever status load() set.
                if (!cancelled
                        && ((loader == null) || !loader.isCancelled())
                        && ((expander == null) || !expander.isCancelled())) {

                    if (playlist != null) {

						if (playlist != null) {
							final Intent bi = new Intent();
							bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist changes only on a successful load; a stale,
							// missing or unreadable file leaves the previous one in place.
							currentPlaylist = playlist;
							bi.putExtra(EXTRA_FILENAME, filename);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bi);
						}
                    } else {
						final Intent bi = new Intent();
						bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						bi.putExtra(EXTRA_STATUS, status.name());
						bi.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(bi);	
					}
                } else {
                    // The loading or expansion has been canceled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio264816_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so the whole expansion uses one playlist
                // reference even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Radio264816_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int filesResId
                            = intent.getIntExtra(Radio264816_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(Radio264816_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(Radio264816_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(Radio264816_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                            = intent.getStringExtra(Radio264816_PlaylistManager.EXTRA_FILENAME);
                    // A save needs the flag and a non-empty filename. A null filename passes this
                    // test, and save() then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = (!"".equals(filename))
                            && intent.getBooleanExtra(Radio264816_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.folder);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(
                                            descriptionsResId
                                            );
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander copies description, category and author from
                                    // the current playlist, so the expanded playlist keeps them.
                                    expander.description = currentPlaylist.description;
                                    expander.category = currentPlaylist.category;
                                    expander.author = currentPlaylist.author;
                                    expandedPlaylist = expander.expand(
                                            files, titles, descriptions, trackTypes
                                            ).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist; the static field is replaced only
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent bi = new Intent();
                            bi.setAction(Radio264816_PlaylistManager.ACTION_PREFIX
                                    + "broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before
                            // PLAYLIST_EXPANDED is broadcast, so receivers that call
                            // getCurrentPlaylist get the new one.
                            Radio264816_PlaylistManager.currentPlaylist = expandedPlaylist;
                            bi
                                    .putExtra(
                                            Radio264816_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            expandedPlaylist.id
                                    );
                            localBroadcastManager.sendBroadcast(bi);
                        }

                        // The save's SAVING, then SAVED or ERROR_SAVING, overwrites EXPANDED in
                        // the stored status.
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources() returned null or the builder produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio264816_PlaylistManager.ACTION_SAVE.equals(action)) {
                // save() sets SAVING again itself. With no current playlist or an empty filename
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Radio264816_PlaylistManager.currentPlaylist;
                final String filename
                        = intent.getStringExtra(Radio264816_PlaylistManager.EXTRA_FILENAME);

                save(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio264816_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancel loading, expanding, and saving
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still reaches super and is queued. onHandleIntent matches no
                // action for it, so it is ignored there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
