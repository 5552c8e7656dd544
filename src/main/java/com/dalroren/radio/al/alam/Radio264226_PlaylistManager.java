/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes its PlaylistStatus to
 * SharedPreferences under "STATUS", so the static getStatus and isX helpers can read progress from
 * any ContextWrapper. A playlist that loads or expands successfully becomes the static
 * currentPlaylist, which EXPAND builds from and SAVE writes out. CANCEL is acted on in
 * onStartCommand on the main thread: it flags the service, cancels the current loader and
 * expander, and stops the service, while onHandleIntent ignores it.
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

public class Radio264226_PlaylistManager extends IntentService {
  /**
   * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast copy its name into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Replaced for each load or save, so onStartCommand and onDestroy cancel whichever loader is
   * current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Static, so it outlives a single service instance and can be read through getCurrentPlaylist by
   * callers outside the service.
   */
  private static Playlist currentPlaylist = null;

  public Radio264226_PlaylistManager() {
    super("Radio264226_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.LOAD", //Action
        null, //Data
        context, //Context
        Radio264226_PlaylistManager.class
    );
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages when
    // the limit is above 0.
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null if the file is missing or unreadable, if the playlist is stale, or if the read
   * was cancelled or failed. A cancelled read leaves the status at LOADING, a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        // Taken before the read, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        
        // A cancelled read returns null without a status change; a failed read that was not
        // cancelled becomes ERROR_LOADING.
        if(loader.isCancelled() || loader.hasFailed()) {
          if(!loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
        }

        long ageMillisecs = (now - loader.timestamp);

        // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the age
        // exceeds the limit and the result is STALE. A timestamp later than now gives a negative
        // age, which also counts as STALE.
        if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) { //The playlist is too old.
          setStatus(PlaylistStatus.STALE);
        } else {
          result = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(result);
        }
      } catch(FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedSettings = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264226.PlaylistManager", MODE_PRIVATE);
    if(sharedSettings != null) {
      if(sharedSettings.contains("STATUS")) {
        result = PlaylistStatus.valueOf(sharedSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }

  public static String getActionPrefix() {
    return "com.dalroren.radio.al.alam.Radio264226.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast. A
   * successful write ends in SAVED plus PLAYLIST_SAVED, and an IOException ends in ERROR_SAVING.
   * The parameter hides the static field of the same name.
   */
  private void savePlaylist(Playlist currentPlaylist, String filename) {
    boolean error = false;

    if(currentPlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(currentPlaylist);

      if(loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch(IOException ex) {
          ex.printStackTrace();
          error = true;
        }
      } else {
        return;
      }
    } else {
      error = true;
    }

    if(error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is set first, then the value is persisted with commit, which writes synchronously.
   * Once this returns, getStatus called from another thread sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences settings = getSharedPreferences("com.dalroren.radio.al.alam.Radio264226.PlaylistManager", MODE_PRIVATE);
    if(settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();

      if (settingsEditor != null) {
        settingsEditor.putString("STATUS", status.name());
        settingsEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the status field, so callers set the error status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

    if(filename != null) {
      broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistID != null) {
      broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }

    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast path uses this instance, so no broadcast can be sent before onCreate runs.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left alone. Otherwise a running or pending loader is marked CANCELLED
    // so the load in flight stops.
    if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if(expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();

      if("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.LOAD".equals(action)) {
        // Set before reading so that isLoading reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 hours and applies only when the extra is absent; createLoadIntent
        // always supplies 0.
        long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even when a
          // playlist was read. The expander checked here may remain from an earlier EXPAND
          // request.
          if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if(playlist != null) {
              if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist get
                // the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              Intent broadcastIntent = new Intent();
              // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through the STATUS extra.
              broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.EXPAND".equals(action)) {
        boolean saveAfterExpanding = false;

        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // EXPAND needs a playlist already in place; without one it ends in ERROR_EXPANDING with
        // neither a filename nor an id.
        Playlist currentPlaylist = getCurrentPlaylist();
        String currentPlaylistID = null;

        if(currentPlaylist != null) {
          currentPlaylistID = currentPlaylist.id;
          int filesResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
          // Saving is requested only when the flag is true and the filename is not empty. A null
          // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          if(!"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }

          // A CANCEL that arrived before work starts skips the expansion entirely.
          if(cancelled) {
            //We don't start expanding.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else {
            Resources resources = (currentPlaylist != null ? getResources() : null);

            if(resources != null) {
              // The expander starts from the current playlist's id and folder, and the four string
              // arrays read below supply the tracks.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
              if(expander != null) {
                String[] filenames = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);


                // The expanded playlist keeps the current playlist's id, folder, version and
                // author.
                expander.version = currentPlaylist.version;

                expander.author = currentPlaylist.author;
                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancelled expander gives CANCELLED_EXPANDING. A null playlist that was not cancelled
          // gives ERROR_EXPANDING.
          if(expander == null || !expander.isCancelled()) { //If expansion of the playlist wasn't cancelled
            if(playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is notified first, then currentPlaylist is replaced and
              // PLAYLIST_EXPANDED is broadcast.
              AudioService.onPlaylistExpanded(playlist);

              if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Radio264226_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentPlaylistID);
              return;
            }

            // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if(saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist, whichever LOAD or EXPAND set it last.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
      } else if("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.CANCEL".equals(action)) {
        //Do nothing.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onHandleIntent runs requests in order, so a queued CANCEL would reach it only after the
    // request it targets had finished. Handling it here on the main thread acts on it at once.
    if(intent != null && "com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if(loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null) {
        expander.cancel();
      }

      stopSelf();
    }

    // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
