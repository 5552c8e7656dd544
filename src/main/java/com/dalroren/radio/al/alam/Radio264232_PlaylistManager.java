/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action. Each step records its progress through setStatus, which
 * updates the in-memory status and also stores its name in private shared preferences, so
 * readStatus and the isLoading-style helpers can query it from any ContextWrapper. Results go out
 * as local broadcasts whose extras carry the filename, playlist id or status name. The static
 * currentPlaylist passes the playlist between steps: LOAD sets it, EXPAND reads and replaces it,
 * and SAVE writes it out. A CANCEL intent, handled on the main thread in onStartCommand, sets
 * volatile flags that the worker checks after each step.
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

/** Class for loading and saving playlists and playlist expansions. */
public class Radio264232_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and reachable through getCurrentPlaylist and setCurrentPlaylist; it
   * stays null until a LOAD succeeds or a caller sets it, and EXPAND fails while it is null.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by a CANCEL intent on the main thread and read on the worker thread; volatile so the
   * worker sees the change.
   */
  private volatile boolean cancelled = false;
  /**
   * Last value passed to setStatus; broadcastError and the not-loaded broadcast report its name,
   * and onDestroy spares the loader while it is SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Each load, save or expand replaces these fields, so a CANCEL or onDestroy on the main thread
   * can reach the job in progress.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Obtained in onCreate, so every broadcast depends on the service having been created first.
   */
  private LocalBroadcastManager broadcastManager = null;

  public Radio264232_PlaylistManager()
  {
    // IntentService uses the name passed to super to name its worker thread.
    super(Radio264232_PlaylistManager.class.getSimpleName());
  }

  /**
   * Builds a LOAD intent for this service; a max age of 0 turns off the staleness check in
   * loadPlaylist, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.LOAD", null, context, Radio264232_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, or the file is missing. On cancel the
   * status keeps whatever the caller set; a loader error sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
				// LOAD THE PLAYLIST FILE
        final long now = System.currentTimeMillis();
        // Reads the file and its saved timestamp; now was taken before this call, so the time
        // spent loading does not count toward the age.
        loader.load(this, filename);

				// TEST IF THIS TASK HAS BEEN CANCELLED OR FAILED
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A loader failure has already set ERROR_LOADING; a cancel leaves the status unchanged,
        // and onHandleIntent then reports CANCELLED_LOADING.
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;

				// IF maxAge IS POSITIVE, SEE IF IT EXPIRED OR NOT
        final long age = now - loader.timestamp;
        // Only a positive maxAge is checked. With maxAge one day (86400000 ms) and a file saved 25
        // hours ago, age is 90000000 ms, so the playlist is rejected as STALE; a timestamp later
        // than now gives a negative age and is rejected too.
        if (maxAge > 0 && (age < 0 || age > maxAge))
        {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
        else
        {
					// LOAD AND PREPARE THE PLAYLIST
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent sets currentPlaylist and
          // broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // A missing file sends no error broadcast; onHandleIntent sends PLAYLIST_NOT_LOADED
        // carrying status NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

	/**
	 * Determines the current PlaylistManager status from the shared preferences for the application.
	 * 
	 * @param contextWrapper a ContextWrapper for the application (such as an Activity or Service).
	 * @return the current PlaylistStatus.
	 */  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This is the same preferences file that setStatus writes; a missing STATUS key yields
    // UNKNOWN.
    final SharedPreferences settings = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264232.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS"))
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    // Common start of this service's action and broadcast strings, so callers can build or filter
    // them.
    return "com.dalroren.radio.al.alam.Radio264232.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    // A null playlist or a null or empty filename skips to the ERROR_SAVING path below.
    if (playlistToSave != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field, so onStartCommand can reach it, while onDestroy leaves
      // it running as long as the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlistToSave);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

				// SEND A BROADCAST MESSAGE TO INDICATE SUCCESS
        final Intent intent = new Intent();
        intent.setAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        // Returning here keeps the success path away from the error status and error broadcast
        // below.
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }

    // Reached both on rejected input and on an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
		// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
    broadcastError(filename, null);
  }

  /**
   * commit writes before returning, so the stored status is in place before the next step or
   * broadcast runs.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    final SharedPreferences settings = getSharedPreferences("com.dalroren.radio.al.alam.Radio264232.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The error broadcast carries the current status name, so receivers can tell which step failed;
   * filename and playlistId are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // Reads shared preferences rather than the field, so it works from an Activity or another
    // Service.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING also counts as loading.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override public void onCreate()
  {
    super.onCreate();
    // Must be set here, before onHandleIntent or savePlaylist send anything.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread while onHandleIntent may be busy on the worker. A CANCEL sets the
   * flag, marks the active loader and expander, and stops the service; the intent still goes to
   * super and is queued, but onHandleIntent has no branch for it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;

      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onDestroy()
  {
    // A loader that is still running or pending is cancelled unless a save is in progress, so a
    // save is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  /**
   * Each known action sets an in-progress status first and ends by broadcasting its outcome;
   * unknown actions do nothing.
   */
  @Override protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    final String action = intent.getAction();

    if ("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.LOAD".equals(action))
		// LOAD A STORED PLAYLIST OR PLAYLIST EXPANSION FROM THE PROVIDED FILENAME
    {
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
      // A missing extra means one day; createLoadIntent always passes 0, which turns the age check
      // off.
      final long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24); // DEFAULT TO ONE DAY
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
				// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
        broadcastError(filename, null);
      }
      else
      {
				// LOAD THE SAVED PLAYLIST FILE
        final Playlist playlist = loadPlaylist(filename, maxAge);

				// TEST IF THIS TASK HAS BEEN CANCELLED
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          // Cancellation is checked before the result, so a cancel wins over both a null and a
          // loaded playlist.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
					// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
          broadcastError(filename, null);
        }
        else if (playlist == null)
        {
					// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
          final Intent broadcastIntent = new Intent();
          // Stale, missing and failed loads end here, and the status extra says which of these
          // happened.
          broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
						// SEND A BROADCAST MESSAGE TO INDICATE SUCCESS
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success, so an earlier playlist survives a
            // failed load.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
    }
    else if ("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.EXPAND".equals(action))
		// EXPAND THE CURRENT PLAYLIST ACCORDING TO THE FILE, TITLE, DESCRIPTION AND TRACK TYPE RESOURCE IDS
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Copied to a local so that every check and the expansion work on the same playlist.
      final Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
				// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
        broadcastError(null, null);
        return;
      }
      Playlist expandedPlaylist = null;

      final String playlistId = originalPlaylist.id;
      // Each resource id defaults to 0 when its extra is absent.
      final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
      // An empty filename forces saveAfterExpanding off; otherwise the extra decides, and it
      // defaults to false.
      final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

			// TEST IF THIS TASK HAS BEEN CANCELLED
      if (cancelled)
      {
        // Only the flag is checked here, because no expander exists yet.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
        broadcastError(null, originalPlaylist.id);
        return;
      }
      else
      {
        final Resources resources = getResources();
        if (resources != null)
        {
					// EXPAND THE PLAYLIST
          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
          if (expander != null)
          {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.description = originalPlaylist.description;
            expander.image = originalPlaylist.image;
            expander.category = originalPlaylist.category;
            expander.source = originalPlaylist.source;

            // The four arrays are passed in the same order, and build() produces the new playlist.
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Expander cancellation is checked first, so a cancelled expansion is reported even when
      // build() returned a playlist.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        // AudioService learns of the new playlist before the broadcast and before currentPlaylist
        // is replaced.
        AudioService.onPlaylistExpanded(expandedPlaylist);

				// SEND A BROADCAST MESSAGE TO INDICATE SUCCESS
        if (expandedPlaylist != null)
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before the optional save, so that save and any later SAVE
          // intent use the expanded playlist.
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

				// SAVE THE EXPANDED PLAYLIST IF REQUESTED
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
				// SEND A BROADCAST MESSAGE TO INDICATE FAILURE
        broadcastError(null, playlistId);
      }
    }
    else if ("com.dalroren.radio.al.alam.Radio264232.PlaylistManager.action.SAVE".equals(action))
		// SAVE THE CURRENT PLAYLIST WITH THE PROVIDED FILENAME
    {
      // savePlaylist sets SAVING again and reports the outcome; a null currentPlaylist or a
      // missing filename ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
			// SAVE THE PLAYLIST
      savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
    }
  }
}
