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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread and
 * reports results through local broadcasts. Each step's status is also written to shared
 * preferences, so getStatus() can read it from any component without a reference to the service.
 */
public class Radio264809_PlaylistManager extends IntentService {
  /**
   * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
   * onHandleIntent replaces it on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * A String extra to specify the name of a local file to load, save, or save to after expanding
   */
  public static final String EXTRA_FILENAME =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
  /**
   * An int extra to specify the resource id of a predefined string array that contains the files
   */
  public static final String EXTRA_FILES_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
  /**
   * An int extra to specify the resource id of a predefined string array that contains descriptions
   * for the files
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * An int extra to specify the resource id of a predefined string array that contains titles for
   * the tracks from the files
   */
  public static final String EXTRA_TITLES_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
  /**
   * An int extra to specify the resource id of a predefined string array that contains track types
   * for the files
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * A boolean extra to specify whether or not to save playlist after expanding
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * A String extra to specify a playlist identifier
   */
  public static final String EXTRA_PLAYLIST_ID =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * A compile-time constant, so it is already set when the static fields below call
   * getActionPrefix() during class initialization. Actions and broadcasts use this prefix, and
   * extras use a different one.
   */
  private static final String ACTION_PREFIX =
      "com.dalroren.radio.al.alam.Radio264809.PlaylistManager.";
  /**
   * A long extra to specify the maximum age of the local file to load
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * An action to cancel loading, expanding or saving
   */
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  /**
   * A broadcast to tell clients that the loading is done.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when LOAD produced no playlist, for example a stale, missing or unreadable file.
   * EXTRA_STATUS tells receivers which case it was.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * A broadcast to tell clients that the expansion is done.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * A broadcast that reports an error
   */
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  /**
   * An extra for broadcasting status.
   */
  public static final String EXTRA_STATUS =
      "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  /**
   * This preferences file holds only the last status, stored under PREF_STATUS.
   */
  private static final String PREFS_NAME =
      "com.dalroren.radio.al.alam.Radio264809.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Static, so a playlist stored by LOAD is still available to a later EXPAND or SAVE after this
   * service instance is destroyed and recreated.
   */
  private static Playlist currentPlaylist = null;
  /**
   * broadcastError reports this field, so setStatus must run before broadcastError.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set by ACTION_CANCEL on the main thread and checked on the worker thread. It is never reset,
   * so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  /**
   * A support lib local broadcast manager to tell clients when the loading or expansion is done.
   */
  private LocalBroadcastManager localBroadcastManager;

  public Radio264809_PlaylistManager() {
    super("Radio264809_PlaylistManager");
  }

  /**
   * Creates an intent that loads a local playlist file.
   *
   * @param context  - the application context
   * @param filename - the filename of the file
   * @return the intent that starts the loading
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio264809_PlaylistManager.class);
    /*
     * 0L indicates that the cached Playlist will be returned no matter how
     * old it is.
     */
    long maxAge = 0L;
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // Always stored explicitly, so the 24-hour default in onHandleIntent never applies to intents
    // built here.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    return loadIntent;
  }

  /**
   * Loads a playlist from the specified file
   *
   * @param filename     - the full local file system path for the file to
   *                     load
   * @param maxAgeMillis - the maximum age in millisecs for the file. If the
   *                     file's age exceeds maxAgeMillis, a stale status will be
   *                     set and null will be returned. 0 indicates that no age
   *                     check should be performed.
   * @return the loaded Playlist
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // Returns null for a stale, missing, unreadable, failed or cancelled load. A failed load sets
    // ERROR_LOADING; a cancelled load leaves the status unchanged, so it stays LOADING.
    Playlist playlist = null;
    // Kept in the field so onStartCommand and onDestroy can cancel it while it is loading.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // was able to load file locally.
          if (maxAgeMillis > 0) {
            // With maxAgeMillis 86,400,000, an age of 90,000,000 is stale. A timestamp 1,000 ms in
            // the future gives an age of -1000, which is also stale.
            long fileAge = now - loader.timestamp;
            if (fileAge < 0 || fileAge > maxAgeMillis) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Gets the last status
   *
   * @param context the context whose preferences hold the status
   * @return the last saved status, or UNKNOWN if there is none
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        result = PlaylistStatus.valueOf(statusStr);
      }
    }
    return result;
  }

  /**
   * Returns a prefix for broadcasts and other actions.
   *
   * @return "com.dalroren.radio.al.alam.Radio264809.PlaylistManager."
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @param currentPlaylist the currentPlaylist to set
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio264809_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Saves the playlist to a local file. Call getStatus() to make sure that saving was successful.
   * Broadcasts the BROADCAST_PLAYLIST_SAVED broadcast if successful and the
   * BROADCAST_ERROR broadcast if there's an error.
   *
   * @param filename The full local file system path for the file to save to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING. broadcastError
    // omits the filename extra when it is null.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // While the status is SAVING, onDestroy leaves the loader alone, so destroying the service
    // does not interrupt a save.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      final Intent playlistSaved = new Intent();
      playlistSaved.setAction(Radio264809_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSaved.putExtra(Radio264809_PlaylistManager.EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(playlistSaved);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Records a status and saves it. Should usually only be called internally.
   *
   * @param newStatus The status to set
   */
  private void setStatus(PlaylistStatus newStatus) {
    // commit() writes synchronously, so a getStatus() call made right after this already sees the
    // new value.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts the current status, a filename, and a playlist id.
   *
   * @param filename   A filename that can be added to the broadcast.
   * @param playlistId A playlist id that can be added to the broadcast.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent errorBroadcast = new Intent();
    errorBroadcast.setAction(Radio264809_PlaylistManager.BROADCAST_ERROR);
    errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcast.putExtra(Radio264809_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      errorBroadcast.putExtra(Radio264809_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorBroadcast.putExtra(Radio264809_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(errorBroadcast);
  }

  /**
   * @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns true if the playlist is currently being expanded.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (Radio264809_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is currently being expanded or loaded locally.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio264809_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the playlist is currently being expanded or saved.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio264809_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every result goes through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Loads and expansions are cancelled on destroy. A save in progress is left to finish.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      /*
       * If the intent is to load, load the playlist from the local file
       */
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(Radio264809_PlaylistManager.EXTRA_FILENAME);
      // Defaults to 86,400,000 ms (24 hours) when the extra is missing. A value of 0 skips the age
      // check.
      long maxAge =
          intent.getLongExtra(Radio264809_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAge);
      // Checked after loading, so a cancel reports CANCELLED_LOADING even if the load completed.
      // The expander checked here can be one left over from an earlier EXPAND.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
          .isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          final Intent playlistLoaded = new Intent();
          playlistLoaded.setAction(Radio264809_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
          playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so receivers calling getCurrentPlaylist() get this
          // playlist.
          Radio264809_PlaylistManager.setCurrentPlaylist(playlist);
          playlistLoaded.putExtra(Radio264809_PlaylistManager.EXTRA_FILENAME, filename);
          playlistLoaded
              .putExtra(Radio264809_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
          localBroadcastManager.sendBroadcast(playlistLoaded);
        }
      } else {
        final Intent playlistNotLoaded = new Intent();
        playlistNotLoaded
            .setAction(Radio264809_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoaded.putExtra(Radio264809_PlaylistManager.EXTRA_STATUS,
            status.name());
        playlistNotLoaded.putExtra(Radio264809_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistNotLoaded);
      }
      return;
    } else if (ACTION_EXPAND.equals(action)) {
      /*
       * If the intent is to expand, expand the current playlist with the
       * files from the given string array resources
       */
      setStatus(PlaylistStatus.EXPANDING);
      // Works on the playlist stored by an earlier LOAD or setCurrentPlaylist. If there is none,
      // the result is ERROR_EXPANDING.
      final Playlist playlistToExpand =
          Radio264809_PlaylistManager.getCurrentPlaylist();
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      String playlistId = null;
      boolean saveAfterExpanding = false;
      playlistId = playlistToExpand.id;
      // All four ids must name string array resources, because getStringArray throws
      // Resources.NotFoundException for any other id, including the default 0.
      filesResId = intent.getIntExtra(Radio264809_PlaylistManager.EXTRA_FILES_RES_ID, 0);
      titlesResId = intent.getIntExtra(Radio264809_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
      descriptionsResId =
          intent.getIntExtra(Radio264809_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesResId =
          intent.getIntExtra(Radio264809_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(Radio264809_PlaylistManager.EXTRA_FILENAME);
      // An empty filename never requests a save. A null filename passes this check, and
      // savePlaylist then reports ERROR_SAVING.
      if (!"".equals(filename)) {
        if (intent.getBooleanExtra(Radio264809_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
            false)) {
          saveAfterExpanding = true;
        }
      }
      // Checked only before expanding. A cancel that arrives during expansion is caught by
      // expander.isCancelled() below.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else {
        Resources resources = getResources();
        if (resources != null) {
          // Only the tracks come from the resource arrays. Id, title and the other metadata are
          // copied from the current playlist.
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.description = playlistToExpand.description;
            expander.author = playlistToExpand.author;
            expander.image = playlistToExpand.image;
            expander.category = playlistToExpand.category;
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          final Intent playlistExpanded = new Intent();
          playlistExpanded
              .setAction(Radio264809_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
          playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so receivers read the expanded playlist.
          Radio264809_PlaylistManager.setCurrentPlaylist(playlist);
          playlistExpanded.putExtra(Radio264809_PlaylistManager.EXTRA_PLAYLIST_ID,
              playlist.id);
          localBroadcastManager.sendBroadcast(playlistExpanded);
        }
        // Runs after the EXPANDED broadcast, so SAVED or ERROR_SAVING then replaces EXPANDED as
        // the status.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    } else if (ACTION_SAVE.equals(action)) {
      /*
       * If the intent is to save, save the playlist to the filename
       */
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(Radio264809_PlaylistManager.EXTRA_FILENAME);
      // A null current playlist gives ERROR_SAVING.
      savePlaylist(Radio264809_PlaylistManager.getCurrentPlaylist(), filename);
      return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Handled here on the main thread, not in onHandleIntent, so it reaches a running load or
      // expansion instead of waiting behind it in the queue. onHandleIntent has no branch for this
      // action.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Intents still queued are dropped when the service is destroyed.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
