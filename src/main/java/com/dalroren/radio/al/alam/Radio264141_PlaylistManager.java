/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by the intent action, and reports each outcome through
 * LocalBroadcastManager. Every step records a PlaylistStatus in the volatile field and also in
 * private shared preferences, so the static readStatus helpers can report progress to other
 * components without a reference to the service. A successful load or expand replaces the static
 * currentPlaylist, and later expand and save requests read it as their input, so they have nothing
 * to work on until a load has succeeded. A CANCEL intent is acted on in onStartCommand before it
 * is queued, which flags the loader and expander so the running request can stop.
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

public class Radio264141_PlaylistManager extends IntentService {

  /**
   * Static initialisers run in textual order, so this must stay above the action and broadcast
   * constants that concatenate it.
   */
  private static String ACTION_PREFIX = getActionPrefix();

  /**
   * onHandleIntent compares the incoming action against these with equals, so a request must use
   * exactly one of these strings.
   */
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Broadcast names share the action prefix, followed by "broadcast.".
   */
  private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";

  /**
   * A long in milliseconds. When it is absent, onHandleIntent uses 86400000 (one day), and a value
   * of zero or less turns the age check off.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

  /**
   * Each of these must name a string array resource. When one is absent, getIntExtra yields 0.
   */
  static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Honoured only when the filename extra is not the empty string.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. Each field holds only the most recently created instance.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set to true by a CANCEL intent and not cleared anywhere here, so it affects every later
   * request handled by this service instance.
   */
  private volatile boolean cancelled;

  /**
   * broadcastError and the not-loaded broadcast send the name of this value, so it must be set
   * before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives a single service instance and is shared with
   * getCurrentPlaylist and setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned in onCreate; every broadcast in this class depends on that having run.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The name given to super is used for the IntentService worker thread. A public no-argument
   * constructor lets the system instantiate the service.
   */
  public Radio264141_PlaylistManager() {
    super("Radio264141_PlaylistManager");
  }

  /**
   * Passes a max age of 0L, which disables the staleness check, so a file of any age is accepted,
   * unlike the one-day default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent filteredPlaylistManager = new Intent(ACTION_LOAD, null, context, Radio264141_PlaylistManager.class);
    filteredPlaylistManager.putExtra(EXTRA_FILENAME, filename);
    filteredPlaylistManager.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return filteredPlaylistManager;
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or I/O error. A loader failure sets
   * ERROR_LOADING; on cancel the status is left as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) return playlist;

    try {

      // Captured before load, so the time the load itself takes is not added to the computed age.
      long now = System.currentTimeMillis();

      loader.load(this, filename);

      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }

      long age = now - loader.timestamp;

      // The age is checked only when maxAge > 0. A negative age, meaning the timestamp is later
      // than now, also counts as stale. Example: max 86400000 with the file modified 25 h ago
      // gives an age of 90000000, so the status becomes STALE.
      if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      playlist = loader.getPlaylist(this);

      setStatus(PlaylistStatus.FRESH);

      // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
      // broadcasts it.
      AudioService.onPlaylistLoaded(playlist);

      return playlist;

    } catch (FileNotFoundException e) {

      // FileNotFoundException is a subclass of IOException, so it must be caught first to report
      // NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);

    } catch (IOException e) {

      e.printStackTrace();

      setStatus(PlaylistStatus.ERROR_LOADING);

    }

    return playlist;
  }

  /**
   * Reads the status that setStatus persisted and returns UNKNOWN when none has been stored. Enum
   * valueOf throws IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // This preference file name must match the one setStatus writes.
    SharedPreferences preferences = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264141.PlaylistManager", MODE_PRIVATE);

    if (preferences != null && preferences.contains("STATUS")) {
      String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  public static String getActionPrefix() {
    return "com.dalroren.radio.al.alam.Radio264141.PlaylistManager.";
  }

  /**
   * Replaces the playlist that later EXPAND and SAVE requests operate on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or a null playlist, yields ERROR_SAVING and an error broadcast.
   * Otherwise the status goes SAVING, then either SAVED with a PLAYLIST_SAVED broadcast carrying
   * the filename, or ERROR_SAVING if an IOException occurs.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Stored in the shared field so that onStartCommand can cancel it. onDestroy leaves it alone
    // while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so once this returns, readStatus from any component sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;

    SharedPreferences preferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264141.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is taken from the field, so callers set the failure status first. A null
   * filename or id is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These read the persisted status, so they report the last value written even after the service
   * has stopped, until a new status overwrites it.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {

    // While saving, the loader is not touched, so a write in progress is not interrupted. In any
    // other status, a running or pending loader is marked CANCELLED through its state field.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null &&
          (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null &&
        (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {

      // Persisted first, so isLoadingOrExpanding reports true for the whole time the file is being
      // read.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

      // Checked whatever loadPlaylist returned, so a cancel that arrives during loading gives
      // CANCELLED_LOADING even when a playlist was produced. A cancelled expander also counts.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }

      if (playlist != null) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only on success, so a failed load keeps the previous
        // playlist for later EXPAND and SAVE requests.
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
      }

    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Read into a local, so a replacement made by another component during this run does not
      // change the playlist being expanded.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String originalPlaylistId = originalPlaylist.id;
      // getStringArray throws Resources.NotFoundException for an ID that names no string array,
      // including the default 0.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Example: an empty filename disables saving, but a null filename passes this test and then
      // ends in ERROR_SAVING inside savePlaylist.
      final boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist newPlaylist = null;
      // The cancel flag is checked once before expansion starts.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
        return;
      } else if (originalPlaylist != null) {

        // expand the current playlist with the entries of the resource arrays
        Resources res = getResources();
        if (res != null) {

          // create expander for current playlist
          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
          if (expander == null) return;

          String[] files = res.getStringArray(filesResId);
          String[] titles = res.getStringArray(titlesResId);
          String[] descriptions = res.getStringArray(descriptionsResId);
          String[] trackTypes = res.getStringArray(trackTypesResId);
          // The new playlist takes the folder of the original.
          expander.path = originalPlaylist.folder;
          newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // A cancel during expansion wins even if a playlist was built, and currentPlaylist stays
      // unchanged.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);
        return;
      }
      if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, before currentPlaylist is replaced.
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Because currentPlaylist now holds the expanded playlist, a later SAVE request writes
          // it.
          currentPlaylist = newPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        // Runs within the same request, so the status goes from EXPANDED to SAVING, then to SAVED
        // or ERROR_SAVING, and both the expanded and saved broadcasts are sent.
        if (saveAfterExpanding) {
          savePlaylist(newPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
      }

    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or the
      // filename is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // request that is already running. The CANCEL intent is still handed to super, and
    // onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping triggers onDestroy, which cancels the expander again and, unless a save is in
      // progress, the loader.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
