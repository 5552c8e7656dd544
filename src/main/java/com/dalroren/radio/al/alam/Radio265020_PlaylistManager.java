/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL intent is caught in onStartCommand on the main thread so it can stop work already
 * in progress. Each operation records its progress through setStatus, which sets the volatile
 * field and also commits the value to shared preferences so the static is* helpers can read it
 * from any component. Results go out as local broadcasts carrying the filename, playlist id or
 * status. The last loaded or expanded playlist is kept in a static field that expand and save read
 * as their input.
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

public class Radio265020_PlaylistManager extends IntentService {
	
	public static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, with no Radio265020
	 * part, so they do not start with getActionPrefix().
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Obtained in onCreate; every result and error broadcast goes through it, so it must be set
	 * before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	   /**
	    * Set on the main thread by a CANCEL intent in onStartCommand and read on the worker thread
	    * during load and expand, which is why it is volatile.
	    */
	   private volatile boolean cancelled;

	   /**
	    * Static, so it outlives any one service instance; it is set after a successful load or
	    * expand or through setCurrentPlaylist, and is the input for expand and save.
	    */
	   private static Playlist currentPlaylist;
	   /**
	    * Each operation creates a new expander or loader and stores it here; onStartCommand and
	    * onDestroy cancel whichever one the field holds at that moment.
	    */
	   private volatile Playlist.PlaylistExpander expander;

	   private volatile Playlist.PlaylistLoader loader;

	   /**
	    * Mirrors the value committed to preferences by setStatus; broadcastError and the
	    * NOT_LOADED broadcast send its name.
	    */
	   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	   public Radio265020_PlaylistManager()
	   {
	      super("Radio265020_PlaylistManager");
	   }

	   static Intent createLoadIntent(Context context, String filename)
	   {
	      // A MAX_AGE_MILLISECS of 0 disables the age check, so an existing
	      // playlist file is always re-used.
	      Intent intent = new Intent(
	         Radio265020_PlaylistManager.ACTION_LOAD, null, context, Radio265020_PlaylistManager.class
	      );
	      intent.putExtra(Radio265020_PlaylistManager.EXTRA_FILENAME, filename);
	      intent.putExtra(Radio265020_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	      return intent;
	   }

	   /**
	    * Returns null when the file is too old, missing or unreadable, and the status records
	    * which. It also returns null when loading is cancelled, leaving the status unchanged, or
	    * failed, setting ERROR_LOADING. A maxAgeMillisecs of 0 or less accepts any age.
	    */
	   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	   {
	      loader = new Playlist.PlaylistLoader();
	      Playlist playlist = null;

	      if (loader != null)
	      {
	         try
	         {
	            // The clock is read before load, so the age is measured from when loading began
	            // rather than from when it finished.
	            long nowMillisecs = System.currentTimeMillis();
	            loader.load(this, filename);

	            if (loader.isCancelled() || loader.hasFailed())
	            {
	               // Loading was cancelled or failed.
	               if (!loader.isCancelled())
	                  setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            else
	            {
	               long playlistAgeMillisecs = nowMillisecs - loader.timestamp;

	               // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a max of
	               // 5,000 the playlist is STALE, and with 0 the check is skipped. A timestamp
	               // later than now gives a negative age, which also counts as stale whenever a
	               // max is set.
	               if ((maxAgeMillisecs > 0)
	                  && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)))
	               {
	                  // The saved playlist is older than the accepted maximum
	                  // age, so null is returned.
	                  playlist = null;
	                  setStatus(PlaylistStatus.STALE);
	               }
	               else
	               {
	                  playlist = loader.getPlaylist(this);
	                  setStatus(PlaylistStatus.FRESH);
	                  // AudioService is told only on this fresh path; stale, missing or failed
	                  // loads do not notify it.
	                  AudioService.onPlaylistLoaded(playlist);
	               }
	            }
	         }
	         catch (FileNotFoundException ex)
	         {
	            // FileNotFoundException is caught before its IOException superclass, so a missing
	            // file reports NOT_FOUND rather than ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	         }
	      }

	      return playlist;
	   }

	   /**
	    * Reads the status that setStatus wrote to the same preferences file, so any component with
	    * a context can check progress; if nothing has been stored yet it returns UNKNOWN.
	    */
	   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	   {
	      PlaylistStatus status = PlaylistStatus.UNKNOWN;
	      SharedPreferences pref = contextWrapper.getSharedPreferences(
	         "com.dalroren.radio.al.alam.Radio265020.PlaylistManager", MODE_PRIVATE
	      );

	      if ((pref != null) && pref.contains("STATUS"))
	      {
	         // The stored string must be the name of a PlaylistStatus constant, because valueOf
	         // rejects any other value.
	         status = PlaylistStatus.valueOf(
	            pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())
	         );
	      }

	      return status;
	   }

	   /**
	    * The result is the common start of every ACTION_ and BROADCAST_ constant above.
	    */
	   public static String getActionPrefix()
	   {
	      return "com.dalroren.radio.al.alam.Radio265020" + ".PlaylistManager" + ".";
	   }

	   /**
	    * Needs a non-null playlist and a non-empty filename; missing input or an IOException from
	    * save falls through to ERROR_SAVING and an error broadcast carrying the filename. On
	    * success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early so that error tail is
	    * skipped.
	    */
	   private void savePlaylist(Playlist playlist, String filename)
	   {
	      if ((playlist != null) && (filename != null) && !"".equals(filename))
	      {
	         setStatus(PlaylistStatus.SAVING);
	         // The new loader wraps the playlist for writing and replaces the field, so a CANCEL
	         // in onStartCommand would mark this saving loader, while onDestroy leaves it alone
	         // during SAVING.
	         loader = new Playlist.PlaylistLoader(playlist);
	         if (loader != null)
	         {
	            try
	            {
	               loader.save(this, filename);
	               setStatus(PlaylistStatus.SAVED);
	               Intent intent = new Intent();
	               intent.setAction(
	                  Radio265020_PlaylistManager.BROADCAST_PLAYLIST_SAVED
	               );
	               intent.addCategory(Intent.CATEGORY_DEFAULT);
	               intent.putExtra(Radio265020_PlaylistManager.EXTRA_FILENAME, filename);
	               broadcastManager.sendBroadcast(intent);
	               return;
	            }
	            catch (IOException e)
	            {
	               e.printStackTrace();
	            }
	         }
	      }

	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename, null);
	   }

	   static void setCurrentPlaylist(Playlist playlist)
	   {
	      Radio265020_PlaylistManager.currentPlaylist = playlist;
	   }

	   /**
	    * commit() writes synchronously, so the new value is visible to getStatus as soon as this
	    * returns; callers set the status before broadcastError so the broadcast carries it.
	    */
	   private void setStatus(PlaylistStatus status)
	   {
	      this.status = status;
	      SharedPreferences pref = getSharedPreferences(
	         "com.dalroren.radio.al.alam.Radio265020.PlaylistManager", MODE_PRIVATE
	      );

	      if (pref != null)
	      {
	         SharedPreferences.Editor editor = pref.edit();

	         if (editor != null)
	         {
	            editor.putString("STATUS", status.name());
	            editor.commit();
	         }
	      }
	   }

	   /**
	    * Sends the current status name, so setStatus has to be called first; the filename and
	    * playlist id are added only when non-null, and here load and save errors pass a filename
	    * while expand errors pass a playlist id or nothing.
	    */
	   private void broadcastError(String filename, String playlistId)
	   {
	      Intent intent = new Intent();
	      intent.setAction(Radio265020_PlaylistManager.BROADCAST_ERROR);
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      intent.putExtra(Radio265020_PlaylistManager.EXTRA_STATUS, status.name());

	      if (filename != null)
	      {
	         intent.putExtra(Radio265020_PlaylistManager.EXTRA_FILENAME, filename);
	      }

	      if (playlistId != null)
	      {
	         intent.putExtra(Radio265020_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	      }

	      broadcastManager.sendBroadcast(intent);
	   }

	   static Playlist getCurrentPlaylist()
	   {
	      return currentPlaylist;
	   }

	   static boolean isExpanding(ContextWrapper contextWrapper)
	   {
	      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	   }

	   /**
	    * These checks read the persisted status, so they reflect the latest setStatus call from
	    * any service instance.
	    */
	   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	   {
	      PlaylistStatus status = getStatus(contextWrapper);
	      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	   }

	   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	   {
	      PlaylistStatus status = getStatus(contextWrapper);
	      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	   }

	   @Override
	   public void onCreate()
	   {
	      super.onCreate();
	      broadcastManager = LocalBroadcastManager.getInstance(this);
	   }

	   /**
	    * Stops work still running or pending when the service is destroyed; the loader is left
	    * untouched while the status is SAVING, so a save in progress is not marked cancelled.
	    */
	   @Override
	   public void onDestroy()
	   {
	      if ((status != PlaylistStatus.SAVING)
	         && (loader != null)
	         && (loader.isRunning() || loader.isPending()))
	      {
	         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }

	      if ((expander != null) && (expander.isRunning() || expander.isPending()))
	      {
	         expander.cancel();
	      }

	      super.onDestroy();
	   }

	   /**
	    * Runs on the worker thread for each queued intent in turn, so a load, expand or save never
	    * overlaps another.
	    */
	   @Override
	   protected void onHandleIntent(Intent intent)
	   {
	      if (intent != null)
	      {
	         final String action = intent.getAction();

	         if (Radio265020_PlaylistManager.ACTION_LOAD.equals(action))
	         {
	            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
	            // true for the whole request.
	            setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(
	               Radio265020_PlaylistManager.EXTRA_FILENAME
	            );
	            // Without the extra the max age defaults to 86400000 ms, one day, so older saved
	            // playlists come back STALE; createLoadIntent passes 0 instead.
	            long maxAgeMillisecs = intent.getLongExtra(
	               Radio265020_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000
	            );

	            if ((filename == null) || "".equals(filename))
	            {
	               setStatus(PlaylistStatus.ERROR_LOADING);
	               broadcastError(filename, null);
	            }
	            else
	            {
	               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

	               // A cancel can arrive mid-load through onStartCommand; any of these three flags
	               // turns the outcome into CANCELLED_LOADING and an error broadcast, and a
	               // playlist that did load is discarded.
	               if (cancelled
	                  || ((loader != null) && loader.isCancelled())
	                  || ((expander != null) && (expander.isCancelled())))
	               {
	                  setStatus(PlaylistStatus.CANCELLED_LOADING);
	                  broadcastError(filename, null);
	                  return;
	               }
	               if (loadedPlaylist != null)
	               {
	                  if (loadedPlaylist != null)
	                  {
	                     Intent broadcastIntent = new Intent();
	                     broadcastIntent.setAction(
	                        Radio265020_PlaylistManager.BROADCAST_PLAYLIST_LOADED
	                     );
	                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                     // The static playlist is replaced only on a successful load, so a
	                     // following expand or save works on this one.
	                     currentPlaylist = loadedPlaylist;
	                     broadcastIntent.putExtra(
	                        Radio265020_PlaylistManager.EXTRA_FILENAME, filename
	                     );
	                     broadcastIntent.putExtra(
	                        Radio265020_PlaylistManager.EXTRA_PLAYLIST_ID,
	                        loadedPlaylist.id
	                     );
	                     broadcastManager.sendBroadcast(broadcastIntent);
	                  }
	               }
	               else
	               {
	                  // Receivers get the status that loadPlaylist set, such as STALE or
	                  // NOT_FOUND, to tell why nothing was loaded.
	                  Intent broadcastIntent = new Intent();
	                  broadcastIntent.setAction(
	                     Radio265020_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
	                  );
	                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                  broadcastIntent.putExtra(
	                     Radio265020_PlaylistManager.EXTRA_STATUS, status.name()
	                  );
	                  broadcastIntent.putExtra(
	                     Radio265020_PlaylistManager.EXTRA_FILENAME, filename
	                  );
	                  broadcastManager.sendBroadcast(broadcastIntent);
	               }
	            }
	         }
	         else if (Radio265020_PlaylistManager.ACTION_EXPAND.equals(action))
	         {
	            setStatus(PlaylistStatus.EXPANDING);
	            // Expansion works on the static current playlist, so a load or setCurrentPlaylist
	            // has to come first; without one the request ends with ERROR_EXPANDING.
	            Playlist playlistToExpand = currentPlaylist;

	            if (playlistToExpand != null)
	            {
	               String playlistToExpandId = playlistToExpand.id;
	               // All four resource ids default to 0 and are later passed to getStringArray, so
	               // callers need to supply each of them.
	               int filesResId = intent.getIntExtra(
	                  Radio265020_PlaylistManager.EXTRA_FILES_RES_ID, 0
	               );
	               int titlesResId = intent.getIntExtra(
	                  Radio265020_PlaylistManager.EXTRA_TITLES_RES_ID, 0
	               );
	               int descriptionsResId = intent.getIntExtra(
	                  Radio265020_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0
	               );
	               int trackTypesResId = intent.getIntExtra(
	                  Radio265020_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0
	               );
	               String filenameToSave = intent.getStringExtra(
	                  Radio265020_PlaylistManager.EXTRA_FILENAME
	               );
	               // An empty filename turns saving off whatever the flag says; a null filename
	               // still honours the flag, and savePlaylist then rejects it with ERROR_SAVING.
	               boolean saveAfterExpanding = "".equals(filenameToSave)
	                  ? false
	                  : intent.getBooleanExtra(
	                     Radio265020_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false
	                  );
	               Playlist expandedPlaylist = null;

	               // A CANCEL that arrived before the expander existed is caught here, before any
	               // resources are read.
	               if (cancelled)
	               {
	                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                  broadcastError(null, playlistToExpand.id);
	                  return;
	               }
	               else if (playlistToExpand != null)
	               {
	                  Resources res = getResources();

	                  if (res != null)
	                  {
	                     // The expander takes the id and folder from the source playlist, and the
	                     // lines below carry over its author, description and image.
	                     expander = new Playlist.PlaylistExpander(
	                        playlistToExpand.id, playlistToExpand.folder);

	                     if (expander != null)
	                     {
	                        String[] files = res.getStringArray(filesResId);
	                        String[] titles = res.getStringArray(titlesResId);
	                        String[] descriptions = res
	                           .getStringArray(descriptionsResId);
	                        String[] trackTypes = res.getStringArray(trackTypesResId);

	                        expander.author = playlistToExpand.author;
	                        expander.description = playlistToExpand.description;
	                        expander.image = playlistToExpand.image;

	                        expandedPlaylist = expander.expand(
	                           files, titles, descriptions, trackTypes
	                        ).build();
	                     }
	                  }
	               }

	               // A cancel during expand is checked before the result is used, so a cancelled
	               // expansion never replaces the current playlist.
	               if ((expander != null) && expander.isCancelled())
	               {
	                  // Expansion was cancelled.
	                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                  broadcastError(null, playlistToExpandId);
	                  return;
	               }

	               if (expandedPlaylist != null)
	               {
	                  // On success the status becomes EXPANDED, AudioService is notified, the
	                  // static playlist is replaced and the broadcast sent, all before the
	                  // optional save, which moves the status on to SAVING and then SAVED or
	                  // ERROR_SAVING.
	                  setStatus(PlaylistStatus.EXPANDED);
	                  AudioService
	                     .onPlaylistExpanded(expandedPlaylist);
	                  if (expandedPlaylist != null)
	                  {
	                     Intent broadcastIntent = new Intent();
	                     broadcastIntent.setAction(
	                        Radio265020_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
	                     );
	                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                     currentPlaylist = expandedPlaylist;
	                     broadcastIntent.putExtra(
	                        Radio265020_PlaylistManager.EXTRA_PLAYLIST_ID,
	                        expandedPlaylist.id
	                     );
	                     broadcastManager.sendBroadcast(broadcastIntent);
	                  }
	                  if (saveAfterExpanding)
	                  {
	                     savePlaylist(expandedPlaylist, filenameToSave);
	                  }
	               }
	               else
	               {
	                  setStatus(PlaylistStatus.ERROR_EXPANDING);
	                  broadcastError(null, playlistToExpandId);
	               }
	            }
	            else
	            {
	               setStatus(PlaylistStatus.ERROR_EXPANDING);
	               broadcastError(null, null);
	            }
	         }
	         else if (Radio265020_PlaylistManager.ACTION_SAVE.equals(action))
	         {
	            // Saves whatever the static current playlist holds; if that is null, savePlaylist
	            // reports ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
	            Playlist playlistToSave = currentPlaylist;
	            String filename = intent.getStringExtra(
	               Radio265020_PlaylistManager.EXTRA_FILENAME
	            );
	            savePlaylist(playlistToSave, filename);
	         }
	         else if (Radio265020_PlaylistManager.ACTION_CANCEL.equals(action))
	         {
	            // Cancelling is handled in onStartCommand().
	         }
	      }
	   }

	   /**
	    * Runs on the main thread as each intent arrives, so CANCEL takes effect at once on a load
	    * or expand the worker thread is running; every intent, CANCEL included, is still passed to
	    * super to be queued.
	    */
	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId)
	   {
	      if ((intent != null)
	         && Radio265020_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
	      {
	         // Stop the loader or expander immediately and then stop the service.
	         cancelled = true;

	         if (loader != null)
	         {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	         }

	         if (expander != null)
	         {
	            expander.cancel();
	         }

	         stopSelf();
	      }

	      return super.onStartCommand(intent, flags, startId);
	   }

}
