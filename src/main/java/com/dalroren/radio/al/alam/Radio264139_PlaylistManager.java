/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus both in the status field and in private shared preferences, so the static helpers
 * can read it from any component. Results go out as local broadcasts carrying file name, playlist
 * id or status extras. The loaded or expanded playlist is kept in a static field shared with the
 * package, and CANCEL is acted on in onStartCommand as soon as it arrives rather than waiting
 * behind queued intents.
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

public class Radio264139_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives service instances; written by successful LOAD and EXPAND and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio264139_PlaylistManager()
  {
    super("Radio264139_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip its age check, so a file loaded through this intent is
   * accepted however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.LOAD", null, context, Radio264139_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist after setting FRESH and notifying AudioService; otherwise returns null
   * with status STALE, NOT_FOUND or ERROR_LOADING. A loader that reports cancellation leaves the
   * status unchanged, and onHandleIntent then reports CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      PlaylistStatus failureStatus;
      try {
        // The clock is read before loading, so age is measured from when the request started
        // rather than from when reading finished.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          // With maxAgeMillis 86400000 (one day), a timestamp 90000000 ms before now gives age
          // 90000000, so the playlist is STALE; a timestamp later than now gives a negative age
          // and is STALE too.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent stores it in currentPlaylist
          // and broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      } catch (FileNotFoundException notFoundException) {
        failureStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioException) {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Returns the status last written by setStatus, or UNKNOWN when none is stored.
   * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a constant
   * name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264139.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.dalroren.radio.al.alam.Radio264139.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty fileName, or an IOException during save all end in
   * ERROR_SAVING and an error broadcast carrying the file name. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces this.loader while status is SAVING, which is why onDestroy leaves it
      // running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264139.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status, so callers set the failure status first.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null) {
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * These read the persisted status, not a live service, so they work while the service is
   * stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class depends on this being set, so onCreate must run before any
    // intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // The loader is cancelled only when no save is in progress, so a file being written can
    // finish; a running or pending expander is cancelled regardless.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService delivers intents here one at a time on its worker thread; CANCEL only reaches
   * here after onStartCommand has already handled it.
   */
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first, so even an empty file name briefly shows as LOADING before
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
        // When the extra is absent the limit defaults to 86400000 ms, one day.
        long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // The cancelled flag, a cancelled loader or a cancelled expander left from an earlier
        // EXPAND all report CANCELLED_LOADING, even if a playlist came back.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loaded != null) {
          if (loaded != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = loaded;
            loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }

        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
      }
      else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist already loaded; with none, it falls through to
        // ERROR_EXPANDING with no ids.
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.id;
          // Each id defaults to 0 when missing, and getStringArray rejects 0 with
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null fileName passes this test because "".equals(null) is false, so a true flag
          // still saves, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded = null;
          // Checked before any resource work, so a CANCEL that came in first skips expansion.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.path = source.folder;
                // The four arrays are passed as parallel lists of file, title, description and
                // track type.
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion wins over any result that was built.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null) {
            // AudioService is told before currentPlaylist is replaced and PLAYLIST_EXPANDED is
            // sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving comes after the broadcast, so the status goes EXPANDED, then SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
      } else if ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  /**
   * Runs on the main thread while onHandleIntent may be busy, which is how CANCEL reaches a
   * running loader or expander. The intent is still passed to super, so it is also queued and
   * later ignored by onHandleIntent.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ("com.dalroren.radio.al.alam.Radio264139.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
