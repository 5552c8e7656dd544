/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents (createLoadIntent for
 * loads) and start the service; onHandleIntent dispatches on the action, keeps the result in the
 * static currentPlaylist and tells AudioService about it. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static helpers can query progress from any
 * context. Expanding works on the playlist already held in currentPlaylist, so an expand request
 * only makes sense after a successful load. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the running loader or expander instead of waiting behind queued work.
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

public class Radio264130_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load or save and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel intent arrives and checked by the load and expand handling after that.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFIX="com.dalroren.radio.al.alam.Radio264130.PlaylistManager.";
	private static final String EXTRA_PREFIX="com.dalroren.radio.al.alam.PlaylistManager.extra.";
	private static final String PREFS_NAME="com.dalroren.radio.al.alam.Radio264130.PlaylistManager";

	private static final String ACTION_LOAD=PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND=PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE=PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL=PREFIX+"action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED=PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED=PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR=PREFIX+"broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	/**
	 * Shared with the rest of the app through the static accessors; replaced after a successful
	 * load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() { return PREFIX; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		Intent intent=new Intent(ACTION_LOAD,null,context,Radio264130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it gives the last value written even when the service is not
	 * running; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences settings=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if( settings!=null && settings.contains("STATUS") ) {
			status=PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences settings=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if( settings!=null ) {
			SharedPreferences.Editor editor=settings.edit();
			if( editor!=null ) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}
	public Radio264130_PlaylistManager() {
		super("Radio264130_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running or pending loader is marked cancelled except while saving, so a save in
    	// progress is not flagged; the expander is cancelled without that exception.
    	if( status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()) ) {
    		loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if( expander!=null && (expander.isRunning() || expander.isPending()) ) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent!=null ) {
			String action=intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms; intents from
				// createLoadIntent pass 0 instead.
				long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000);
				if( filename!=null && !"".equals(filename) ) {
					Playlist playlist=loadPlaylist(filename,maxAgeMillisecs);
					// Any cancel flag raised during the load wins over a loaded playlist, which is
					// then dropped without becoming currentPlaylist.
					if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if( playlist!=null ) {
						if( playlist!=null ) {
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist=playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else { // playlist==null
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else { // filename missing or empty
					// An absent or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses whatever playlist the last load or expand left in
				// currentPlaylist.
				Playlist playlist=currentPlaylist;
				Playlist expandedPlaylist=null;
				if( playlist!=null ) {
					String originalId=playlist.id;
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding=false;
					// An empty filename forces saveAfterExpanding off.
					if( !"".equals(filename) ) {
						saveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					}
					// A cancel that arrived before this point skips reading resources entirely.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else {
						Resources res=getResources();
						if( res!=null ) {
							expander=new Playlist.PlaylistExpander(playlist.id,playlist.folder);
							if( expander!=null ) {
								String[] files=res.getStringArray(filesResId);
								String[] titles=res.getStringArray(titlesResId);
								String[] descriptions=res.getStringArray(descriptionsResId);
								String[] trackTypes=res.getStringArray(trackTypesResId);
								expander.description=playlist.description;
								expander.category=playlist.category;
								// The expander gets the four parallel arrays plus the playlist's
								// description and category, and build produces the new playlist.
								expandedPlaylist=expander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// A cancel during expand is caught here and reported with the id the playlist
					// had before expanding.
					if( expander!=null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalId);
					} else if( expandedPlaylist!=null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the result before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if( expandedPlaylist!=null ) {
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if( saveAfterExpanding ) {
							// Saving after the broadcast moves the status on from EXPANDED to
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist,filename);
						}
					} else { // expandedPlaylist==null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalId);
					}
 				} else { // playlist==null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				// SAVING is set before savePlaylist checks its inputs, so a null playlist or
				// filename still ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist=currentPlaylist;
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			} else if( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// onStartCommand runs on the main thread as soon as the intent is delivered, while
		// onHandleIntent only sees it after queued work; flagging here lets a running load or
		// expand notice the cancel.
		if( intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled=true;
			if( loader!=null ) {
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( expander!=null ) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; every other path returns null and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMilliseconds) {
		Playlist playlist=null;
		boolean thread=false;
		loader=new Playlist.PlaylistLoader();
		if( loader!=null ) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				long nowMillisecs=System.currentTimeMillis();
				loader.load(this,filename);
				thread=loader.isCancelled() || loader.hasFailed();
				long ageMillisecs=nowMillisecs-loader.timestamp;
				if( !thread ) {
					// Example: now 100,000 and timestamp 40,000 give an age of 60,000, which is
					// stale against a 30,000 limit; a timestamp in the future gives a negative age
					// and is also stale.
					if( maxAgeMilliseconds>0 && (ageMillisecs<0 || ageMillisecs>maxAgeMilliseconds) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch( FileNotFoundException fe ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException ie ) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any missing input or an IOException leaves error true and ends in ERROR_SAVING with an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		Intent broadcastIntent=null;
		boolean error=true;
		if( playlist!=null && filename!=null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so a cancel or onDestroy acts on it; onDestroy
			// skips it while the status is SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if( loader!=null ) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					error=false;
				} catch( IOException ie ) {
					ie.printStackTrace();
				}
			}
		}
		if( error ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * The status extra comes from the field, so callers set the failure status first; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if( filename!=null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if( playlistId!=null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
