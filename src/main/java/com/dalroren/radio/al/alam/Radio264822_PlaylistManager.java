/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action and reporting each outcome as a LocalBroadcastManager
 * broadcast. Every step records a PlaylistStatus through setStatus, which keeps it in a volatile
 * field for broadcasts and commits it to SharedPreferences, where the static getStatus helpers
 * read it from any context. The static currentPlaylist is set by a successful load or expand and
 * is the input of later EXPAND and SAVE requests, so one of those or setCurrentPlaylist must come
 * first. CANCEL is handled in onStartCommand so it can reach work already running on the worker
 * thread.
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

public class Radio264822_PlaylistManager extends IntentService {

  /**
   * Built by calling getActionPrefix, a static method returning a literal, so these initializers
   * work in declaration order; the extra keys below are plain literals with a different prefix and
   * must match what senders use.
   */
  static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Static, so it is shared by every instance of this service and by callers of getCurrentPlaylist
   * and setCurrentPlaylist in the same process.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Ends with a dot; getStatus and setStatus both drop the last character to name the preferences
   * file, so both must keep deriving the name the same way.
   */
  private static final String PREF_HEADER = getActionPrefix();
  private static final String PREF_STATUS = "STATUS";
  public static String getActionPrefix() {return "com.dalroren.radio.al.alam.Radio264822.PlaylistManager.";}

  /**
   * Mirrors the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; once set it stays true for this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Held in fields so onStartCommand and onDestroy can cancel the job the worker thread is
   * running; savePlaylist also replaces loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Radio264822_PlaylistManager() {super("Radio264822_PlaylistManager");}

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
   * this extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent result =
        new Intent(Radio264822_PlaylistManager.ACTION_LOAD, null, context, Radio264822_PlaylistManager.class);
    result.putExtra(Radio264822_PlaylistManager.EXTRA_FILENAME, filename);
    result.putExtra(Radio264822_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    return result;
  }

  /**
   * Returns null when the load is cancelled, failed, stale or throws. On cancel the status is
   * left unchanged, so it still reads LOADING; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long startMilliSecs = System.currentTimeMillis();

        loader.load(this, filename);

        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.hasFailed()) return result;

        // Age runs from the start of the load back to the loader's timestamp; e.g. a timestamp two
        // days old with a one-day limit gives 172800000 > 86400000 and STALE, and a timestamp
        // later than the start gives a negative age, also STALE.
        final long actualAgeMilliSecs = startMilliSecs - (loader.timestamp);

        if (maxAgeMilliSecs > 0l &&
            (actualAgeMilliSecs < 0L || actualAgeMilliSecs > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Only AudioService is told here; currentPlaylist is set later by onHandleIntent just
          // before the LOADED broadcast.
          AudioService.onPlaylistLoaded(result);
        }
      } catch (final FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any ContextWrapper even when this
   * service is not running; UNKNOWN when nothing is stored, and valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
    PlaylistStatus result = DEFAULT_STATUS;

    // The preferences file is named after the action prefix without its trailing dot.
    final SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PREF_HEADER.substring(0, PREF_HEADER.length() - 1),
            MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, DEFAULT_STATUS.name()));
    }

    return result;
  }

  static Playlist getCurrentPlaylist() {return currentPlaylist;}

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and also in isSaving.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent call,
    // so it is always set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not interrupted.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // Stops an expansion still pending or running when the service is torn down, for example after
    // stopSelf from a CANCEL request.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Persisted before the filename check, so getStatus reports LOADING even for a request
        // that fails at once.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMilliSecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename != null && !"".equals(filename)) {

          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

          // Cancellation is checked before the null result, so a cancelled load sends the ERROR
          // broadcast with CANCELLED_LOADING rather than NOT_LOADED; a cancelled expander left
          // from an earlier request also counts.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so receivers of LOADED can read it through getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          // Null or empty filename; when it is null broadcastError sends no filename extra.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // The current playlist may be replaced while expanding, so keep the original.
        final Playlist originalPlaylist = currentPlaylist;

        // Without a loaded or set playlist there is nothing to expand, so the error broadcast
        // carries neither filename nor id.
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = originalPlaylist.id;

          // A missing extra gives id 0, which is not a resource id, so callers need to supply all
          // four arrays for getStringArray below.
          final int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // "".equals(null) is false, so a null filename with the flag set still asks for a save;
          // savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist shortPlaylist;
          // A cancel that arrived before expansion starts ends the request here with
          // CANCELLED_EXPANDING and the original id.
          if (cancelled) {
            shortPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else if (originalPlaylist == null) {
            shortPlaylist = null;
          } else {
            final Resources res = getResources();
            if (res == null) {
              shortPlaylist = null;
            } else {

              // Takes the original playlist's id and folder; its title, author, description and
              // category are copied in below before expand runs.
              expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);

              if (expander == null) {
                shortPlaylist = null;
              } else {
                // The arrays go to expand in the order files, titles, descriptions, track types,
                // with the description array named langs here.
                final String[] urls = res.getStringArray(fileArrayId);
                final String[] titles = res.getStringArray(titleArrayId);
                final String[] langs = res.getStringArray(descArrayId);
                final String[] trackTypes = res.getStringArray(typeArrayId);

                expander.title = originalPlaylist.title;
                expander.author = originalPlaylist.author;
                expander.description = originalPlaylist.description;
                expander.category = originalPlaylist.category;

                final Playlist expandedPlaylist =
                    expander.expand(urls, titles, langs, trackTypes).build();
                shortPlaylist = (expandedPlaylist == null) ? null : expandedPlaylist;
              }
            }
          }

          // Checked first so a cancel during expansion reports CANCELLED_EXPANDING rather than
          // ERROR_EXPANDING; both use the id captured before expansion.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (shortPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist, which currentPlaylist also becomes.
            AudioService.onPlaylistExpanded(shortPlaylist);

            if (shortPlaylist != null) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = shortPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, shortPlaylist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(shortPlaylist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; with none, or with a null or empty filename,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Success returns early after the SAVED broadcast; invalid input and IOException both fall
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist shortPlaylist, final String filename) {
    if (shortPlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so a later CANCEL targets this save, while onDestroy leaves it
      // alone as long as the status is SAVING.
      loader = new Playlist.PlaylistLoader(shortPlaylist);

      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Reads the status field for EXTRA_STATUS, so callers set the status first; a null filename or
   * id leaves that extra out.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);

    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * commit writes synchronously, so the new value is stored before any broadcast that follows and
   * getStatus in receivers sees it.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    final SharedPreferences prefs =
        getSharedPreferences(PREF_HEADER.substring(0, PREF_HEADER.length() - 1), MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
