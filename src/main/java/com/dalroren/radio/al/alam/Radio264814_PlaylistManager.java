/*
 * Runs playlist work on the IntentService worker thread. Load intents read a saved playlist and
 * check its age; expand intents build a larger playlist from string-array resources around the
 * current one; save intents write the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static status
 * queries can check progress from any Context. The static currentPlaylist is shared by all three
 * actions and is replaced before each success broadcast goes out. Cancel intents are handled on
 * the main thread in onStartCommand, which flags the volatile fields that the worker checks.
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

public class Radio264814_PlaylistManager extends IntentService
{
  /**
   * Prefix for action and broadcast names; the extras use the separate EXTRA_PREFIX instead.
   */
  private static final String INTENT_PREFIX   = "com.dalroren.radio.al.alam.Radio264814.";
  private static final String EXTRA_PREFIX    = "com.dalroren.radio.al.alam.";
  /**
   * SharedPreferences file holding the STATUS key that setStatus writes and readStatus reads.
   */
  private static final String PREFS_NAME      = INTENT_PREFIX + "PlaylistManager";

  public  static final String ACTION_CANCEL  = INTENT_PREFIX + "PlaylistManager.action.CANCEL";
  public  static final String ACTION_EXPAND  = INTENT_PREFIX + "PlaylistManager.action.EXPAND";
  public  static final String ACTION_LOAD    = INTENT_PREFIX + "PlaylistManager.action.LOAD";
  public  static final String ACTION_SAVE    = INTENT_PREFIX + "PlaylistManager.action.SAVE";

  public  static final String BROADCAST_ERROR             = INTENT_PREFIX + "PlaylistManager.broadcast.ERROR";
  public  static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public  static final String BROADCAST_PLAYLIST_LOADED   = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
  public  static final String BROADCAST_PLAYLIST_NOT_LOADED   = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public  static final String BROADCAST_PLAYLIST_SAVED    = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

  public  static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**
   * Private: code outside this class sets the filename through createLoadIntent.
   */
  private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
  public  static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
  /**
   * When this extra is missing, onHandleIntent falls back to 86,400,000 ms (24 h); a value of zero
   * turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
  public  static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
  public  static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public  static final String EXTRA_STATUS                = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
  public  static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
  public  static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist        currentPlaylist;

  /**
   * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
   * read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistExpander  expander;
  private volatile Playlist.PlaylistLoader    loader;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by a cancel intent in onStartCommand; load and expand read it after their work.
   */
  private volatile boolean        cancelled;
  /**
   * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
   * send its name.
   */
  private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;

  public Radio264814_PlaylistManager()
  {
    super("Radio264814_PlaylistManager");
  }

  /**
   * Builds a load request with max age 0, which makes loadPlaylist accept the file however old its
   * timestamp is.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent result = new Intent(ACTION_LOAD, null, ctx, Radio264814_PlaylistManager.class);

    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return result;
  }

  /**
   * Returns a playlist only when the loader finishes without cancelling or failing and the age
   * check passes. Otherwise it returns null, with status set to STALE, ERROR_LOADING or NOT_FOUND,
   * or left at LOADING on cancel, and onHandleIntent reports the outcome.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    // Stored in the field before load runs, so a cancel intent or onDestroy can mark this loader
    // CANCELLED while it works.
    loader          = new Playlist.PlaylistLoader();

    try
    {
      if(loader != null)
      {
        // Captured before loading, so age is measured from the start of the request.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        if(!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age is
          // 90,000,000, which is over the limit, so the status is STALE and the result is null.
          long age = now - loader.timestamp;

          // too old, or timestamp lies in the future
          if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the new playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if(loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    }
    catch(FileNotFoundException fnfe)
    {
      // Caught ahead of IOException, its superclass, so a missing file is reported as NOT_FOUND
      // rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

  /**
   * Defaults to UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
   * constant for valueOf to succeed.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if(prefs != null && prefs.contains("STATUS"))
    {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * Common start of every ACTION_ and BROADCAST_ string in this class; the EXTRA_ names do not
   * start with it.
   */
  public static String getPrefix()
  {
    return INTENT_PREFIX + "PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Reports success with BROADCAST_PLAYLIST_SAVED. It sets ERROR_SAVING and broadcasts an error
   * when the playlist is null, the filename is null or empty, or save throws an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saved = false;

    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the field, so a later cancel or onDestroy sees this saving loader; onDestroy
      // leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader != null)
      {
        try
        {
          loader.save(this, filename);

          saved = true;

          setStatus(PlaylistStatus.SAVED);

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    if(!saved)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Persists with commit, which writes synchronously, so a readStatus call that follows sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if(editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so callers set the status first; a null filename or playlistId
   * is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if(filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if(playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These queries read the persisted status, so they need no reference to a running service
   * instance.
   */
  static boolean isExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);

    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);

    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast path uses broadcastManager, and onCreate runs before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not marked cancelled; the expander is cancelled whatever the
    // status.
    if(status != PlaylistStatus.SAVING)
    {
      if(loader != null && (loader.isRunning() || loader.isPending()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if(expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, so load, expand and save never
   * overlap within this service.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();

      if(ACTION_LOAD.equals(action))
      {
        // Set before the filename check, so an empty request still passes through LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        String  filename            = intent.getStringExtra(EXTRA_FILENAME);
        long    maxAgeMilliseconds  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

        if(filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

          // Cancellation outranks a result: even a playlist that loaded is dropped if any cancel
          // flag is set by now.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null)
          {
            if(playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Stored before sending, so receivers that call getCurrentPlaylist get this
              // playlist.
              currentPlaylist = playlist;

              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from whatever load or an earlier expand left in currentPlaylist; if
        // there is none, the status becomes ERROR_EXPANDING and the error carries no playlist id.
        Playlist  source    = currentPlaylist;

        if(source != null)
        {
          Playlist  playlist  = null;
          String    pid       = source.id;

          // Each id falls back to 0 when its extra is missing; expand takes the four arrays in the
          // order files, titles, descriptions, track types.
          int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String  filename        = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs a non-empty filename and the extra set to true; a null filename passes
          // the empty check, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if(source != null)
          {
            Resources res = this.getResources();

            if(res != null)
            {
              // Assigned to the field before expanding, so onStartCommand can cancel it while
              // expand runs; description, author and image are copied over from the source.
              this.expander = new Playlist.PlaylistExpander(source.id, source.folder);

              if(this.expander != null)
              {
                String[] files        = res.getStringArray(filesResId);
                String[] titles       = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes   = res.getStringArray(trackTypesResId);

                this.expander.description = source.description;
                this.expander.author     = source.author;
                this.expander.image       = source.image;

                playlist  = this.expander
                  .expand(files, titles, descriptions, trackTypes)
                  .build();
              }
            }
          }

          // A cancel during expansion outranks a built playlist, so nothing is broadcast or saved
          // in that case.
          if((this.expander != null) && this.expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pid);
          }
          else if(playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is given the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);

            if(playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;

              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Reuses savePlaylist, so the status moves from EXPANDED to SAVING and then to SAVED
            // or ERROR_SAVING.
            if(saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, pid);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
          else if(ACTION_SAVE.equals(action))
          {
            // Set here and again inside savePlaylist when the inputs are valid; the save uses
            // currentPlaylist as it stands, which may be null.
            setStatus(PlaylistStatus.SAVING);

            String  filename  = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);
          }
          else if(ACTION_CANCEL.equals(action))
          {
            // cancellation is handled in onStartCommand
          }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches work
   * already running on the worker instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;

      if(loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null)
      {
        this.expander.cancel();
      }

      // The cancel intent still goes to super and is queued, and onHandleIntent ignores it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
