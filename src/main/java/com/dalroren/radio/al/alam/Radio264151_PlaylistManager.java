/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the step by an intent action built from getActionPrefix. Each step records a
 * PlaylistStatus in the volatile status field and in private shared preferences, so other
 * components can poll it through readStatus and the is* helpers, and reports the outcome as a
 * local broadcast. The static currentPlaylist links the steps: LOAD stores the loaded playlist,
 * EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a prior load or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Radio264151_PlaylistManager
extends IntentService {

     /**
      * Every action, broadcast and the preferences file name come from this string; the
      * preferences name drops the trailing dot, giving
      * com.dalroren.radio.al.alam.Radio264151.PlaylistManager.
      */
     public static String getActionPrefix() {
          return "com.dalroren.radio.al.alam.Radio264151.PlaylistManager.";
     }

     /**
      * Set only by a CANCEL intent in onStartCommand and never cleared, so once true, later LOAD
      * requests, and EXPAND requests that find a current playlist, end as cancelled in this
      * instance.
      */
     private volatile boolean cancelled;

     public Radio264151_PlaylistManager() {
          super("Radio264151_PlaylistManager");
     }

     /**
      * Static, so it is kept across service instances in the same process and shared with callers
      * through getCurrentPlaylist and setCurrentPlaylist.
      */
     private static Playlist currentPlaylist;

     /**
      * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
      * default used when the extra is missing.
      */
     static Intent createLoadIntent(Context context, String filename) {
          Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264151_PlaylistManager.class);
          loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
          loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
          return loadIntent;
     }

     /**
      * Returns the last status written by setStatus, or UNKNOWN when none is stored; the stored
      * text must be a PlaylistStatus constant name, since valueOf throws otherwise.
      */
     static PlaylistStatus readStatus(ContextWrapper context) {
          PlaylistStatus stat = PlaylistStatus.UNKNOWN;

          SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);

          if (pref != null)
               if (pref.contains("STATUS"))
                    stat = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

          return stat;
     }

     /**
      * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
      * sees an expansion as busy.
      */
     static boolean isLoading(ContextWrapper context) {
          PlaylistStatus stat = readStatus(context);
          return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
     }

     static boolean isExpanding(ContextWrapper context) {
          PlaylistStatus stat = readStatus(context);
          return (stat == PlaylistStatus.EXPANDING);
     }

     static boolean isSaving(ContextWrapper context) {
          PlaylistStatus stat = readStatus(context);
          return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
     }

     /**
      * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
      * copy its name, so it must be set before they run.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     private LocalBroadcastManager broadcastManager;

     @Override
     public void onCreate() {
          super.onCreate();
          broadcastManager = LocalBroadcastManager.getInstance(this);
     }

     @Override
     public void onDestroy() {
          // A save in progress keeps its loader running; under any other status, a loader still
          // running or pending is marked cancelled.
          if (status != PlaylistStatus.SAVING)
               if ((loader != null) && (loader.isRunning() || loader.isPending()))
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

          // The expander is cancelled whatever the status is.
          if (expander != null)
               if (expander.isRunning() || expander.isPending())
                    expander.cancel();

          super.onDestroy();
     }

     /**
      * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
      * and cancel them on the main thread.
      */
     private volatile Playlist.PlaylistExpander expander;
     private volatile Playlist.PlaylistLoader loader;

     /**
      * Returns the playlist only when the file loads and is fresh enough; otherwise returns null
      * with status ERROR_LOADING, NOT_FOUND or STALE, while a cancelled load returns null and
      * leaves the status unchanged.
      */
     private Playlist loadPlaylist(String filename, long maxAge) {
          Playlist result = null;
          loader = new Playlist.PlaylistLoader();
          if (loader == null)
               return result;

          try {
               // The clock is read before loading, so the age is measured from the start of the
               // request.
               long now = System.currentTimeMillis();
               loader.load(this, filename);
               if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                         setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
               }

               // Example: with the 86400000 ms default, a file stamped two hours earlier has age
               // 7200000 and is FRESH; a future timestamp gives a negative age, which is STALE
               // unless maxAge is 0 or less.
               long ageOfFile = now - loader.timestamp;
               if (maxAge <= 0 || (ageOfFile >= 0 && ageOfFile <= maxAge)) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
               } else
                    setStatus(PlaylistStatus.STALE);

          } catch (FileNotFoundException e) {
               // Caught ahead of IOException, its superclass, so a missing file is reported as
               // NOT_FOUND rather than ERROR_LOADING.
               setStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
     }

     /**
      * commit writes synchronously, so a readStatus call from another component right after this
      * sees the new value.
      */
     private void setStatus(PlaylistStatus stat) {
          status = stat;

          SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
          if (pref != null) {
               SharedPreferences.Editor edit = pref.edit();
               if (edit != null) {
                    edit.putString("STATUS", stat.name());
                    edit.commit();
               }
          }
     }

     /**
      * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
      * plus an error broadcast, as does an IOException from save.
      */
     private void savePlaylist(Playlist playlistToSave, String filename) {
          if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
               setStatus(PlaylistStatus.SAVING);

               loader = new Playlist.PlaylistLoader(playlistToSave);
               if (loader == null)
                    return;

               try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
               } catch(IOException e) {
                    e.printStackTrace();
               }
          }
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
     }

     /**
      * Carries the current status name, plus the filename and playlist id only when they are
      * non-null, so receivers can tell which request failed.
      */
     private void broadcastError(String filename, String playlistId) {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
          broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
          if (null != filename)
               broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
          if (null != playlistId)
               broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);

          broadcastManager.sendBroadcast(broadcast);
     }

     /**
      * IntentService hands intents over one at a time, so a LOAD, EXPAND and SAVE queued in that
      * order each see the currentPlaylist left by the one before.
      */
     @Override
     protected void onHandleIntent(Intent intent) {
          if (intent == null)
               return;

          String action = intent.getAction();

          if ((getActionPrefix() + "action.LOAD").equals(action)) {
               setStatus(PlaylistStatus.LOADING);

               String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
               // The 86400000 ms default is one day; intents from createLoadIntent carry 0
               // instead.
               long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //default max age

               if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
               }

               Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

               // Cancellation is checked after the load and overrides its result, so a playlist
               // loaded just before a CANCEL is dropped and currentPlaylist keeps its old value.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
               }
               // The status set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, goes
               // out with this broadcast to say why nothing was loaded.
               if (loadedPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
                    return;
               }
               if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                    return;
               }
               return;
          }

          if ((getActionPrefix() + "action.EXPAND").equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);

               // Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
               // first.
               Playlist sourcePlaylist = currentPlaylist;
               if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
               }
               String playlistId = sourcePlaylist.id;
               // A missing resource id extra defaults to 0, which getStringArray rejects, so all
               // four ids are needed.
               int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
               // Only an empty filename turns saving off here; a null filename with the flag set
               // still reaches savePlaylist, which then ends in ERROR_SAVING.
               boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               Playlist expandedPlaylist = null;
               if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
               } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                         expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                         if (expander != null) {
                              String[] files = res.getStringArray(filesResId);
                              String[] titles = res.getStringArray(titlesResId);
                              String[] descriptions = res.getStringArray(descriptionsResId);
                              String[] trackTypes = res.getStringArray(trackTypesResId);

                              expander.author = sourcePlaylist.author;
                              expander.source = sourcePlaylist.source;
                              expander.description = sourcePlaylist.description;
                              // The expander takes id and folder from its constructor and author,
                              // source and description from the lines above, then builds the new
                              // playlist from the four resource arrays.
                              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                         }
                    }
               }

               // A cancel that arrives during expansion is checked before the result, so any
               // playlist already built is discarded.
               if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
               }
               if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                         Intent broadcast = new Intent();
                         broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                         // The expanded playlist replaces the loaded one before the broadcast, so
                         // a later SAVE writes the expanded version.
                         currentPlaylist = expandedPlaylist;
                         broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                         broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast and sets its own SAVING, SAVED or
                    // ERROR_SAVING status.
                    if (saveAfterExpanding)
                         savePlaylist(expandedPlaylist, filename);
               } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
               }
               return;
          }

          if ((getActionPrefix() + "action.SAVE").equals(action)) {
               // While the status is SAVING, onDestroy leaves the loader running.
               setStatus(PlaylistStatus.SAVING);

               savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
               return;
          }

          if ((getActionPrefix() + "action.CANCEL").equals(action)) {
               //doing nothing here, cancelling is handled in onStartCommand
               return;
          }
     }

     static Playlist getCurrentPlaylist() {
          return currentPlaylist;
     }

     /**
      * Lets other components supply the playlist that EXPAND and SAVE act on without a LOAD.
      */
     static void setCurrentPlaylist(Playlist playlist) {
          currentPlaylist = playlist;
     }

     /**
      * Runs on the main thread before the intent is queued, so CANCEL can stop work already
      * running on the worker thread instead of waiting behind it.
      */
     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
          if (intent != null) {
               String action = intent.getAction();
               if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                    cancelled = true;

                    if (loader != null)
                         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                    if (expander != null)
                         expander.cancel();

                    // stopSelf asks the service to stop, which leads to onDestroy; the CANCEL
                    // intent is still handed to super below and does nothing in onHandleIntent.
                    stopSelf();
               }
          }
          return super.onStartCommand(intent, flags, startId);
     }
}
