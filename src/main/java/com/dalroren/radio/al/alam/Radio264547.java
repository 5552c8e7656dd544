/*
 * Runs a radio station screen. It builds or loads a list of stations, shows it in a RecyclerView,
 * and hands playback to a bound AudioService through intents and direct calls. A plain playlist is
 * built at once from resource arrays. An expandable one comes from a background playlist manager
 * service, which loads, expands and saves a JSON file and replies by local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns service broadcasts into title, time,
 * button and list updates, and row context menus cover track info, ringtones, sharing and the
 * download cache. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so the broadcast paths run only between those two calls.
 */
package com.dalroren.radio.al.alam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons and as the adapter's row click and
 * context menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio264547 extends AndromoActivity
implements
		View.OnClickListener, 
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * One-shot request to play track 0 once a playlist and the service both exist. onCreate sets
	 * it only for a fresh launch not opened from a notification, and it is cleared the first time
	 * it is checked with both present.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * True when the track resources hold a playlist that must be expanded. It selects the load,
	 * refresh and save paths in onCreate, onRestart and onStop, and it is kept across rotation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the track info dialog is on screen. Its OK and cancel handlers clear it, and it is
	 * saved so that onCreate can choose a zero max age for the playlist load while the dialog is
	 * open.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Background color last received in onToolbarSwatchReady and painted onto the music controls
	 * panel.
	 */
	private int toolbarColor;
	/**
	 * Service instance unwrapped from the binder in onServiceConnected. It is null until the first
	 * bind completes and is cleared in onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Track whose info dialog 3 is fetching. It is saved across rotation under GettingTrackInfo,
	 * and it is cleared when the info arrives, when the fetch fails or when the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Background fetch that serves pendingTrack. It is kept so that the progress dialog's cancel
	 * handler and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	
	/**
	 * Playlist this screen shows. onServiceConnected can replace it with the service's own
	 * instance when both describe the same playlist, and the list and the service then share one
	 * object.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Passed to StationNames.getName to build the fallback share text when no track label is
	 * available.
	 */
	int stationId = -1;
	/**
	 * Together with pendingItemId this holds a ringtone request (menu group 1 to 3 and the row
	 * index) that waits on a permission. A value of -1 in either field means no request, and each
	 * permission path resets both when it finishes.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved across rotation and compared with the no_track
     * string to decide whether the title is blanked when playback stops.
     */
    private String statusText;
	/**
	 * A single Toast that is reused, so quick mode changes replace the message on screen instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts, set by applyToolbarTheme. The initial value stays
	 * until that method runs.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBinding marks a bindService call in flight and serviceBound marks a live connection.
	 * onStart binds only when both are false, which prevents a second bind.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound = false;
    /**
     * Feature switches for the row context menu. Ringtone, notification and alarm entries start
     * off and share starts on, and onContextItemSelected checks each switch again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the toolbar share action is pinned as always shown. When false, the action is
     * removed from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean trackTitleBlink = false;
	/**
	 * Created with the activity on the main thread, so it posts to the main looper. Results from
	 * the background fetches reach the dialogs through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1 for none. It wins
	 * over autoPlayOnLoad and is used up once the service and a playlist are both ready.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Cache service handle. When it is null, the cache actions fall back to intents sent to
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Local broadcast receivers, created and registered in onStart and unregistered and nulled in
	 * onStop. The null checks in onStart prevent double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so its loop stops early and no redraw follows.
	 */
	private Radio264547.CacheSyncTask cacheSyncTask;
	/**
	 * Scroll offset of the track info dialog. It is saved on rotation, reapplied after the
	 * description is laid out, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;	
	/**
	 * Texts shown in the track info dialog. onPrepareDialog hides the heading, divider and text of
	 * any section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream URL whose info request ended with error code -1 or -3. isTrackChanged returns false
	 * for that URL, so its dialog opens without a new query. It is saved across rotation under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Records that the refresh spinner should run while the menu item did not exist yet.
	 * onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it to true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Found in onCreate. Its layoutManager supplies the first fully visible row that
	 * savePlaylistState stores as listIndex.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item. It is null until the menu is built, and it stays null when the refresh
	 * action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Looked up only in the Stopped branch of the service receiver and nulled in onStop. While it
     * is null, progress updates fall back to the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. playTrack and onStop null it, which makes refreshPlaybackUi re-read the
     * now playing text and setTrackTitle look the view up again.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily, so a view missing from the inflated controls layout leaves its field null
     * and the calls that use it are skipped.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Connection to AudioService. On connect it hands this playlist to an empty service, or adopts
     * the service's instance when both are the same playlist. It then runs any pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the reference held by the binder. The code below still
            // checks audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            // Syncs the title, time and buttons before the playlist is merged, so a track that is
            // already running shows at once.
            refreshPlaybackUi();
            // When the service has this playlist paused, the blinking started by earlier state
            // broadcasts is stopped.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist foundPlaylist = audioService.getPlaylist();
                    // An empty service receives this playlist with autoplay turned off, so the
                    // handover alone does not start playback.
                    if (foundPlaylist == null || foundPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Same playlist: the service's copy replaces ours and the adapter switches
                        // to it, so the list shows the service's current index and state.
                        if (playlist.isSamePlaylist(foundPlaylist)) {
                            playlist = foundPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(foundPlaylist);
                            }
                        }
                    }
                    // An explicit AutoPlayTrack index wins over plain autoplay. Both are cleared,
                    // so binding again does not restart playback. As in refreshPlaylistAdapter,
                    // playback starts only when the service is stopped, or paused on another
                    // playlist.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a service paused on this playlist gives mayPlay false, so the
                    // paused track is kept. A service paused on another playlist gives true, and
                    // the requested track starts.
                    boolean mayPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist);
                    if (autoPlayTrackIndex >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnLoad = false;
                    } else if (autoPlayOnLoad) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264547_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };    
	/**
	 * Timer that flashes the current time view by flipping its visibility on every tick. The
	 * Preparing, Playing and Stopped broadcasts start it, and Paused, a paused connect and
	 * onDestroy stop it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {            
        @Override
        public void run() {
            // The time view is found only through setCurrentTimeText, so ticks that come before
            // that lookup do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackTitleBlink ? View.VISIBLE : View.INVISIBLE);
                trackTitleBlink = !trackTitleBlink;
            }
        }
    });            	

    /**
     * Fills the info fields for a live stream and opens dialog 2. It first clears the pending
     * fetch, so the progress dialog's cancel no longer applies. It then posts the UI work through
     * handler, so the dialog calls run on the main thread.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	// Removes the progress dialog 3 before the result dialog is shown.
                	removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // Two line separators put a blank line between the station title and the song
                    // title.
                    String newLine = lineSeparator + lineSeparator;
                    
                    // StreamInfo.empty() marks the case with no data. It is compared by reference,
                    // which matches the value passed for known-bad streams and for failed asset
                    // reads.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // Example: station Radio X playing song Y gives the title Radio X, then a
                        // blank line, then Y. An empty song title leaves just Radio X.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. Each line
                        // comes from its own format string.
                        String shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator +
                            getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
						trackInfoShoutcast = shoutcastText;

                    } else {
                        trackInfoTitle = track.title;    
                        trackInfoShoutcast = "";
                    }
                    // A stream has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackChanged(track.uri);

                }				
            });
        }
    }    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported with the analytics events of this screen.
        return getString(R.string.Radio264547_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a resource array and returned to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether a parent screen can be reached, passing the
        // material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Puts the playlist in the manager's shared slot and then starts the manager's SAVE action
	 * with the JSON file name. The order matters, because the manager reads the slot that was
	 * filled just before.
	 */
	private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.action.SAVE",
                null, this, Radio264547_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264547_playlist.json");
        Radio264547_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);		
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);		
	}
	
	/**
	 * Asks the playlist manager to LOAD the saved JSON with a maximum age in milliseconds.
	 * onCreate passes 86400000 (one day) or 0, and onRestart passes one day. The reply comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.action.LOAD", null, this,
                Radio264547_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264547_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);		
	}	

	/*
	 * Playlist adapter gets created in this function
	 * New Playlist Created after expansion and Loading
	 * Autoplay called for the first time
	 */
	private void refreshPlaylistAdapter() {
		// Returns without doing anything until onCreate has found the list.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its click and context menu
		// listener. Later calls only swap in the new playlist, so the adapter instance stays the
		// same.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio264547));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the row saved by savePlaylistState, or row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay starts only if the service is stopped, or is paused on a different
		// playlist. That way a track already playing from this playlist is not restarted. The
		// request is consumed either way.
		if (playlist != null && audioService != null) {
			// While the service is not yet known, the request stays pending, and
			// onServiceConnected runs it after the bind.
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnLoad = false;
			} else if (autoPlayOnLoad) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayOnLoad = false;
			}
		}		
	}

	/**
	 * Starts a fresh expansion. A playlist built with the saved shuffle mode and repeat OFF goes
	 * into the manager's shared slot. The EXPAND action then receives the resource array ids to
	 * read tracks from and a flag to save afterwards. The spinner started here stops on
	 * PLAYLIST_EXPANDED or on an expansion error.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio264547_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Radio264547/radio_playlist_1041433_437239_264547";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// Uses the class name as the playlist id, the same id that onCreate gives a resource-built
		// playlist.
		expander.id = getClass().getName();
		Playlist playlist = expander.build();
        Radio264547_PlaylistManager.setSharedPlaylist(playlist);		
		
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264547_track_files);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264547_track_titles);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264547_track_descriptions); 
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264547_track_types);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264547_playlist.json");
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();	
	}

	private SharedPreferences getPlaylistPreferences() {
        // Preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
        // own preferences that hold listIndex.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Resolves the shuffle mode in order: the saved PLAYLIST_MODE, then the shown playlist's mode,
	 * then the service's mode, and otherwise SEQUENTIAL. A saved name that is not a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlaylistPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
	}	
	
	/**
	 * Stores the first fully visible row, the player state name and the current index in the
	 * activity's private preferences. commit writes before returning, so a following refresh or
	 * stop finds the values. Nothing is stored before onCreate has made the layout manager.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example on an empty list.
            // It is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                    	editor.putString("playerState", playlist.playerState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}	
	
	/**
	 * Picks the tint for the control bar. A value of -1 means the text color of the toolbar theme
	 * is used, and if there is no such theme the previous tint stays. The accent color is then
	 * taken from the theme, with the tint as fallback, and the play, pause and stop icons and the
	 * title and time texts get the tint.
	 */
	private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultThemeId));
                toolbarThemeColor = toolbarColor;
            }
        } else toolbarThemeColor = toolbarColor;
        toolbarAccentColor = toolbarThemeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
        }
        
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }		
	}	

	/**
	 * Builds the listening_to text for sharing. A titled item gets artist, album and year in
	 * parentheses, separated by commas, and a remote item also gets its URI. An untitled item
	 * falls back to its URI, and a null item gives an empty label. Example: title Song, artist A,
	 * no album, year 1999, remote uri u gives Song (A, 1999) u.
	 */
	private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;
                String trackArtist = item.artist;
                String labelText = trackTitle;
                String trackAlbum = item.album;
                String trackYear = item.year;
                hasArtist = trackArtist != null && trackArtist.length() > 0;
                hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    labelText += " (";
                    if (hasArtist) {
                        labelText += trackArtist;
                        if (hasAlbum) {
                            labelText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            labelText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        labelText += trackAlbum;
                        if (hasYear) {
                            labelText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        labelText += trackYear;
                    }
                    labelText += ")";
                }
                trackTitle = labelText;
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                trackLabel = trackTitle;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the write settings screen, request 50. If the permission is now
		// held, the parked ringtone request continues; otherwise it is dropped. The decision rests
		// on canWriteSettings alone, not on resultCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					startRingtoneSet(pendingType, pendingItemId);
				}
			} else {
	            pendingType = -1;
	            pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	

	/**
	 * Shows pause while this screen's playlist is playing and play otherwise. A service playing
	 * another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into its layout when the base class triggers the delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when the service is known and holds this playlist. The service receiver and the
	 * previous and next buttons are gated by it.
	 */
	private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	@Override
	public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the tapped
        // row plays and a Play analytics event is logged.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264547");
    }	

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
	            menu.setHeaderTitle(item.title);
	            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
            if (ringtoneAllowed && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
	private static String getEventName() {
        // Lowercases the category and appends _event, which gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        // An id of -1 marks items this menu did not build, so the base class handles them.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Group 1 is the phone ringtone. Without the write settings permission, the request is
            // parked in pendingType and pendingItemId and resumed from onActivityResult.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }	                
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }	                
            // Group 6 stores the row as pendingTrack and opens dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        boolean isLive = trackItem.type.isLiveStream();
                        pendingTrack = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Share text comes from buildTrackLabel, with the station name as the label when the
            // text is empty. A missing item or playlist shows a toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
			        if (playlist != null) {
			            AudioItem audioItem = playlist.getItem(itemId);
			            if (audioItem != null) {
	                        String text = buildTrackLabel(audioItem);
	                        if (text.length() == 0) {
	                            text = getString(R.string.listening_to,
	                                    StationNames.getName(this, stationId));
	                        }
				            shareIntent = new Intent(Intent.ACTION_SEND);
				            shareIntent.setType("text/plain");
				            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
                    if (shareIntent != null) {
                    	startActivity(shareIntent);
	                }
                }	                    
	            break;
	        }
	        // Groups 14 and 15 both play the row and log a Play event.
	        case 14:
	        case 15: {
	            playTrack(itemId);
	            getEventName();
	            getActivityTitleForAnalytics();
	            Analytics.logEvent("Radio", "Play", "Radio264547");
	            return true;
	        }	
	        // Pause acts only when the row is the current track of the service on this playlist.
	        // Otherwise the item still counts as handled.
	        case 16: {
	            if (audioService != null && playlist != null &&
	                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
	                    playlist.isCurrentIndex(itemId)) {	
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);	
	                Intent intent = new Intent(audioService.getPauseAction(), null,
	                        this, audioService.getClass());
	                startService(intent);
	                return true;
	            }
	            break;
	        }
	        case 17: {
	            if (audioService != null && playlist != null &&
	                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
	                    playlist.isCurrentIndex(itemId)) {	 
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);	
	                Intent intent = new Intent(audioService.getStopAction(), null,
	                        this, audioService.getClass());
	                startService(intent);
	                return true;
	            }
	            break;
	        }
	        // Group 18 sets the row's saved progress to 0. Playback is stopped first only when the
	        // row is the one playing here, and the list is redrawn only when a reset happened.
	        case 18: {
	            boolean reset = false;
	            if (audioService != null && playlist != null) {
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
		                    playlist.isCurrentIndex(itemId)) {
                		audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
	                    audioService.stopPlayback();
	                	if (audioCacheService != null) {
	                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
		                }
		                reset = true;		                    
		            } else {
		                if (audioCacheService != null) {
		                    audioCacheService.updateProgress(playlist.getUri(itemId), 0);
		                    reset = true;
		                }	 
		            }
		            if (reset) {
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                }
	            }
	            break;
	        }
	        // Group 12 queues a download for items that are downloadable and not live. It uses the
	        // cache service directly when it is known, and otherwise sends a DOWNLOAD intent with
	        // autoplay off.
	        case 12: {
	            if (playlist != null) {
	                AudioItem trackItem = playlist.getItem(itemId);
	                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
		                if (audioCacheService != null) {
		                    audioCacheService.queueDownload(trackItem.uri);
		                } else {
			                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
			                        getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", trackItem.uri);
			                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
			                startService(intent);
			            }
	                }
	            }
	            break;
	        }
            // Group 11 downloads and then plays. A PendingIntent for the PLAY action carries the
            // row, player type, playlist id, manager prefix, optional title and a pending LOAD
            // intent for the saved playlist. This PendingIntent goes to the cache service with the
            // download, or travels as AUTOPLAY_INTENT in a DOWNLOAD intent.
            case 11: {
            	if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                        	playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264547_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio264547_PlaylistManager.createLoadIntent(this, "Radio264547_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, 
                                RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playPendingIntent);
		                    } else {
	                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPendingIntent);
	                            startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264547");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
	                }
                }
                break;
            }	                
	        // Group 13 cancels a download only through a known cache service; with none known it
	        // does nothing.
	        case 13: {
	            if (playlist != null && audioCacheService != null) {
	                AudioItem trackItem = playlist.getItem(itemId);
	                if (trackItem != null) {
	                    audioCacheService.cancelDownload(trackItem.uri);
	                }
	            }
	            break;
	        }
	        // Group 19 deletes the cached item, through the cache service when it is known and
	        // otherwise through a DELETE intent.
	        case 19: {
	            if (playlist != null) {
	                AudioItem trackItem = playlist.getItem(itemId);
	                if (trackItem != null) {
		                if (audioCacheService != null) {
		                    audioCacheService.deleteItem(trackItem.uri);
		                } else {
		                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", trackItem.uri);
		                    startService(intent);
		                }
	                }
	            }
	            break;
	        }
	        default:
	            return super.onContextItemSelected(item);
	    }
	    return true;
	}

	/**
	 * Returns true for any phone type other than none, and also when the telephony service is
	 * unavailable.
	 */
	private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE); 
        } else return true;		
	}	
	
	/**
	 * Hands the item to SetRingtoneService after these checks: external storage is mounted, a
	 * playlist and the item exist, the item is not a live stream, and for the ringtone type the
	 * phone type is not none. Each failed check shows its own toast. The playlist folder goes
	 * along with the item and the type.
	 */
	private void setRingtone(int menuItemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needed no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }		
	}	

	/**
	 * Parks the request, then asks the user. OK opens the system's write settings screen for this
	 * package with request code 50. Cancel, any other button or dismissing the dialog drops the
	 * parked request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int menuItemIndex) {
        pendingType = ringtoneType;
        pendingItemId = menuItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
	}
	
	/**
	 * Second stage after the write settings check: it checks the storage write permission. Without
	 * it, either a rationale dialog or the system prompt appears, with the group number 1 to 3 as
	 * the request code so that onRequestPermissionsResult knows which sound to set. With it, the
	 * sound is set at once and the parked request is cleared.
	 */
	private void startRingtoneSet(int ringtoneType, int menuItemIndex) {
        pendingType = ringtoneType;
        pendingItemId = menuItemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Radio264547.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingItemId = -1;
        }
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int grantResults[]) {
	    switch (requestCode) { 	                
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }                	                
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItemId = -1;
    }

	private void showPermissionDialog(String permissionExplanation,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener that switches on which. Back or a touch outside the
        // dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(permissionExplanation)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();	        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264547_activity_title);
        // Swaps the radio controls layout into the stub. setInflatedId(NO_ID) leaves the inflated
        // root with its own id, and a null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsPanel = musicControls.inflate();
            if (musicControlsPanel == null) {
            	musicControls.setVisibility(View.GONE);
            }
        }
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so the RecyclerView can skip a full
        // relayout when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo;
        // After rotation the saved flags and dialog texts return, and a saved pendingTrack counts
        // as a fetch in progress.
        if (savedInstanceState != null) {
        	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");            
        } else {
        	gettingTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a rotation does not replay it, and
            // a launch from a notification turns off plain autoplay.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = (savedInstanceState == null) && !fromNotification;
        if (!Radio264547_PlaylistManager.isLoading(this)) {
            // When the tracks hold a playlist to expand, the saved JSON is loaded instead of building
            // from resources directly. That path can fall back to expanding.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264547_track_types,
                    R.array.Radio264547_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no dialog shown or fetching, the max age is 86400000 ms (one day);
                // otherwise it is 0.
                long maxPlaylistAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio264547/radio_playlist_1041433_437239_264547";                
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio264547_track_files,
                        R.array.Radio264547_track_titles,
                        R.array.Radio264547_track_descriptions,
                        R.array.Radio264547_track_types);
	            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	            resourceExpander.shuffleMode = getPlaylistMode();
	            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
	            resourceExpander.id = getClass().getName();
	            // A non-expandable playlist is ready at once, so the adapter is filled now.
	            // Autoplay waits for onServiceConnected unless the service is already known.
	            playlist = resourceExpander.build();
	            refreshPlaylistAdapter();
	        }	            
        } else {
            // The manager is busy. Only a fresh launch recomputes the expandable flags, because
            // after rotation they were restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Radio264547_track_types,
                        R.array.Radio264547_track_files);
            }
            // A running expansion shows the spinner, which is deferred through refreshAnimating
            // until the menu exists.
            if (Radio264547_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        // Passing -1 makes applyToolbarTheme use the theme's text color until onToolbarSwatchReady
        // supplies a color.
        applyToolbarTheme(-1);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }        

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean selectHandled = false;		
		switch (itemId) {
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();  // Include shareable URLs when available
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                String messageText = shareMessage.length() == 0 ?
                        getString(R.string.listening_to, StationNames.getName(this, stationId)) :
                        shareMessage;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                selectHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                 Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                 setShuffleMode(shuffleMode, null);
                 break;
             }
             case R.id.shuffle_mode_on: {
                 Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                 setShuffleMode(shuffleMode, null);
                 break;
             }
             case R.id.repeat_mode_off: {
                 if (playlist != null) {
                	 Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                     setRepeatMode(repeatMode, null);
		             selectHandled = true;
		        }
		        break;
		    }
		    case R.id.repeat_mode_all: {
		         if (playlist != null) {
		        	  Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
             		  setRepeatMode(repeatMode, null);
		            selectHandled = true;
		         }
		         break;
		     }
             case R.id.repeat_mode_single: {
                 if (playlist != null) {
                	 Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     setRepeatMode(repeatMode, null);
                     selectHandled = true;
                 }
                 break;
             }
             case R.id.refresh: {
                 savePlaylistState();
                 expandPlaylist();
                 getEventName();
                 getActivityTitleForAnalytics();
			     Analytics.logEvent("Radio", "Refresh", "Radio264547");
			    selectHandled = true;
			    break;
			}
            // Only reports with a toast that there is no current track.
            case R.id.goto_current_track: {
                 Toast.makeText(this, R.string.no_current_track,
                         Toast.LENGTH_LONG).show();
                 selectHandled = true;
                 break;
            }
	        case R.id.stop: {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null,
	                    this, audioService.getClass());
	                startService(intent);
	            }
	            selectHandled = true;
	            break;
	        }	                
        }
        if (selectHandled) {
	        return true;
	    } else {
	        if (super.onOptionsItemSelected(item)) {
	            return true;
	        } else return false;
        }
    }	

	@Override
	protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerTextView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                dividerTextView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                dividerTextView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                dividerTextView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);                        
                        if (scrollView != null) {
                        	// The scroll is posted so it runs after the new description has been
                        	// laid out.
                        	scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerTextView != null) {
                        dividerTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        		
        else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // A stream that failed before, recorded in lastBadHtml, skips the query and
                    // shows the dialog with empty stream info.
                    if (isTrackChanged(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
	                        @Override
		                    public void onStreamInfo(StreamInfo streamInfo) {
		                        showTrackInfo(item, streamInfo);
		                    }

	                        @Override
		                    public void onError(String url, int code) {
		                        // A stream whose server has no info is not asked again.
		                        if (code == -3 || code == -1) {
		                            lastBadHtml = url;
		                        }
		                    }
		                });
		                pendingTask = streamInfoTask;
		                // Fetches stream info for this URL on a background task, and showTrackInfo
		                // receives the result.
		                streamInfoTask.execute(new String[] {item.uri});
	                } else {
	                    showTrackInfo(item, StreamInfo.empty());
	                }
	            } else {
	                pendingTrack = item;
	                TrackInfoListener trackInfoListener = new TrackInfoListener() {
		                @Override
			            public void onTrackInfo(TrackInfo info) {
			                if (info != null) {
			                    onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
			                } else {
			                    onTrackInfoLoaded(null, null, null, null);
			                }
			            }

			            // Shared by the success and null paths. A null TrackInfo leaves title,
			            // album, artist and year null, so the dialog shows the no-title text and
			            // the description.
			            public void onTrackInfoLoaded(final String title, final String album,
			                    final String artist, final String year) {
			                pendingTask = null;
			                pendingTrack = null;
			                if (handler != null) {
			                    handler.post(new Runnable() {
				                    @Override
					                public void run() {
					                    removeDialog(3);
					                    trackInfoTitle = title;
					                    trackInfoAlbum = album;
					                    trackInfoArtist = artist;
					                    trackInfoYear = year;
					                    trackInfoShoutcast = "";
					                    trackInfoDescription = item.description;
					                    trackInfoScrollY = 0;
					                    showingTrackInfo = true;
					                    showDialog(2);
				                    }
				                });
				            }
				        }
				    };
                    // Assets are opened by path, with the playlist folder prepended when it is not
                    // empty. An asset that fails to open falls back to showTrackInfo with empty
                    // stream info.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String path = item.uri;
		                    String folder = playlist != null ? playlist.folder : null;
		                    if (folder != null && !"".equals(folder)) {
		                        path = folder + "/" + path;
		                    }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
		                    assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
		                } catch (IOException e) {
		                 	e.printStackTrace();
		                 	pendingTask = null;
		                 	pendingTrack = null;
		                 	if (handler != null) {
			                    handler.post(new Runnable() {
				                    @Override
				                    public void run() {
				                        showTrackInfo(item, StreamInfo.empty());
			                        }
			                    });
		                    }
		                }
                    } else {
                        // Any other item is read from its URI on a background task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No pending track, so the progress dialog is removed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView because onPrepareDialog fills it on every
                // show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            showingTrackInfo = false;
	                        }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case 3: {
            	ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    if (pendingTask != null) {
		                    pendingTask.cancel(true);
			                pendingTask = null;
			                pendingTrack = null;
			                removeDialog(3);
		                }
		            }
		        });
		        return dialog;
            }
        }
		return super.onCreateDialog(id);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);		
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);            	
	}

	@Override
	protected void onRestart() {
	    super.onRestart();

	    if (playlistExpandable) {
	        AdManager.refresh();
	        PlaylistStatus status = Radio264547_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000L);
	        }
	    }
	}	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * True for any non-null URL other than the last one whose stream info failed. Null gives
	 * false.
	 */
	private boolean isTrackChanged(String newTrackHtml) {
        return (newTrackHtml != null && !newTrackHtml.equals(lastBadHtml));
    }

	@Override
	protected void onStart(){
		super.onStart();
		sourceType = PodcastPreferences.getPlayerType(this);	
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts: state change, now playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }	        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }	            
        // Playlist manager replies: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Uses a service already known from an earlier bind; a new bind syncs again on connect.
        refreshPlaybackUi();
	}	

	/**
	 * Syncs the control bar with the service, and only when the service holds this playlist. The
	 * title is re-read only after the view cache was cleared, and the time shows the position or
	 * 0:00 when it is -1. While playing, the progress ticker is rescheduled one second out.
	 */
	private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String timeString = (position != -1 ?
                    TimeFormatter.format(position) :
                    "0:00");
                setCurrentTimeText(timeString);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callbacks first leaves one pending tick instead of a new one
                    // stacked on each refresh.
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
	
    /**
     * Records the text in statusText even when there is no title view, so the text is still saved
     * across rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Polls the service position once a second and reposts itself while the service plays, so the
     * polling ends by itself after a pause or stop. It posts on the seek bar when present and on
     * the time view otherwise, and onStop removes it from both.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    // Carries the current track and playback state over from the service's playlist to a newly loaded one.
    private void mergePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the current one but is the same playlist as
                // the new one, the current index is rebuilt. The old index is kept if it still
                // points at the service's current item; otherwise the item is searched by identity
                // and then by URI. An index that is not valid in the new list leaves its index
                // unchanged.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached unless the early return fired. The service then adopts newPlaylist, and
                // it does so also when it had no playlist at all.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. Loaded and expanded playlists arrive through the shared
         * slot and replace the current one, keeping its repeat mode and the resolved shuffle mode.
         * A failed load triggers an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Decided against the old playlist before it is replaced: true when the
                    // service has no playlist or has this same one.
                    if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio264547_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                	// Repeat is kept from the current playlist and shuffle comes from
                	// getPlaylistMode, so settings stored in the loaded file are overridden.
                	playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (samePlaylist) {
                    	// Gives the new playlist to the service again when the service had none or
                    	// had this one before.
                    	audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();    
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }                	                
                }
            } else if ("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so it is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                } 
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio264547_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergePlaylistState(playlist);
                    refreshPlaylistAdapter();
                    if (samePlaylist) {
                    	audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
            	// Stops the spinner even when the shared slot held no playlist.
            	stopRefreshAnimation();
            } else if ("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalroren.radio.al.alam.Radio264547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Parses the status name with PlaylistStatus.valueOf, so an unknown name throws
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
	}	

	/**
	 * Marks the row as current. If the adapter has an item there and the service is known, the
	 * service gets this playlist and a PLAY intent with the index. The title cache is cleared so
	 * the next refresh reads the new now playing text. Without a live connection the same intent
	 * is used to bind; with no service known, only the current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem adapterItem = (adapter != null) ? adapter.getItem(index) : null;
        if (adapterItem != null) {
	        if (audioService != null) {
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
	        	Intent intent = new Intent(audioService.getPlayAction(), null,
	                this, audioService.getClass());
	        	intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
	        	startService(intent);
	            trackTitleView = null;
		        if (!serviceBound) {
	                serviceBinding = true;
	                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	            } else {
                    refreshPlaybackUi();
	            }
	        }
		}
    }
	
    @Override
	protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio264547_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }	
        
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }	

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }	
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
		trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();		
	}	

	@Override
	protected void onToolbarSwatchReady(int defaultBackgroundColor,
			int defaultTextColor) {
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(defaultTextColor);		
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);		
	}

	/**
	 * Receives the results of SetRingtoneService; both actions are accepted and nothing more
	 * happens.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }		
	}	


	/**
	 * Reconciles the cache service's records with the playlist off the main thread and redraws the
	 * list when anything changed. For each row with a record, a cached flag is dropped unless
	 * downloads are allowed and the file exists. A finished download is marked cached or reset to
	 * NONE, queued items are queued again, and stale PLAYING or STREAMING marks become STOPPED.
	 * The service's current item is marked PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {	    
    	Radio264547 radio;
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean needRefresh = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean networkConnected = NetworkState.isDownloadAllowed();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                	boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingItem = (samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int count = radio.playlist.size();
                    // isCancelled is checked on every row, so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            // On another playlist, playingItem is AudioItem.empty(), so no row
                            // counts as current.
                            boolean isCurrent = audioItem.isSameAs(playingItem);
                            if (radio.audioCacheService.isAvailable(key)) {
                                CacheItem item = radio.audioCacheService.getItem(key);
                                if (item.cached) {
                                    if (!(networkConnected && radio.isCachedFileAvailable(item.fileName))) {
                                        radio.audioCacheService.markCached(key, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkConnected && radio.isCachedFileAvailable(item.fileName)) {
                                        radio.audioCacheService.markCached(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState status = item.state;
                                if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
	                                // A row still marked as playing but not the service's current
	                                // track is set to STOPPED.
	                                radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
		                            needRefresh = true;
                                }
                            }
                            // Runs for the current row whether or not it has a cache record.
                            if (samePlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    radio.audioCacheService.setItemStatus(key, radio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file state is reconciled, and playback marks
                    // are left alone.
                    int count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (radio.audioCacheService.isAvailable(key)) {
                                CacheItem item = radio.audioCacheService.getItem(key);
                                if (item.cached) {
                                    if (!(networkConnected && radio.isCachedFileAvailable(item.fileName))) {
                                        radio.audioCacheService.markCached(key, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkConnected && radio.isCachedFileAvailable(item.fileName)) {
                                        radio.audioCacheService.markCached(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
            	if (radio.playlist != null) {
            		AudioCacheService ac = radio.audioCacheService;
                }
            }
            return new Boolean(needRefresh);       
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean needRefresh = (Boolean) result;
            // Redraws only when a record changed and the task was not cancelled.
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
   }	
	
	public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts onto the controls, but only while the service holds this
         * playlist. A state change sets the buttons, the blinking time and the title, then redraws
         * the list. A position update sets the seek bar or time text, a now playing update sets
         * the title, and an error replaces the title with its message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows pause at once, starts the blink and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    	updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                        	blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }                            	
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                    	updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                        	blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                	    updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                    	    blinkTask.stop();
                        }
                        break;
                    }
                    // Stopped finds the seek bar, zeroes the time, shows play and blinks the time.
                    // A real title is blanked while a no_track title is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                    	    blinkTask.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Redraws every row so the play marks on the rows follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                	// A missing position extra counts as 0.
                	int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                	int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. If the service is stopped and the title is
                // not no_track, new text is replaced by an empty title.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


	@Override
	public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264547");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }                            
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist also ensures audioService is not null here.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
			        playlist.previous();
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
			        }       
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                } else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode comes from getPlaylistMode, so the saved preference decides the
                // toggle before the playlist field does.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                   	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
            	// A null repeat mode counts as OFF, so the first tap selects ONE_TRACK, then
            	// ALL_TRACKS, then OFF again.
            	Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
            	        playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				    case OFF: {
					    repeatMode = Playlist.RepeatMode.ONE_TRACK;
					    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					    break;
					}
					case ONE_TRACK: {
					    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					    break;
					}
					case ALL_TRACKS: {
					    repeatMode = Playlist.RepeatMode.OFF;
					    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					    break;
					}
				    default:
				        break;
				}
			}
		}
	}

	/**
	 * Collapses the spinner action view and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

	/**
	 * Expands the refresh item's action view as the spinner. When the menu is not built yet, the
	 * start is deferred through refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
	
	/**
	 * Accepts cache broadcasts and ignores them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here.
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist and stores it as REPEAT_MODE.
     * A non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reuses one short Toast and replaces its text, so repeated taps update the message on screen
     * instead of stacking toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);   
                toast.show();
            }
        }
    }

    /**
     * Sets shuffle on the shown playlist and separately on the service's playlist, which may be a
     * different object. It stores the mode as PLAYLIST_MODE, which getPlaylistMode prefers over
     * both.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Looks up the time view on first use; with no such view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
        
    }

    /**
     * True only when the cache service is known, the name is not empty and the file at the path
     * resolved by the service exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

	
	@Override
	protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        blinkTask.stop();
        super.onDestroy();
	}
}
