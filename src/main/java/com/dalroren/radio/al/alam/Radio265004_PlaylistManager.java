/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome with a local broadcast. A load reads a file through
 * PlaylistLoader and, on success, stores the result in the static sharedPlaylist. An expand builds
 * a new playlist from that shared template plus four string-array resources and replaces it,
 * optionally saving it afterwards. A save writes the shared playlist to a file. Every status
 * change goes through setStatus, which updates the volatile status field and also persists its
 * name in SharedPreferences, so static helpers such as isLoading can query it from any component.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which flags the running loader
 * or expander through volatile fields.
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

public class Radio265004_PlaylistManager extends IntentService {

	  /**
	   * Static so that a playlist produced by one queued intent outlives the service instance and
	   * becomes the input of later EXPAND and SAVE intents. It is replaced only after a successful
	   * load or expand, or through setSharedPlaylist.
	   */
	  private static Playlist sharedPlaylist = null;
	  /**
	   * Volatile because the worker thread assigns the loader and expander, while onStartCommand
	   * and onDestroy read them on the main thread to cancel work in progress.
	   */
	  private volatile Playlist.PlaylistLoader loader = null;
	  private volatile Playlist.PlaylistExpander expander = null;
	  /**
	   * Set only by a CANCEL intent in onStartCommand. It is checked after a load and before an
	   * expand.
	   */
	  private volatile boolean cancelled = false;
	  private LocalBroadcastManager broadcastManager;
	  /**
	   * In-memory copy of the last status passed to setStatus. Broadcasts read this field, while
	   * other components read the persisted copy through readStatus.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	  public Radio265004_PlaylistManager() {
		    super("Radio265004_PlaylistManager");
		  }

		  private static final String ACTION = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.";
		  private static final String PREFS = "com.dalroren.radio.al.alam.Radio265004.PlaylistManager";
		  private static final String STATUS = "STATUS";
		  private static final String FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
		  private static final String STATUS_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
		  private static final String ID_EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
		  private static final String FILES = 
		    "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
		  private static final String TITLES = 
		    "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
		  private static final String DESCRIPTIONS = 
		    "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		  private static final String TRACK_TYPES = 
		    "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		  private static final String MAX_AGE = 
		    "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
		  private static final String SAVE_AFTER_EXPANDING = 
		    "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		  private static final String LOADING = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.LOAD";
		  private static final String EXPANDING = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.EXPAND";
		  private static final String SAVING = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.SAVE";
		  private static final String CANCELLING = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.action.CANCEL";
		  /**
		   * Result broadcasts go through LocalBroadcastManager, so only receivers registered in
		   * this app process get them; each one carries the DEFAULT category.
		   */
		  public static final String LOADED = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_LOADED";
		  public static final String EXPANDED = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		  public static final String SAVED = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_SAVED";
		  public static final String NOT_LOADED = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		  public static final String ERROR = 
		    "com.dalroren.radio.al.alam.Radio265004.PlaylistManager.broadcast.ERROR";

		  /**
		   * Builds a LOAD intent whose maximum age is 0, which turns off the staleness test in
		   * loadPlaylist, so any readable file is accepted however old it is.
		   */
		  static Intent createLoadIntent(Context context, String fileName) {
		    Intent intent = new Intent(LOADING, null, context, Radio265004_PlaylistManager.class);
		    intent.putExtra(FILENAME, fileName);
		    intent.putExtra(MAX_AGE, 0L);
		    return intent;
		  }

		  /**
		   * Returns null for a stale, missing, unreadable, cancelled or failed file. After a
		   * cancelled read the status stays LOADING, as set by onHandleIntent; a failed read sets
		   * ERROR_LOADING.
		   */
		  private Playlist loadPlaylist(String fileName, long maxAge) {
		    Playlist newPlaylist = null;
		    loader = new Playlist.PlaylistLoader();
		    if(loader != null) {
		      try {
		        final long startTime = System.currentTimeMillis();
		    	// Startzeit in startTime gespeichert
		        loader.load(this, fileName);
		        // Datei einlesen
		        if(loader.isCancelled() || loader.hasFailed()) {
		          if(loader.hasFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		          }
		        } else {
		          // Age of the file's timestamp measured against the start of this read. With the
		          // one-day default of 86400000 ms, a file stamped two days earlier gives an age
		          // of 172800000 and is STALE. A timestamp later than startTime gives a negative
		          // age and is also STALE.
		          final long age = startTime - loader.timestamp;
		          if(maxAge > 0 && (age < 0 || age > maxAge)) {
		            setStatus(PlaylistStatus.STALE);
		            // Playlist stale, tuen nicht
		          } else {
		        	// Playlist neu
		            newPlaylist = loader.getPlaylist(this);
		            // Playlist erzeugen
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService is told of the playlist here, inside the load, before
		            // onHandleIntent checks for cancellation or sends any broadcast.
		            AudioService.onPlaylistLoaded(newPlaylist);
		          }
		        }
		      } catch (FileNotFoundException e) {
		        newPlaylist = null;
		        setStatus(PlaylistStatus.NOT_FOUND);
		      } catch (IOException e) {
		        e.printStackTrace();
		        newPlaylist = null;
		        setStatus(PlaylistStatus.ERROR_LOADING);
		      }
		    }
		    return newPlaylist;
		  }

		  /**
		   * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been
		   * stored yet. A stored string that is not the name of a PlaylistStatus constant makes
		   * valueOf throw IllegalArgumentException.
		   */
		  static PlaylistStatus readStatus(ContextWrapper cw) {
		    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		    SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		    if(prefs != null && prefs.contains(STATUS)) {
		      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		    }
		    return status;
		  }

		  @SuppressWarnings("unused")
		public static String getActionPrefix() {
		    return ACTION;
		  }

		  static void setSharedPlaylist(Playlist playlist) {
		    sharedPlaylist = playlist;
		  }

		  /**
		   * Writes the playlist with a PlaylistLoader built around it, then broadcasts SAVED with
		   * the file name. A null playlist, a null or empty name, or an IOException all end in
		   * ERROR_SAVING and an ERROR broadcast carrying the name.
		   */
		  private void savePlaylist(Playlist playlist, String fileName) {
		    if(playlist != null && fileName != null && !"".equals(fileName)) {
		      setStatus(PlaylistStatus.SAVING);
		      loader = new Playlist.PlaylistLoader(playlist);
		      if(loader == null) {
		        return;
		      }
		      try {
		        loader.save(this, fileName);
		        setStatus(PlaylistStatus.SAVED);
		        final Intent broadcast = new Intent();
		        broadcast.setAction(SAVED);
		        broadcast.addCategory("android.intent.category.DEFAULT");
		        broadcast.putExtra(FILENAME, fileName);
		        broadcastManager.sendBroadcast(broadcast);
		        // Returning here keeps the success path from falling through to the error status
		        // below.
		        return;
		      } catch (IOException e) {
		        e.printStackTrace();
		      }
		    }
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(fileName, null);
		  }

		  /**
		   * commit() writes the preference synchronously before returning, so the status is stored
		   * before any broadcast that follows this call.
		   */
		  private void setStatus(PlaylistStatus newStatus) {
		    status = newStatus;
		    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		    if(prefs != null) {
		      SharedPreferences.Editor editor = prefs.edit();
		      if(editor != null) {
		        editor.putString(STATUS, newStatus.name());
		        editor.commit();
		      }
		    }
		  }

		  /**
		   * Sends the current status field, so callers must first call setStatus with the error
		   * status. The file name and playlist id extras are added only when they are not null.
		   */
		  private void broadcastError(String fileName, String playlistId) {
		    final Intent broadcast = new Intent();
		    broadcast.setAction(ERROR);
		    broadcast.addCategory("android.intent.category.DEFAULT");
		    broadcast.putExtra(STATUS_EXTRA, status.name());
		    if(fileName != null) {
		      broadcast.putExtra(FILENAME, fileName);
		    }
		    if(playlistId != null) {
		      broadcast.putExtra(ID_EXTRA, playlistId);
		    }
		    broadcastManager.sendBroadcast(broadcast);
		  }

		  static Playlist getSharedPlaylist() {
		    return sharedPlaylist;
		  }

		  static boolean isExpanding(ContextWrapper cw) {
		    return readStatus(cw) == PlaylistStatus.EXPANDING;
		  }

		  /**
		   * Both isLoading and isSaving also report true while the status is EXPANDING.
		   */
		  static boolean isLoading(ContextWrapper cw) {
		    final PlaylistStatus status = readStatus(cw);
		    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		  }

		  static boolean isSaving(ContextWrapper cw) {
		    final PlaylistStatus status = readStatus(cw);
		    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		  }

		  @Override
		  public void onCreate() {
		    super.onCreate();
		    // The manager is obtained here because every handler sends broadcasts, and
		    // onHandleIntent runs only after onCreate.
		    broadcastManager = LocalBroadcastManager.getInstance(this);
		  }

		  @Override
		  public void onDestroy() {
		    // The loader is left alone while the status is SAVING, so a save in progress is not
		    // flagged as cancelled; the expander is cancelled regardless of status.
		    if(status != PlaylistStatus.SAVING) {
		      if(loader != null) {
		        if(loader.isRunning() || loader.isPending()) {
		          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		      }
		    }
		    if(expander != null) {
		      if(expander.isPending() || expander.isRunning()) {
		        expander.cancel();
		      }
		    }
		    super.onDestroy();
		  }

		  @Override
		  protected void onHandleIntent(Intent intent) {
		    if (intent != null) {
		      final String action = intent.getAction();
		      if (LOADING.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        final String fileName = intent.getStringExtra(FILENAME);
		        // default maximum age: one day
		        final long maxAge = intent.getLongExtra(MAX_AGE, 86400000L);
		        // A missing or empty file name fails at once with ERROR_LOADING, and the ERROR
		        // broadcast then carries no file name when the name was null.
		        if(fileName == null || "".equals(fileName)) {
		          setStatus(PlaylistStatus.ERROR_LOADING);
		          broadcastError(fileName, null);
		        } else {
		          final Playlist playlist = loadPlaylist(fileName, maxAge);
		          // Cancellation is checked before the result, so a playlist that was read just
		          // before a CANCEL arrived is dropped and reported as CANCELLED_LOADING.
		          if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(fileName, null);
		          } else if(playlist != null) {
		            if(playlist != null) {
		            final Intent broadcast = new Intent();
		            broadcast.setAction(LOADED);
		            broadcast.addCategory("android.intent.category.DEFAULT");
		            // The loaded playlist becomes the template for later EXPAND and SAVE intents.
		            sharedPlaylist = playlist;
		            broadcast.putExtra(FILENAME, fileName);
		            broadcast.putExtra(ID_EXTRA, playlist.id);
		            broadcastManager.sendBroadcast(broadcast);
		          }
		          } else {
		            final Intent broadcast = new Intent();
		            broadcast.setAction(NOT_LOADED);
		            broadcast.addCategory("android.intent.category.DEFAULT");
		            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
		            broadcast.putExtra(STATUS_EXTRA, status.name());
		            broadcast.putExtra(FILENAME, fileName);
		            broadcastManager.sendBroadcast(broadcast);
		          }
		        }
		      } else if (EXPANDING.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        Playlist template = sharedPlaylist;
		        // EXPAND needs a playlist already in sharedPlaylist, from an earlier LOAD or from
		        // setSharedPlaylist. Without one it fails with ERROR_EXPANDING and sends no
		        // extras.
		        if(template == null) {
		          setStatus(PlaylistStatus.ERROR_EXPANDING);
		          broadcastError(null, null);
		        } else {
		          Playlist expandedPlaylist = null;
		          String id = template.id;
		          // The four extras are string-array resource ids. A missing extra gives 0, which
		          // names no resource, so the getStringArray calls below would throw.
		          final int filesResId = intent.getIntExtra(FILES, 0);
		          final int titlesResId = intent.getIntExtra(TITLES, 0);
		          final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS, 0);
		          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES, 0);
		          final String filename = intent.getStringExtra(FILENAME);
		          // Saving is requested only when SAVE_AFTER_EXPANDING is true and the name is not
		          // empty. A null name passes this test, but savePlaylist then rejects it with
		          // ERROR_SAVING.
		          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		          if(!cancelled) {
		            if(template != null) {
		              final Resources resources = getResources();
		              if(resources != null) {
		                // The expander starts from the template's id and folder and copies its
		                // author, description and category; the track lists come from the four
		                // arrays.
		                expander = new Playlist.PlaylistExpander(template.id, template.folder);
		                if(expander != null) {
		                  final String[] files = resources.getStringArray(filesResId);
		                  final String[] titles = resources.getStringArray(titlesResId);
		                  final String[] descriptions = resources.getStringArray(descriptionsResId);
		                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                  expander.author = template.author;
		                  expander.description = template.description;
		                  expander.category = template.category;
		                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                }
		              }
		            }
		          } else {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, template.id);
		            return;
		          }
		          // A cancel during expand() takes precedence over any result, as it does with
		          // loading.
		          if(expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, id);
		          }else if(expandedPlaylist != null) {
		            // On success the status, AudioService, sharedPlaylist and the EXPANDED
		            // broadcast are all updated before any save. The save's own SAVING and then
		            // SAVED or ERROR_SAVING statuses then overwrite EXPANDED.
		            setStatus(PlaylistStatus.EXPANDED);
		            AudioService.onPlaylistExpanded(expandedPlaylist);
		            if(expandedPlaylist != null) {
		              final Intent broadcast = new Intent();
		              broadcast.setAction(EXPANDED);
		              broadcast.addCategory("android.intent.category.DEFAULT");
		              sharedPlaylist = expandedPlaylist;
		              broadcast.putExtra(ID_EXTRA, expandedPlaylist.id);
		              broadcastManager.sendBroadcast(broadcast);
		            }
		            if(saveAfterExpanding) {
		              savePlaylist(expandedPlaylist, filename);
		            }
		          } else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, id);
		          }
		        }
		      } else if (SAVING.equals(action)) {
		        // SAVE writes whatever sharedPlaylist holds; if nothing has been loaded or
		        // expanded yet, savePlaylist reports ERROR_SAVING.
		        setStatus(PlaylistStatus.SAVING);
		        final String fileName = intent.getStringExtra(FILENAME);
		        savePlaylist(sharedPlaylist, fileName);
		      } else if (CANCELLING.equals(action)) {
		        // cancelling is handled in onStartCommand
		      }
		    }
		  }

		  @Override
		  public int onStartCommand(Intent intent, int flags, int startId) {
		    if (intent != null) {
		      final String action = intent.getAction();
		      if (CANCELLING.equals(action)) {
		        cancelled = true;
		        if(loader != null) {
		          // The loader is cancelled by setting its state directly, while the expander is
		          // cancelled through its cancel() method. stopSelf asks the service to end, and
		          // onDestroy cancels whatever is still pending or running.
		          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if(expander != null) {
		          expander.cancel();
		        }
		        stopSelf();
		      }
		    }
		    return super.onStartCommand(intent, flags,  startId);
		  }
}
