/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each request moves a PlaylistStatus
 * through setStatus, which also writes it to private SharedPreferences so that the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read it from any ContextWrapper. A
 * loaded or expanded playlist is kept in the static currentPlaylist. The EXPAND and SAVE actions
 * then work on that playlist, so they need a prior LOAD, EXPAND or setCurrentPlaylist call. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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

public class Radio264217_PlaylistManager extends IntentService {

  /**
   * Set only by a CANCEL intent in onStartCommand on the main thread and read on the worker
   * thread, hence volatile.
   */
  private volatile boolean cancelled;

  /**
   * Mirrors the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast send its name, so it must be set before those intents are built.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so the playlist outlives this service instance, which stops once its queue is empty; it
   * is read by EXPAND, SAVE and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Replaced for each EXPAND and kept afterwards, so onStartCommand and onDestroy can cancel it
   * from the main thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Shared by load and save; onDestroy checks the status so it does not cancel a loader that is
   * saving.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  public Radio264217_PlaylistManager() {
    super("Radio264217_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which turns off the age check in loadPlaylist, so any saved playlist is
   * accepted whatever its timestamp; a LOAD intent built without that extra falls back to 86400000
   * ms (24 hours).
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
        context, Radio264217_PlaylistManager.class);

    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * On success it returns the playlist with status FRESH and notifies AudioService before the
   * caller publishes it. Otherwise it returns null: after a cancel the status stays LOADING, and
   * other failures set ERROR_LOADING, STALE or NOT_FOUND.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistLoader = new Playlist.PlaylistLoader();

    Playlist playlist = null;

    if (playlistLoader != null)
      try {
        // The clock is read before load runs, so the time spent loading does not count toward the
        // playlist's age.
        long msSince1970 = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        // A cancel leaves the status at LOADING; the caller checks for cancellation after this
        // returns.
        if (playlistLoader.isCancelled())
          return playlist;

        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }

        // Age of the saved playlist in ms. Example with maxAgeMillis 86400000: a timestamp
        // 90000000 ms before now gives STALE, one 1000 ms before now is accepted, and a timestamp
        // in the future gives a negative age, which is also STALE.
        long timeSinceEpoch = msSince1970 - playlistLoader.timestamp;

        // A positive maxAgeMillis rejects saved playlists that are too old
        if (maxAgeMillis > 0L && (timeSinceEpoch < 0L ||
            timeSinceEpoch > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);

          return null;
        }

        playlist = playlistLoader.getPlaylist(this);

        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so its handler has to come first to
        // report NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return playlist;
  }

  /**
   * Reads the value that setStatus stored in the same preference file and returns UNKNOWN when
   * nothing has been stored yet; valueOf throws IllegalArgumentException if the stored string is
   * not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(
        "com.dalroren.radio.al.alam.Radio264217.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null && preferences.contains("STATUS"))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  public static String getActionPrefix() {
    return "com.dalroren.radio.al.alam.Radio264217.PlaylistManager.";
  }

  /**
   * Installs a playlist so that later EXPAND and SAVE requests act on it.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
   * writing anything. On success the status becomes SAVED and PLAYLIST_SAVED carries the filename;
   * an IOException gives ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces the shared loader; because the status is SAVING at this point, onDestroy leaves it
    // running.
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    if (playlistLoader == null)
      return;

    try {
      playlistLoader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);

      Intent localIntent = new Intent();

      localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

      localIntent.addCategory(Intent.CATEGORY_DEFAULT);

      localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

      localBroadcastManager.sendBroadcast(localIntent);

    } catch (IOException e) {
      e.printStackTrace();

      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
  }

  // The status is also persisted so that other components can query it
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;

    SharedPreferences preferences = getSharedPreferences(
        "com.dalroren.radio.al.alam.Radio264217.PlaylistManager", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());

        // commit writes synchronously and blocks this worker thread until the write is done.
        editor.commit();
      }
    }
  }

  /**
   * Always includes the current status, so callers set the failure status first; filename and
   * playlistId are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(getActionPrefix() + "broadcast.ERROR");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

    if (playlistId != null)
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus st = getStatus(context);

    // EXPANDING counts as loading too.
    return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus st = getStatus(context);

    // EXPANDING counts as saving too, since an expand can end with savePlaylist.
    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
    // process get them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in the middle of a save is left alone, so destroying the service does not cancel
    // the save; a pending or running load and any pending or running expander are marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null)
      if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

    if (playlistExpander != null && (playlistExpander.isPending() ||
        playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    String action = intent.getAction();

    if ((getActionPrefix() + "action.LOAD").equals(action)) {
      // LOADING is set before the filename is checked, so a missing filename moves the status from
      // LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(filename, null);

        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Checked after loadPlaylist returns because a cancel from onStartCommand can arrive at any
      // point during the load; the flag, the loader, or an expander left from an earlier EXPAND
      // can each trigger this.
      if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
          playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);

        broadcastError(filename, null);

        return;
      }

      if (playlist != null) {
        if (playlist != null) {
          Intent localIntent = new Intent();
          localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Set before the broadcast so that receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;

          localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
          localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          localBroadcastManager.sendBroadcast(localIntent);
        }

        return;
      }

      Intent localIntent = new Intent();
      localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
      localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
      localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

      localBroadcastManager.sendBroadcast(localIntent);

    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
      // Builds a new playlist from four string-array resources for the current playlist's id and
      // folder, replaces currentPlaylist with it and can save it afterwards.
      setStatus(PlaylistStatus.EXPANDING);

      Playlist currentPlaylist = Radio264217_PlaylistManager.currentPlaylist;

      Playlist playlist = null;

      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, null);

        return;
      }

      String playlistId = currentPlaylist.id;
      // All four resource ids are required, because getStringArray throws
      // Resources.NotFoundException for the default 0.
      int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
      // An empty filename turns saving off whatever the extra says; a null filename lets the extra
      // decide, and the save then ends in ERROR_SAVING.
      boolean saveAfterExpanding =
          (!"".equals(filename)) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      // Checked before the resources are read, so a cancel that has already arrived skips the
      // expand.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, currentPlaylist.id);

        return;
      } else if (currentPlaylist != null) {
        Resources resources = getResources();

        if (resources != null) {
          playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);

          if (playlistExpander != null) {
            String files[] = resources.getStringArray(filesResId);

            String titles[] = resources.getStringArray(titlesResId);

            String descriptions[] = resources.getStringArray(descriptionsResId);

            String trackTypes[] = resources.getStringArray(trackTypesResId);

            playlist = playlistExpander
                .expand(files, titles, descriptions, trackTypes)
                .build();
          }
        }
      }

      // The expander may be cancelled while expand runs, and in that case its result is discarded.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, playlistId);

        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);

        // Called before the static field is replaced below; AudioService receives the newly
        // expanded playlist.
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null) {
          Intent localIntent = new Intent();

          localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

          localIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Replaced before the broadcast so that receivers see the expanded playlist through
          // getCurrentPlaylist.
          Radio264217_PlaylistManager.currentPlaylist = playlist;

          localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          localBroadcastManager.sendBroadcast(localIntent);
        }

        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }

      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, playlistId);
      }

    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
      // Saves the static currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);

      savePlaylist(currentPlaylist,
          intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));

    } else if ((getActionPrefix() + "action.CANCEL").equals(action))
      ;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before super queues the intent, so a CANCEL reaches the work in
    // progress; onHandleIntent later receives the same intent and does nothing with it.
    if (intent != null && (getActionPrefix() + "action.CANCEL")
        .equals(intent.getAction())) {
      cancelled = true;

      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (playlistExpander != null)
        playlistExpander.cancel();

      // stopSelf with no start id stops the service even if intents are still queued.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
