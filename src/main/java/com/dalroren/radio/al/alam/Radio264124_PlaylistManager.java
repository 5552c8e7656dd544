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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Results go out as local broadcasts, and each status is also written to shared preferences so
 * readStatus() works without a service instance.
 */
public class Radio264124_PlaylistManager extends IntentService
{
   // savePlaylist() broadcasts this action upon playlist save success
   private static String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_SAVED";
   // onHandleIntent() broadcasts this action upon playlist load success
   private static String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_LOADED";
   // onHandleIntent() broadcasts this action upon playlist load failure
   private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   // This action, when sent to the IntentService, will cancel the current loading or expanding.
   private static String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.CANCEL";
   // This action, when sent to the IntentService, will cause it to save the playlist previously set using setLoadedPlaylist.
   private static String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.SAVE";
   // This action, when sent to the IntentService, will cause it to load a playlist using the file name extra.
   private static String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.LOAD";
   // This action, when sent to the IntentService, will cause it to expand the loaded playlist and optionally save it using the file name extra.
   private static String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.action.EXPAND";
   public static String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.ERROR";
   private static String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
   private static String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
   private static String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
   private static String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
   private static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
   private static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * The volatile fields are written on the worker thread and read or changed by onStartCommand()
    * and onDestroy() on the main thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;
   /**
    * Static so that setLoadedPlaylist() and getLoadedPlaylist() share one playlist across service
    * instances. ACTION_SAVE and ACTION_EXPAND both act on this value.
    */
   private static Playlist loadedPlaylist;



   public Radio264124_PlaylistManager()
   {
      super("Radio264124_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }
   
   /**
    * Max age 0 loads the file whatever its age. An intent built without this extra gets the
    * 24-hour default in onHandleIntent().
    */
   static Intent createLoadIntent(final Context context, final String filePath)
   {
      final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio264124_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filePath);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }
   
   
   /** Loads a playlist from a file.
    *
    * @param inputFilePath Path to the file containing the playlist.
    * @param loadIfYoungerThanMillisecs If > 0, then this method only loads the playlist if
    * it was saved less than or equal to this number of milliseconds ago.  If 0 (or < 0),
    * then the playlist is loaded regardless of its age.
    * @return The loaded playlist, or null if it was not loaded.
    */
   private Playlist loadPlaylist(final String inputFilePath, final long loadIfYoungerThanMillisecs)
   {
      Playlist outputPlaylist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader == null)
            return outputPlaylist;
      try
      {
         // The time is taken before loading, so the age is measured from when the request started.
         final long checkTime = System.currentTimeMillis();
         
         loader.load(this, inputFilePath);
         
         // A cancelled or failed load returns null. A failure sets ERROR_LOADING; a cancel leaves
         // the status as the caller set it, usually LOADING.
         if (loader.isCancelled() || loader.hasFailed())
         {
              if (! loader.isCancelled())
                 setStatus(PlaylistStatus.ERROR_LOADING);
              return outputPlaylist;
         }
         
         // Example: checkTime 10000 and savedTimeMillis 4000 give an age of 6000. With a limit of
         // 5000 this is STALE; with a limit of 0 it loads. A negative age, meaning a saved time in
         // the future, is also STALE when a limit is set.
         final long ageMillisecs = checkTime - loader.timestamp;
         if (loadIfYoungerThanMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > loadIfYoungerThanMillisecs))
         {
            setStatus(PlaylistStatus.STALE);
            return outputPlaylist;
         }
         
         outputPlaylist = loader.getPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         
         // This updates the running AudioService with the newly loaded playlist.
         AudioService.onPlaylistLoaded(outputPlaylist);
      }
      catch (final FileNotFoundException notFoundException)
      {
         // This catch must stay ahead of the IOException catch, because FileNotFoundException is a
         // subclass of IOException.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException exception)
      {
         exception.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return outputPlaylist;
   }


   /** 
    @return The status saved in shared preferences, or UNKNOWN if none is saved.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
      // The preference file name and the "STATUS" key must match the ones used in setStatus().
      final SharedPreferences sharedPrefs = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264124.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         // setStatus() only stores enum names, so the stored value maps back through valueOf().
         if (sharedPrefs.contains("STATUS"))
            localStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return localStatus;
   }
   
   
   /**
    * This matches the start of the action and broadcast strings above. The extra keys use a
    * shorter prefix.
    */
   public static String getActionPrefix()
   {
      return "com.dalroren.radio.al.alam.Radio264124.PlaylistManager.";
   }
   
   
   /**
    * Set this before sending ACTION_SAVE or ACTION_EXPAND, since both read the stored playlist.
    */
   static void setLoadedPlaylist(final Playlist playlist)
   {
      loadedPlaylist = playlist;
   }
   
   
   /**
    @param filePath Path of the file to save the playlist to.
    */
   private void savePlaylist(final Playlist playlistToSave, final String filePath)
   {
      boolean saved = false;
      
      // A null playlist, or a null or empty path, skips saving and ends in ERROR_SAVING with an
      // error broadcast.
      if (playlistToSave != null && filePath != null && ! "".equals(filePath))
      {
         // SAVING is set before the loader is created, so onDestroy() does not cancel a save in
         // progress.
         setStatus(PlaylistStatus.SAVING);
         // The loader field is reused for saving, so a cancel from onStartCommand() also reaches a
         // running save.
         loader = new Playlist.PlaylistLoader(playlistToSave);
         if (loader == null)
            return;
         
         try
         {
            loader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            saved = true;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
            broadcaster.sendBroadcast(broadcastIntent);
         }
         catch (final IOException exception)
         {
            exception.printStackTrace();
         }
      }
      
      // An IOException leaves saved false, so it ends here as ERROR_SAVING.
      if (! saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filePath, null);
      }
      
   }
   
   
   /**
    * Updates both the field and shared preferences. commit() writes synchronously, so readers in
    * other components see the new status once this returns.
    */
   private void setStatus(final PlaylistStatus passedStatus)
   {
      status = passedStatus;
      final SharedPreferences sharedPrefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264124.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", passedStatus.name());
            editor.commit();
         }
      }
   }
   
   
   private void broadcastError(final String filePath, final String playlistID)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status extra carries the current status, so callers set the error status before
      // calling this.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filePath != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
      if (playlistID != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

      broadcaster.sendBroadcast(broadcastIntent);
   }
   
   
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   
   /** Checks whether the status saved in shared preferences is EXPANDING.
    */
   static boolean isExpanding(final ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   
   /** Checks whether the status saved in shared preferences is LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus theStatus = readStatus(context);
      return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
   }
   
   
   /** Checks whether the status saved in shared preferences is SAVING or EXPANDING.
    */
   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus theStatus = readStatus(context);
      return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast path needs this; they all run after onCreate().
      broadcaster = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy()
   {
      // Stops a running loader unless a save is in progress, and cancels a running expander.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      
      super.onDestroy();
   }


   /**
    * The IntentService calls this method from the default worker thread with
    * the intent that started the service. When this method returns, IntentService
    * stops the service, as appropriate.
    */
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent == null)
         return;
      
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action))
      {
         // LOADING is set first so isLoadingOrExpanding() reports true for the whole load.
         setStatus(PlaylistStatus.LOADING);
         final String loadPath = intent.getStringExtra(EXTRA_FILENAME);
         // 86400000 ms = 24 × 60 × 60 × 1000.
         final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // If no value is specified, it defaults to 24 hrs.
         if (loadPath == null || "".equals(loadPath))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(loadPath, null);
            return;
         }
         final Playlist Playlist = loadPlaylist(loadPath, maxAge);
         // loadPlaylist() returns null for both cancellation and failure. This check separates
         // CANCELLED_LOADING from PLAYLIST_NOT_LOADED.
         if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(loadPath, null);
            return;
         }
         
         // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
         if (Playlist == null)
         {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, loadPath);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
         }
         
         if (Playlist != null)
         {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast, so receivers calling
            // getLoadedPlaylist() see it.
            setLoadedPlaylist(Playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, loadPath);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, Playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         // Expansion works on the statically stored playlist. If there is none, it ends in
         // ERROR_EXPANDING with no ID (see the final else).
         setStatus(PlaylistStatus.EXPANDING);
         final Playlist playlistToExpand = getLoadedPlaylist();
         Playlist expandedPlaylist = null;
         String playlistID = null;
         String filePath = null; 
         boolean saveAfterExpanding = false;
         // Callers must pass all four string-array resource IDs. 0 is not a valid resource ID, and
         // getStringArray() throws Resources.NotFoundException for it.
         int filesResID = 0;
         int titlesResID = 0;
         int descriptionsResID = 0;
         int trackTypesResID = 0;
         if (playlistToExpand != null)
         {
            playlistID = playlistToExpand.id;
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filePath = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is only considered for a non-empty file name. savePlaylist() also rejects a
            // null name.
            if (! "".equals(filePath))
               saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // This handles a cancel that arrived before expansion started.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistToExpand.id);
               return;
            }
            else if (playlistToExpand != null)
            {
               final Resources resources = getResources();
               if (resources != null)
               {
                  expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                  if (expander != null)
                  {
                     final String[] files = resources.getStringArray(filesResID);
                     final String[] titles = resources.getStringArray(titlesResID);
                     final String[] descriptions = resources.getStringArray(descriptionsResID);
                     final String[] trackTypes = resources.getStringArray(trackTypesResID);
                     // The shuffle and repeat modes are copied so the expanded playlist plays
                     // as the current one did.
                     expander.shuffleMode = playlistToExpand.shuffleMode;
                     expander.repeatMode = playlistToExpand.repeatMode;
                     expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            else
               expandedPlaylist = null;
            
            // Cancellation is checked before the result, so a cancelled run is reported as
            // CANCELLED_EXPANDING rather than EXPANDED.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistID);
               return;
            }
            else if (expandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // This updates the running AudioService with the expanded playlist.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null)
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.dalroren.radio.al.alam.Radio264124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the stored one before the broadcast, so
                  // receivers read the expanded version.
                  setLoadedPlaylist(expandedPlaylist);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
               // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
               // then SAVED or ERROR_SAVING.
               if (saveAfterExpanding)
                  savePlaylist(expandedPlaylist, filePath);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistID);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         // SAVING is set here and again inside savePlaylist().
         setStatus(PlaylistStatus.SAVING);
         final String savePath = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(getLoadedPlaylist(), savePath);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancellation is handled in onStartCommand().
      }
   }
   
   
   /**
    * Runs on the main thread as soon as an intent arrives. That lets a cancel take effect while
    * onHandleIntent() is still busy with an earlier job.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      // The cancel intent is still queued here, and onHandleIntent() treats it as a no-op.
      return super.onStartCommand(intent, flags, startId);
   }
}
