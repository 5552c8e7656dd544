/*
 * Shows one radio station's track list and drives playback through a bound AudioService, keeping
 * the buttons, elapsed time and title in step with that service's broadcasts. The list is either
 * built from resources or loaded, expanded and saved by Radio265013_PlaylistManager, which answers
 * through local broadcasts, and syncServicePlaylist hands each new list to the service. onCreate
 * starts loading or builds the list, onStart binds the service and registers the receivers,
 * onServiceConnected reconciles the two playlists and may auto-play, and onStop saves, unbinds and
 * unregisters. Long-press menus share a track or show its info, which background tasks fetch
 * behind a progress dialog.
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
 * The activity is its own click listener for the transport and mode buttons, and its own
 * item-click and context-menu listener for the AudioListAdapter rows, so every user action arrives
 * at a method of this class.
 */
public class Radio265013 extends AndromoActivity
		implements View.OnClickListener,
             AudioListAdapter.ItemClickListener,
             AudioListAdapter.ContextMenuListener {

	/*=============================================================================================
		Radio
	 *============================================================================================*/

	private static String getAnalyticsEvent() {
		// Lower-cases the literal "Radio", so the result is always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/*=============================================================================================
		Constants
	 *============================================================================================*/

	private static final String KEY_CURRENT_TRACK           = "currentTrack";
	/**
	 * Most of these keys name values in the Bundle that onSaveInstanceState writes and onCreate
	 * reads back. KEY_LIST_INDEX, KEY_PLAYER_STATE and the current-track key instead name entries
	 * in the activity's private preferences, which savePlaybackState writes and updateTrackList
	 * reads.
	 */
	private static final String KEY_GETTING_TRACK_INFO      = "GettingTrackInfo";
	private static final String KEY_LIST_INDEX              = "listIndex";
	private static final String KEY_NEED_REFRESH_ACTION     = "NeedRefreshAction";
	private static final String KEY_PLAYER_STATE            = "playerState";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";
	private static final String KEY_SHOWING_TRACK_INFO      = "ShowingTrackInfo";
	/**
	 * Key for lastBadHtml, the stream URL whose info request failed with a "no info" code, so the
	 * failure survives a restart.
	 */
	private static final String KEY_LAST_BAD_HTML           = "LastBad7Html";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_STATUS_TEXT             = "StatusText";
	private static final String KEY_TRACK_INFO_ALBUM        = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST       = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y     = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_TITLE        = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_YEAR         = "TrackInfoYear";

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog dialog API. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts the info fetch, because onPrepareDialog launches
	 * it.
	 */
	private static final int DIALOG_TRACK_INFO      = 2;
	private static final int DIALOG_GETTING_TRACK_INFO  = 3;

	/**
	 * Request codes passed to requestPermissions and kept in mPendingRequestCode. Each one maps to
	 * a ringtone type in handleStoragePermission and onRequestPermissionsResult.
	 */
	private static final int SET_AS_RINGTONE        = 1;
	private static final int SET_AS_NOTIFICATION    = 2;
	private static final int SET_AS_ALARM           = 3;

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE     = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	/**
	 * The values differ from the request codes: SET_AS_ALARM is 3 but RINGTONE_TYPE_ALARM is 4.
	 * Passing a request code where a type is expected makes getRingtoneTypeName throw.
	 */
	private static final int RINGTONE_TYPE_ALARM        = 4;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE      = 1;
	private static final int MENU_GROUP_NOTIFICATION  = 2;
	private static final int MENU_GROUP_ALARM         = 3;
	private static final int MENU_GROUP_SHARE         = 4;
	/**
	 * Group 6 offers track info. The groups 11 to 19 handled in onContextItemSelected are written
	 * there as literal numbers and have no named constant.
	 */
	private static final int MENU_GROUP_TRACK_INFO    = 6;

	/**
	 * Assigned to audioService.playerType whenever the activity hands the service a playlist, and
	 * put in play intents as the PLAYER_TYPE extra.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * 86,400,000 ms, which is 24 hours. It is the maximum age loadPlaylist sends on a normal start
	 * or restart; onCreate sends 0 instead when track info was on screen.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * The same file name is sent with load, save and expand requests, so all three work on one
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio265013_playlist.json";

	// Configuration

	// For context menu (long-press) options.
	private static final boolean CAN_SET_AS_RINGTONE       = false;
	private static final boolean CAN_SET_AS_NOTIFICATION_SOUND = false;
	private static final boolean CAN_SET_AS_ALARM          = false;
	/**
	 * These flags seed the *MenuEnabled fields. onCreateItemContextMenu checks the fields before
	 * adding an entry, and onContextItemSelected checks them again before acting, so with these
	 * values only Share is offered among the four.
	 */
	private static final boolean CAN_SHARE                 = true;

	// For action bar menu items
	// Set this to false to use only the options menu.
	private static final boolean CAN_SHARE_AS_ACTION = true;

	/**
	 * Keys in the named preferences file from getPrefs. They hold an enum name() that is read back
	 * with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE  = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE    = "REPEAT_MODE";

	/*=============================================================================================
		Members
	 *============================================================================================*/

	int                     stationIndex = -1;

	/**
	 * Set when playbackConnection connects and nulled only in onDestroy. After onStop unbinds, the
	 * field still points to the old service object while audioBound is false.
	 */
	private AudioService        		audioService;
	/**
	 * Set by cacheConnection when it connects; cacheFileExists and the cache menu actions fall
	 * back to plain service intents when it is null.
	 */
	private AudioCacheService     audioCacheService;
	/**
	 * The activity's model of the track list. Loaded or expanded lists replace it, and
	 * onServiceConnected swaps in the service's own instance when both describe the same playlist.
	 */
	private Playlist                playlist;

	/**
	 * Local, in-process broadcasts. The three receivers below are created and registered in
	 * onStart and unregistered and nulled in onStop, so a null field means not registered.
	 */
	private LocalBroadcastManager             	broadcastManager;
	private AudioServiceReceiver        audioServiceReceiver;
	private PlaylistManagerReceiver		  playlistManagerReceiver;
	private SetRingtoneReceiver					setRingtoneReceiver;

	/**
	 * Created in onCreate; many methods call getAdapter on it without a null check, so it has to
	 * exist before playlists or broadcasts arrive.
	 */
	protected RecyclerView               	recyclerView;
	protected LinearLayoutManager           	layoutManager;
	/**
	 * Toolbar swatch color that onToolbarSwatchReady applies as the controls background.
	 */
	private int                         toolbarColor;
	// -536870913 marks a color that has not been set yet
	private int                         contentColor = -536870913;
	private int                         accentColor = -536870913;
	/**
	 * Set when bindService is called, so that onStart does not bind a second time before the
	 * connection arrives. onStop clears it only when a bind had completed.
	 */
	private boolean                     bindPending = false;
	private boolean                     audioBound = false;
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean                     cacheBound;
	/**
	 * True only on a fresh start that was not launched from the notification. Consumed after the
	 * first chance to start track 0, whether or not playback started.
	 */
	private boolean                     autoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean                     retainedState;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable and is saved across restarts.
	 */
	private boolean                     needRefresh;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean                     progressWhenReady;
	/**
	 * Null whenever the menu has not been built or the refresh item was removed;
	 * startRefreshSpinner uses that null to defer the spinner.
	 */
	private MenuItem                    refreshItem;
	private boolean                     ringtoneMenuEnabled = CAN_SET_AS_RINGTONE;
	private boolean                     notificationMenuEnabled = CAN_SET_AS_NOTIFICATION_SOUND;
	private boolean                     alarmMenuEnabled = CAN_SET_AS_ALARM;
	private boolean                     shareMenuEnabled = CAN_SHARE;
	private boolean                     shareActionEnabled = CAN_SHARE_AS_ACTION;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on fresh creation;
	 * -1 means none. It takes precedence over autoPlay and is reset to -1 once used.
	 */
	private int                     autoPlayTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType                playbackMode = PlayerType.STREAM;

	private SeekBar                                            seekBar;
	private TextView                                     trackTitleView;
	private TextView                                    timeCurrentView;
	private ImageButton                                   playButton;
	private ImageButton                                  pauseButton;
	private ImageButton                                   stopButton;
	/**
	 * A single Toast that is reused, so a new message replaces the text of one still showing
	 * instead of queueing behind it.
	 */
	private Toast                                             toast = null;
	/**
	 * Visibility to apply on the next blink tick; it flips each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Neither task is started in this class. onStop cancels loadTask if one is set, and
	 * cacheConnection drops cacheLoadTask on disconnect.
	 */
	private TrackInfoLoader                   cacheLoadTask;
	private CacheSyncTask                    loadTask;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker        parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static flag, kept across instances for the life of the process.
	 */
	private static boolean                 firstRun = true;

	/**
	 * Created when the activity is constructed, so it posts to the main thread. Info-task
	 * callbacks use it to get back onto the UI thread before touching dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/*=============================================================================================
		Private methods
	 *============================================================================================*/

	private	ServiceConnection		playbackConnection = new ServiceConnection()
	{
		// Reconciles playlists once bound. When the service already holds a non-empty list that
		// isSamePlaylist with the activity's, the activity adopts the service's instance so the
		// current index and state agree. When the service holds nothing, it receives the
		// activity's list. A different non-empty list is left alone, so another station keeps
		// playing. Auto-play runs last.
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder carries a reference to the service; get() yields the service object used
			// for every later call.
			audioService = ( AudioService ) ( ( ServiceBinder )service ).serviceReference.get();
			audioBound = true;
			// Refreshes the UI before the playlists are reconciled; isPlaybackActive inside it
			// already compares the two lists.
			updatePlayerUi();
			if (audioService != null && isPlaybackActive()
			&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			// Both checks are needed: with no playlist yet, reconciliation waits for
			// PlaylistManagerReceiver, which calls syncServicePlaylist when the list arrives.
			if (playlist != null && audioService != null)
			{
				// Take over the service's playlist when it is the same one.
				Playlist serviceList = audioService.getPlaylist();
				// Null and empty are treated alike, and in both cases the activity's list is given
				// to the service.
				if (serviceList != null && serviceList.size() != 0)
				{
					// The adapter is switched to the same instance so rows show the service's
					// current index.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay( false );
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay( false );
				}
				// Computed after the hand-over above, so it is true whenever the service now holds
				// the activity's list.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist() );
				// A requested track wins over plain auto-play. It starts only if the service is
				// stopped, or paused on another list. Example: the service is paused on this
				// station, so samePlaylist is true and nothing starts; the request is still
				// consumed.
				if (autoPlayTrack >= 0)
				{
					if ( audioService.isStopped() ||
					   ( audioService.isPaused() && ! samePlaylist ) )
					{
						playTrack(autoPlayTrack);
					}
					// Both flags are cleared so the request is not repeated by updateTrackList or
					// a later reconnection.
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}
				if (autoPlay)
				{
					if ( audioService.isStopped() ||
					   ( audioService.isPaused() && ! samePlaylist ) )
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		// Only the flag changes; audioService keeps pointing to the old service object.
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			audioBound = false;
		}
	};

	private ServiceConnection				 	cacheConnection = new ServiceConnection()
	{
		// Selects the cache file first and then asks for the per-station cache to load; the order
		// is kept as written.
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = ( AudioCacheService ) ( ( ServiceBinder )service ).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.requestLoad( "Radio265013_cache.dat" );
		}

		// Clears the bound flag and drops cacheLoadTask; audioCacheService itself is not nulled.
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible, so the time flashes
	 * while paused. stopBlink stops the timer and forces the view visible so it cannot stay
	 * hidden.
	 */
	private	BlinkTimer blinkTask = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
		}
	} );

	// Updates the seek bar and the elapsed time once a second while playing.
	private Runnable progressTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing runs without a service, and the task does not reschedule itself, so the loop
			// ends.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none to report, and the time shows
					// 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position) );
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText( "0:00" );
					}

					// The task reschedules only while the service reports playing, so after a
					// pause or stop the loop ends by itself. updatePlayerUi starts it again.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( this, 1000 );
					}
				}
				else
				{
					// Without a seek bar the same loop runs on the time view.
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						setCurrentTimeText(TimeFormatter.format(position) );
					}
					else
					{
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Looks the view up lazily and caches it. When the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText( String timeText )
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = ( TextView ) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( timeText );
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the text
	 * and onCreate shows it again.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;
		if ( trackTitleView == null )
		{
			trackTitleView = ( TextView ) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private void startBlink()
	{
		if ( blinkTask != null )
		{
			blinkTask.start();
		}
	}

	/**
	 * Acts only once the time view has been found, because the point is to make that view visible
	 * again after blinking.
	 */
	private void stopBlink()
	{
		if ( blinkTask != null && timeCurrentView != null )
		{
			blinkTask.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Also looks up and caches the seek bar, then zeroes both the bar and the time text.
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null )
		{
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	/**
	 * Needs a bound cache service and a non-empty name, and the service turns the name into a path
	 * that is checked on disk. With no service the answer is false.
	 */
	private boolean cacheFileExists( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * A missing TelephonyManager counts as having phone service. The result is false only when the
	 * phone type is PHONE_TYPE_NONE, that is, a device with no phone radio.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray( R.array.activity_000_classes ); }
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable( this, "material" );  }

	/**
	 * With the menu built, the refresh item's action view is expanded at once. Otherwise
	 * progressWhenReady is set, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu build does not start a spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this activity's list. The title is refreshed only when
	 * trackTitleView is null, which playTrack and onStop arrange on purpose, so a running title is
	 * not overwritten on every call.
	 */
	private void updatePlayerUi()
	{
		if ( audioService != null && isPlaybackActive() )
		{
			if ( audioService.hasTrack() )
			{
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if ( audioService.isPlaying() && timeCurrentView != null )
				{
					// The pending copy is removed before posting, so exactly one progress loop
					// runs however often this is called.
					timeCurrentView.removeCallbacks( progressTask );
					timeCurrentView.postDelayed( progressTask, 1000 );
				}
			}
			else
			{
				setCurrentTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * holds this activity's list; for another station's playback, play stays visible.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean showPause = playing && isPlaybackActive();
		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setVisibility( ! showPause ? View.VISIBLE : View.GONE );
		}
		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	// Tracks

	private void updateTrackList()
	{
		// Creates the adapter with this station's row layout the first time and swaps the playlist
		// in afterwards. It then restores the scroll position saved by savePlaybackState and
		// applies the same auto-play rules as onServiceConnected.
		if ( recyclerView == null )
		{
			return;
		}
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio265013) );
		}
		else
		{
			AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Top visible row saved in onPause, or 0 when nothing was saved.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int topListIndex = prefs.getInt( KEY_LIST_INDEX, 0 );
			if (layoutManager != null)
				layoutManager.scrollToPosition(topListIndex);
		}
		// Without a bound service, auto-play waits for onServiceConnected.
		if ( playlist != null && audioService != null  )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist() );
				if ( audioService.isStopped() ||
				   ( audioService.isPaused() && ! samePlaylist ) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if ( autoPlay )
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist() );
				if ( audioService.isStopped() ||
				   ( audioService.isPaused() && ! samePlaylist ) )
				{
					playTrack( 0 );
				}
			}
			else
			{
				// No auto-play request is pending, so there is nothing to consume.
				return;
			}
			// Reached after either branch, so the fresh-start request is used at most once.
			autoPlay = false;
		}
	}

	/**
	 * Moves the playlist's cursor first, so the adapter and the service see the chosen row, and
	 * then sends the service a play action with the index. Example: a tap on row 2 sets current
	 * index 2 and sends TRACK_INDEX 2.
	 */
	private void playTrack( int trackIndex )
	{
		if ( playlist != null)
		{
			playlist.setCurrentIndex( trackIndex );
		}
		// The item comes from the adapter. When it has no item at that index, the method stops
		// after moving the cursor and playback is not started.
		AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ( item == null )
		{
			return;
		}
		if ( audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay( false );
			// Action and component both come from the bound service, so the intent reaches that
			// service class.
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			// Dropping the cached view makes updatePlayerUi look it up again and set the new
			// track's title.
			trackTitleView = null;

			// After onStop the service reference remains but the binding is gone, so it is rebuilt
			// here; onServiceConnected then refreshes the UI.
			if ( ! audioBound )
			{
				bindPending = true;
				bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * The PlaylistManager service does the loading. Its outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265013.PlaylistManager.action.LOAD",
				null, this, Radio265013_PlaylistManager.class );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265013.PlaylistManager.action.SAVE",
				null, this, Radio265013_PlaylistManager.class );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// The playlist is passed through a static holder rather than the intent, so it has to be
		// set before the service is started.
		Radio265013_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell with this station's path, id and modes and stores it in the
	 * manager. It then asks the manager to fill it from four parallel resource arrays and save
	 * afterwards. The spinner started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265013.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio265013_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio265013/radio_playlist_1041433_437239_265013";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The same id as the list onCreate builds from resources, so both routes describe the same
		// playlist.
		expander.id = getClass().getName();
		Radio265013_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265013_track_files );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265013_track_titles );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265013_track_descriptions );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265013_track_types);
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		// Saving is part of the expand request, so PLAYLIST_EXPANDED does not call savePlaylist
		// itself.
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);
		startRefreshSpinner();
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Without a service there is nothing to sync; onServiceConnected hands the list over once
		// bound.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// When the service's list still matches the activity's old one, the index transfer
				// is skipped and only the state is copied. Otherwise a list that is not the same
				// playlist makes the method return, leaving another station's playback untouched.
				if ( ! servicePlaylist.matches( playlist ) )
				{
					if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}
					// The service's own index is kept when it still points at the playing item.
					// Otherwise the playing item is searched for by identity and then by URI.
					// Example: the service is on index 4, but the new list has that item at 2, so
					// index 2 is used.
					int listIndex = servicePlaylist.getCurrentIndex();
					if ( listIndex == -1
					|| ! AudioItem.areSame( servicePlaylist.getItem( listIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							listIndex = newPlaylist.indexOf( item );
							if ( listIndex == -1 )
							{
								listIndex = newPlaylist.indexOfUri( item.uri );
							}
						}
						else
						{
							listIndex = -1;
						}
					}
					// An index that cannot be resolved (-1) leaves the new list's current index as
					// it was.
					if ( newPlaylist.isValidIndex( listIndex ) )
					{
						newPlaylist.setCurrentIndex( listIndex );
					}
				}
				// Inherit the service's state since they must be the same.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so the new list becomes the service's
			// list.
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = PLAYER_TYPE;
		}
	}

	// Ring tone

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		/**
		 * Recognizes the two result actions of SetRingtoneService and takes no action for either.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, a valid item exists, the
	 * item is not a live stream, then phone service. Each failure shows a long toast and sends
	 * nothing to SetRingtoneService.
	 */
	private void setAsRingtone( int trackIndex, int ringtoneType )
	{
		if ( Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState() ) )
		{
			AudioItem item = null;
			if ( playlist != null )
			{
				if ( playlist.isValidIndex( trackIndex ) )
					item = playlist.getItem( trackIndex );
				if ( item != null )
				{
					// Live streams have no file to install, so they are refused with the ringtone
					// type's name in the message.
					if ( item.type.isLiveStream() )
					{
						String description = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName( ringtoneType ) );
						Toast toast = Toast.makeText(
								this, description, Toast.LENGTH_LONG );
						toast.show();
						return;
					}
					// With a phone radio every type is allowed. Without one, only the
					// incoming-call ringtone is refused, and notification or alarm sounds still go
					// ahead through the else branch below.
					if ( hasPhoneService() )
					{
						Intent intent = new Intent( this,
								SetRingtoneService.class );
						intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder );
						intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType );
						startService( intent );
					}
					else if ( ringtoneType == RINGTONE_TYPE_RINGTONE )
					{
						// Wi-Fi only, can't use as incoming ringtone.
						Toast toast = Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG );
						toast.show();
						return;
					}
					else
					{
						// Same request as the phone branch, for the notification and alarm types.
						Intent intent = new Intent( this,
								SetRingtoneService.class );
						intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder );
						intent.putExtra( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType );
						startService( intent );
					}
				}
				else
				{
					Toast toast = Toast.makeText(
							this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG );
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG );
				toast.show();
			}
		}
		else
		{
			String description = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName( ringtoneType ) );
			Toast toast = Toast.makeText(
					this, description, Toast.LENGTH_LONG );
			toast.show();
		}
	}

	/**
	 * Turns a RINGTONE_TYPE_* value into its display name for toasts. Any other number, such as
	 * request code 3, throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int descriptionId;
		switch ( ringtoneType )
		{
			case RINGTONE_TYPE_RINGTONE:
			{
				descriptionId = R.string.ringtone;
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION:
			{
				descriptionId = R.string.notification_sound;
				break;
			}
			case RINGTONE_TYPE_ALARM:
			{
				descriptionId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType );
			}
		}
		return getString( descriptionId );
	}

	/**
	 * The code and index are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. There are three paths: explain and then ask, ask
	 * directly, or act at once when the permission is already granted.
	 */
	private void handleStoragePermission( int requestCode, int itemIndex )
	{
		mPendingRequestCode = requestCode;
		mPendingItemIndex = itemIndex;
		if ( ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
		!=
		   PackageManager.PERMISSION_GRANTED )
		{
			// True when the user has denied before; the request then waits until the dialog's OK
			// button is pressed.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// Show an explanation to the user *asynchronously* -- don't
				// block this thread waiting for the user's response! After the
				// user sees the explanation, try again to request the
				// permission.
				showConfirmDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Confirmed - request the permission.
										ActivityCompat.requestPermissions(Radio265013.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Do nothing.
										mPendingRequestCode = -1;
										mPendingItemIndex = -1;
										break;
									default:
										mPendingRequestCode = -1;
										mPendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingRequestCode = -1;
								mPendingItemIndex = -1;
							}
						} );
			}
			else
			{
				// No explanation needed; request the permission.  The callback
				// method gets the result of the request.
				ActivityCompat.requestPermissions(
						this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode );
			}
		}
		else
		{
			// Permission has already been granted.
			switch ( requestCode )
			{
				// Already granted, so each request code maps straight to its ringtone type.
				case SET_AS_RINGTONE:
					setAsRingtone( itemIndex, RINGTONE_TYPE_RINGTONE );
					break;
				case SET_AS_NOTIFICATION:
					setAsRingtone( itemIndex, RINGTONE_TYPE_NOTIFICATION );
					break;
				case SET_AS_ALARM:
					setAsRingtone( itemIndex, RINGTONE_TYPE_ALARM );
					break;
				default:
					break;
			}
			// The pending request is finished, so the slots go back to -1.
			mPendingRequestCode = -1;
			mPendingItemIndex = -1;
		}
	}

	/**
	 * On Android 6.0 and later, writing the ringtone setting needs the user to allow it on a
	 * system settings screen. OK opens that screen for this package with request code 50, and
	 * onActivityResult picks the flow up again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex ) {
		mPendingRequestCode = requestCode;
		mPendingItemIndex = itemIndex;
		// Show an explanation to the user *asynchronously* -- don't block this thread waiting
		// for the user's response! After the user sees the explanation, try again to request
		// the permission.
		showConfirmDialog( getString(
						R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Confirmed - request the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Targets this package's own entry on the write-settings screen.
								intent.setData(Uri.parse("package:"
										+ "com.dalroren.radio.al.alam"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Do nothing.
								mPendingRequestCode = -1;
								mPendingItemIndex = -1;
								break;
							default:
								mPendingRequestCode = -1;
								mPendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						mPendingRequestCode = -1;
						mPendingItemIndex = -1;
					}
				} );
	}

	/**
	 * The permission check exists only from API 23 (M); older versions allow the write without
	 * asking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value. Back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog (String message,
		DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// UI Request Codes

	private int mPendingRequestCode = -1;
	/**
	 * Request code and track index awaiting a permission answer; -1 in both means nothing pending.
	 * The permission result carries only the code, so the index is taken from here.
	 */
	private int mPendingItemIndex = -1;

	/**
	 * An empty grantResults array means the request was interrupted, and that counts as a denial.
	 * The pending slots are cleared after any code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case SET_AS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
				&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( mPendingItemIndex, RINGTONE_TYPE_RINGTONE );
				}
				break;
			}
			case SET_AS_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
				&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( mPendingItemIndex, RINGTONE_TYPE_NOTIFICATION );
				}
				break;
			}
			case SET_AS_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
				&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( mPendingItemIndex, RINGTONE_TYPE_ALARM );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}
		mPendingRequestCode = -1;
		mPendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used when the write-settings screen was opened. On return the permission
		// is checked again instead of relying on resultCode.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				// When settings may now be written, the flow continues to the storage permission
				// step with the stored code and index.
				if ( mPendingRequestCode != -1 && mPendingItemIndex != -1 )
				{
					handleStoragePermission( mPendingRequestCode,
							mPendingItemIndex);
				}
			}
			else
			{
				// Still not allowed, so the pending request is dropped.
				mPendingRequestCode = -1;
				mPendingItemIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	// Cache control

	final class CacheSyncTask
	extends AsyncTask< Void, Void, Boolean >
	{
		/**
		 * The activity whose playlist and services are read. It has to be assigned before execute,
		 * because doInBackground dereferences it without a null check.
		 */
		Radio265013 radio;

		/**
		 * Brings the cache service's per-URI records into line with the files on disk and the
		 * current playback. The result is true when any record changed, and onPostExecute then
		 * redraws the list. The loop checks isCancelled on each track so a cancel stops it early.
		 */
		@Override
		protected final Boolean doInBackground( Void... params )
		{
			boolean didSomething = false;
			if ( radio.playlist != null && radio.audioCacheService != null )
			{
				// When this is false, every cached file counts as missing below.
				boolean mediaAvailable = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if ( radio.audioService != null )
				{
					// Update download status in current playlist
					boolean samePlaylist = radio.playlist.isSamePlaylist( radio.audioService.getPlaylist() );
					// For another station's list, an empty item makes isSameAs false for every
					// row, so no row is treated as playing.
					AudioItem currentItem = ( samePlaylist ) ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = radio.playlist.size();
					for ( int i = 0; ( i < trackCount ) && ( ! isCancelled() ); ++i )
					{
						AudioItem item = radio.playlist.getItem(i);
						if ( item != null )
						{
							String providerUrl = item.uri;
							boolean isPlaying = item.isSameAs( currentItem );
							// Tracks the cache service does not know are skipped except for the
							// playing-state update below.
							if ( radio.audioCacheService.isAvailable( providerUrl ) )
							{
								CacheItem cacheItem = radio.audioCacheService.getItem( providerUrl );
								// A record marked cached whose file is gone is unmarked. A
								// DOWNLOADED record is marked cached if its file exists, or reset
								// to NONE if not.
								if ( cacheItem.cached )
								{
									// The cached file may have been deleted
									if ( ! ( mediaAvailable && radio.cacheFileExists( cacheItem.fileName ) ) )
									{
										radio.audioCacheService.markCached( providerUrl, false );
										didSomething = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( mediaAvailable && radio.cacheFileExists( cacheItem.fileName ) )
									{
										radio.audioCacheService.markCached( providerUrl, true );
									}
									else
									{
										radio.audioCacheService.setItemStatus(
												providerUrl, CacheItem.CacheState.NONE );
									}
									didSomething = true;
								}
								// Read from the same record, after the marks above were made
								// through the service.
								CacheItem.CacheState status = cacheItem.state;
								// Only queued, downloadable, non-live items go to the download
								// queue, and only when downloading is allowed.
								if ( downloadAllowed && status == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && ! item.type.isLiveStream() )
									{
										// Add to app download queue
										radio.audioCacheService.queueDownload( item.uri );
									}
								}
								else if ( ( status == CacheItem.CacheState.PLAYING
								|| status == CacheItem.CacheState.STREAMING )
								&& ( ! samePlaylist || ! isPlaying ) )
								{
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current item is set to STOPPED.
									radio.audioCacheService.setItemStatus(
											providerUrl, CacheItem.CacheState.STOPPED );
									didSomething = true;
								}
							}
							// The playing row is tagged STREAMING, PLAYING or PAUSED to match the
							// service. In any other service state the row is left unchanged.
							if ( samePlaylist && isPlaying )
							{
								CacheItem.CacheState status;
								if ( radio.audioService.isPlaying() )
								{
									if ( radio.audioService.isStreaming() )
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else if ( radio.audioService.isPaused() )
								{
									status = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								radio.audioCacheService.setItemStatus( providerUrl, status );
								didSomething = true;
							}
						}
					}
				}
				else
				{
					// Cache service is bound, but audio service is not started yet
					int trackCount = radio.playlist.size();
					// Without a service only the file-existence checks run; playback states are
					// not touched.
					for ( int i = 0; ( i < trackCount ) && ( ! isCancelled() ); ++i )
					{
						AudioItem item = radio.playlist.getItem( i );
						if ( item != null )
						{
							String providerUrl = item.uri;
							if ( radio.audioCacheService.isAvailable( providerUrl ) )
							{
								CacheItem cacheItem = radio.audioCacheService.getItem( providerUrl );
								if ( cacheItem.cached )
								{
									// The cached file may have been deleted
									if ( mediaAvailable && radio.cacheFileExists( cacheItem.fileName ) )
									{
										// The cached file is still there, so this track needs no
										// change.
										continue;
									}
									radio.audioCacheService.markCached( providerUrl, false );
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( mediaAvailable && radio.cacheFileExists( cacheItem.fileName ) )
									{
										radio.audioCacheService.markCached( providerUrl, true );
									}
									else
									{
										radio.audioCacheService.setItemStatus(
												providerUrl, CacheItem.CacheState.NONE );
									}
								}
								else
								{
									// Neither cached nor downloaded, so this track needs no
									// change.
									continue;
								}
								didSomething = true;
							}
						}
					}
				}
			}
			// Boxed to match the AsyncTask result type; onPostExecute unboxes it.
			return new Boolean( didSomething );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Boolean result )
		{
			// Skipped when cancelled or nothing changed, and also when the activity's list view is
			// gone.
			if ( ! isCancelled() && result.booleanValue()
			&& radio.recyclerView != null )
			{
				// Cache info probably changed for the current list
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Messages

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service is playing this activity's list, so
		 * another station's playback never changes this screen.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( ! isPlaybackActive() )
				return;

			if ( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action) )
			{
				String state = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.STATE" );
				intent.getIntExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0 );

				// The extra has to hold one of the PlaybackState names. valueOf throws
				// IllegalArgumentException for other text and NullPointerException for a missing
				// extra.
				switch ( AudioService.PlaybackState.valueOf(state) )
				{

					// Preparing already shows the pause button and a zeroed time, before playback
					// actually starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlink();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					}

					case Stopped:
					{
						// Clear the seek bar and the current time
						resetSeekBar();
						updatePlayPauseButtons( false );
						stopBlink();
						// The title is cleared on stop unless it already shows the no-track text.
						if ( statusText != null && ! statusText.equals( getString(R.string.no_track )) )
						{
							setTrackTitle( "" );
						}
						break;
					}

					// updatePlayerUi restarts the progress loop and stopBlink ends the paused
					// flashing.
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons( true );
						stopBlink();
						break;
					}

					// Paused starts the blinking elapsed time; playing, preparing or stopping ends
					// it.
					case Paused:
					{
						updatePlayPauseButtons( false );
						startBlink();
						break;
					}

					default:
						break;
				}
				// Rows show per-track state, so the whole list is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action) )
			{
				// The position goes to the seek bar when there is one and to the time text in both
				// cases.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0 );
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra( "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0 );
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String message = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT" );
				// A missing or empty text shows the no-track string.
				if ( message == null || message.length() == 0 )
				{
					message = getString( R.string.no_track );
				}
				else if ( audioService != null
				&& audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					// While stopped, real text is blanked unless the no-track text is showing.
					// Example: stopped with title "Song" gives "", but with the no-track text it
					// shows the new message.
					if ( statusText != null
					&& ! statusText.equals( getString( R.string.no_track) ) )
					{
						message = "";
					}
				}
				setTrackTitle( message );
			}
			else if ( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action) )
			{
				// A missing message leaves the current title as it is.
				String message = intent.getStringExtra( "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		/**
		 * Handles the manager's replies. A loaded or expanded list replaces the activity's list,
		 * keeps the old repeat mode, takes the stored shuffle mode, and goes to the service and
		 * the adapter. A failed load falls back to expanding from resources.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed before playlist is replaced, because it compares the service's list
				// with the activity's old list. It is true when the service has no list or the
				// same one.
				boolean fromActivity = ( audioService != null
				&& ( audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSamePlaylist(playlist) ) );
				// Repeat mode is kept from the activity's previous list, and shuffle mode comes
				// from getPlaylistMode, overriding whatever the loaded file held.
				Playlist.RepeatMode repeatMode = ( playlist != null && playlist.repeatMode != null )
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the result back through its static holder, not the broadcast.
				Playlist modelPlaylist = Radio265013_PlaylistManager.getCurrentPlaylist();
				if (modelPlaylist != null)
				{
					playlist = modelPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync runs before updateTrackList, so the service holds the new list by
					// the time auto-play checks compare the two.
					syncServicePlaylist(playlist);
					updateTrackList();
					// Writes the loaded list back through the manager with the modes just applied.
					savePlaylist();
					// Hands the list to the service even when syncServicePlaylist returned early.
					if (fromActivity) {
						// Playlist collected by activity in background should go to Service too
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					updatePlayerUi();
					if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No usable stored list, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				// Same hand-over as for a loaded list, without an extra save, because the expand
				// request already asked for one.
				boolean fromActivity = ( audioService != null
				&& ( audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSamePlaylist(playlist) ) );
				Playlist.RepeatMode repeatMode = ( playlist != null && playlist.repeatMode != null )
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist modelPlaylist = Radio265013_PlaylistManager.getCurrentPlaylist();
				if (modelPlaylist != null)
				{
					playlist = modelPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (fromActivity) {
						// Playlist collected by activity in background should go to Service too
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				// Runs whether or not a list came back, so the spinner never stays on after an
				// expansion reply.
				stopRefreshSpinner();
			}
			else if ( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{
			}
			else if ( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				String statusName = intent.getStringExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					// The extra has to hold a PlaylistStatus name. Only an expansion error needs
					// work here, which is stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one track. Title with extras gives "Title (Album, Artist, Year)",
	 * skipping empty parts; for example, an album of "A", an artist of "B" and no year give "Song
	 * (A, B)". Remote items get " " and their URI appended. Without a title the URI alone is used,
	 * and the result is always wrapped in the listening_to format.
	 */
	private String buildNowPlayingText( AudioItem track )
	{
		String trackText = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0 )
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Only remote items add their URI, because a local file path would mean nothing to
				// the recipient.
				if (track.isRemote())
					trackText = ((title.length() > 0) ? title + " " : title) + track.uri; // Also share the item's address
				else
					trackText = title;
			}
			else
			{
				String text = track.uri;
				if (text != null && text.length() > 0)
					trackText = track.uri;
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * State of the track-info dialog. It is saved in onSaveInstanceState and restored in onCreate,
	 * so the dialog can be rebuilt after a restart.
	 */
	boolean mShowingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is in progress and is saved so
	 * it restarts after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Can be called from a task callback, so the task references are cleared at once and all
	 * dialog work is posted to the main thread. Stream info adds the current song to the title and
	 * builds status, listener and bitrate lines. Artist, album and year are blank for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String metadata;
					// Null and the shared empty StreamInfo both mean no stream info, and then only
					// the item's own title and description are shown.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// The song title goes after a blank line. Example: "Station" and "Song"
						// give "Station", an empty line, then "Song".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online.
						metadata = (info.status != 0) ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						metadata += lineSeparator + getString(
								R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						metadata += lineSeparator + getString(
								R.string.metadata_peak_listeners, info.peakListeners);
						metadata += lineSeparator + getString(
								R.string.metadata_max_listeners, info.maxListeners);
						metadata += lineSeparator + getString(
								R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						metadata = "";
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog so onPrepareDialog fills the dialog's fields.
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ));
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio265013_activity_title );
	}

	/**
	 * -1 means no swatch color, and then the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady( int rgbColor, int hslColor ) {
		if ( rgbColor != -1 )
		{
			toolbarColor = rgbColor;
			LinearLayout controls = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColors( hslColor);
	}

	/**
	 * With -1, the text color of the toolbar theme is used when that theme attribute resolves;
	 * otherwise contentColor keeps its earlier value. Buttons are tinted with SRC_IN, so only
	 * their shapes take the color.
	 */
	private void applyThemeColors(int hslColor)
	{
		// Default view color scheme
		if ( hslColor == -1 )
		{
			int contrastTheme = ThemeUtils.getThemeResId(
					this, R.attr.toolbar_theme );
			if ( contrastTheme != 0 )
			{
				hslColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, contrastTheme ) );
				contentColor = hslColor;
			}
		}
		else
		{
			contentColor = hslColor;
		}
		// The accent falls back to the content color when no toolbar theme resolves.
		accentColor = contentColor;
		int contrastTheme = ThemeUtils.getThemeResId(
				this, R.attr.toolbar_theme );
		if ( contrastTheme != 0 )
		{
			accentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, contrastTheme ), contentColor );
		}
		ImageView imageView = ( ImageView ) findViewById(R.id.play );
		if ( imageView != null )
		{
			imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = ( ImageView ) findViewById(R.id.pause );
		if ( imageView != null )
		{
			imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = ( TextView ) findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( contentColor );
		}
		textView = ( TextView ) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( contentColor );
		}
		imageView = ( ImageView ) findViewById( R.id.stop );
		if ( imageView != null )
		{
			imageView.setColorFilter( contentColor, PorterDuff.Mode.SRC_IN );
		}

	}

	/**
	 * True for a non-null URL other than the last one whose stream server reported no info. It
	 * gates a new StreamInfoTask for live streams.
	 */
	private boolean hasChangedHtml( String htmlUrl )
	{
		return htmlUrl != null && ! htmlUrl.equals( lastBadHtml );
	}

	/**
	 * Declared volatile so a write from a task callback on any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	@Override
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// The manager has to exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		int toolbarName = R.string.Radio265013_activity_title;
		setToolbarTitle( toolbarName );

		// The controls are inflated from a stub. Setting NO_ID lets the inflated layout keep its
		// own view ids, which the button lookups below rely on.
		ViewStub viewStub = ( ViewStub ) findViewById( R.id.music_controls );
		if ( viewStub != null )
		{
			viewStub.setLayoutResource( R.layout.radio_controls );
			viewStub.setInflatedId( View.NO_ID );
			View view = viewStub.inflate();
			if ( view == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}
		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null )
		{
			stopButton = ( ImageButton ) findViewById( R.id.stop );
		}
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}
		// Layout setup has to happen before updateTrackList sets an adapter or scrolls.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info was showing or being fetched before the restart
		boolean restoringTrackInfo;
		// Restores the dialog and status state saved by onSaveInstanceState.
		if ( savedInstanceState != null )
		{
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO );
			mShowingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString( KEY_LAST_BAD_HTML );
			// A non-null pending item means a fetch was running, which counts as showing track
			// info for the load below.
			pendingItem = ( AudioItem ) savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
			if ( pendingItem != null )
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );
			statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
			if ( statusText != null )
				setTrackTitle( statusText );
			progressWhenReady = savedInstanceState.getBoolean( KEY_START_PROGRESS_WHEN_READY );
			needRefresh = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null )
		{
			// Read only on fresh creation, so a rotation does not start the track again.
			autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// No auto-play after a restart, or when opened from the playback notification.
		autoPlay = ( savedInstanceState == null && ! fromNotification );

		// When the manager is idle, an expandable list is loaded from the saved file, with age
		// limit 0 while track info is involved. A fixed list is built at once from the resource
		// arrays and shown. When the manager is busy, its reply comes later through
		// PlaylistManagerReceiver.
		if (! Radio265013_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Radio265013_track_types,R.array.Radio265013_track_files );
			if ( playlistExpandable )
			{
				needRefresh = true;
				loadPlaylist( ( ! mShowingTrackInfo && ! restoringTrackInfo )
						? MAX_PLAYLIST_AGE_MILLISECS : 0L );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio265013/radio_playlist_1041433_437239_265013";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio265013_track_files,
						R.array.Radio265013_track_titles,
						R.array.Radio265013_track_descriptions,
						R.array.Radio265013_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		}
		else
		{
			// After a restart these flags were restored from the Bundle, so they are computed only
			// on fresh creation.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Radio265013_track_types,R.array.Radio265013_track_files );
				needRefresh = playlistExpandable;
			}
			// Shows the spinner for an expansion that is already running.
			if ( Radio265013_PlaylistManager.isExpanding(this) )
			{
				startRefreshSpinner();
			}
		}

		// So that volume will work properly before playback starts.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ));

		// The rotation at creation is recorded in displayRotation.
		Display display = ( ( WindowManager ) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}
	private int displayRotation = -1;
	private boolean playlistExpandable;

	@Override
	public final void onItemClick( int trackIndex )
	{
		// Negative indexes from the adapter are ignored.
		if ( trackIndex < 0 )
		{
			return;
		}
		playTrack( trackIndex );
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Radio", "Play", "Radio265013" );
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group, and
	 * onContextItemSelected decodes both. An invalid index gives a menu with no entries.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int trackIndex )
	{
		if ( playlist != null && playlist.isValidIndex( trackIndex ) )
		{
			AudioItem item = playlist.getItem( trackIndex );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( MENU_GROUP_TRACK_INFO,
						trackIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry also needs a phone radio.
			if ( ringtoneMenuEnabled && hasPhoneService() )
			{
				menu.add( MENU_GROUP_RINGTONE,
						trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add( MENU_GROUP_NOTIFICATION,
						trackIndex, 0, R.string.audio_context_menu_notification_sound );
			}
			if (alarmMenuEnabled)
			{
				menu.add( MENU_GROUP_ALARM,
						trackIndex, 0, R.string.audio_context_menu_alarm_sound );
			}
			if (shareMenuEnabled)
			{
				menu.add( MENU_GROUP_SHARE,
						trackIndex, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		Intent intent;

		int trackIndex = menuItem.getItemId();
		// An id of -1 carries no track index, so the superclass handles it.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch(menuItem.getGroupId() )
		{
			case MENU_GROUP_RINGTONE:
			{
				if ( ringtoneMenuEnabled )
				{
					// Settings permission first, then storage. Both detours keep the index in the
					// pending slots, so the action resumes after the user answers.
					if ( canWriteSettings() )
					{
						handleStoragePermission( SET_AS_RINGTONE, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( SET_AS_RINGTONE, trackIndex );
					}
					return true;
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION:
			{
				if ( notificationMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						handleStoragePermission( SET_AS_NOTIFICATION, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( SET_AS_NOTIFICATION, trackIndex );
					}
					return true;
				}
				break;
			}
			case MENU_GROUP_ALARM:
			{
				if ( alarmMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						handleStoragePermission( SET_AS_ALARM, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( SET_AS_ALARM, trackIndex );
					}
					return true;
				}
				break;
			}
			case MENU_GROUP_SHARE:
			{
				if ( shareMenuEnabled )
				{
					intent = null;
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( trackIndex );
						if ( item != null )
						{
							String trackText = buildNowPlayingText( item );
							// An empty track text falls back to the station's name.
							if (trackText.length() == 0)
								trackText = getString(R.string.listening_to, StationNames.getName( this, stationIndex));

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, trackText );
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG );
						toast.show();
					}
					if ( intent != null )
					{
						startActivity( intent );
						return true;
					}
				}
				break;
			}

			// Only records the item and shows the progress dialog. onPrepareDialog starts the
			// actual fetch when the dialog appears.
			case MENU_GROUP_TRACK_INFO:
			{
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if ( item != null )
					{
						item.type.isLiveStream();
						pendingItem = item;
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;
			}

			// Downloads the track and plays it when done. A play PendingIntent carrying the index,
			// playlist id and manager prefix goes with the download, together with a load
			// PendingIntent so the playlist can be reloaded first.
			case 11:
			{
				// Download, then play when done
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if ( item != null && item.isDownloadable()
					&& ! item.type.isLiveStream() )
					{
						// A fresh request code keeps this PendingIntent separate from earlier ones
						// that would otherwise compare equal.
						int playRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent( "com.dalroren.radio.al.alam.audio.action.PLAY",
								null, this, AudioService.class );
						playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex );
						playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE );
						if ( currentPlaylist != null )
						{
							playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
									currentPlaylist.id );
						}
						playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio265013_PlaylistManager.getActionPrefix() );
						if ( title != null && ! title.isEmpty() )
						{
							playIntent.putExtra( "com.dalroren.radio.al.alam.extra.TITLE", title );
						}
						Intent loadIntent = Radio265013_PlaylistManager.createLoadIntent( this,
								PLAYLIST_FILENAME );
						playIntent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent pendingEvent = PendingIntent.getService( this, playRequestCode, playIntent, 0 );
						if ( pendingEvent != null )
						{
							// Without a bound cache service the same request goes as a DOWNLOAD
							// intent with autoplay set.
							if ( audioCacheService != null )
							{
								audioCacheService.download( item.uri, false,
										true, pendingEvent );
							}
							else
							{
								Intent autoplayIntent = new Intent( "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								autoplayIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI",
										item.uri );
								autoplayIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY",
										true);
								autoplayIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
										pendingEvent );
								startService(autoplayIntent);
							}
						}
						else
						{
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent( "Radio", "Play", "Radio265013" );
						return true;
					}
				}
				break;
			}

			// Queues a download without playing, for downloadable non-live tracks only.
			case 12:
			{
				// Download only
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if ( item != null && item.isDownloadable()
					&& ! item.type.isLiveStream() )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.queueDownload( item.uri );
						}
						else
						{
							Intent downloadIntent = new Intent( "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI",
									item.uri );
							downloadIntent.putExtra( "com.dalroren.radio.al.alam.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without one the selection falls through to
			// the final return.
			case 13:
			{
				// Cancel a download
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if ( item != null )
					{
						audioCacheService.cancelDownload( item.uri );
						return true;
					}
				}
				break;
			}

			// Both groups just play the track, the same as a row tap.
			case 14:
			case 15:
			{
				playTrack( trackIndex );
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Radio", "Play", "Radio265013" );
				return true;
			}

			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16:
			{
				// Pause the current track
				if ( audioService != null && playlist != null
				&& playlist.isSamePlaylist( audioService.getPlaylist() )
				&& playlist.isCurrentIndex( trackIndex ) )
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay( false );
					intent = new Intent( audioService.getPauseAction(), null,
							this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;
			}

			case 17:
			{
				// Stop the current track
				if ( audioService != null && playlist != null
				&& playlist.isSamePlaylist( audioService.getPlaylist() )
				&& playlist.isCurrentIndex( trackIndex ) )
				{
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay( false );
					intent = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;
			}

			// On the playing row, playback stops before the saved progress is zeroed. On another
			// row, only the progress is zeroed, and that needs the cache service.
			case 18:
			{
				// Reset the track's progress
				if ( audioService != null && playlist != null )
				{
					boolean needUpdate = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() )
					&& playlist.isCurrentIndex( trackIndex ) )
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						if ( audioCacheService != null )
						{
							audioCacheService.updateProgress( playlist.getUri( trackIndex ), 0 );
						}
						needUpdate = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.updateProgress( playlist.getUri( trackIndex ), 0 );
						needUpdate = true;
					}
					if ( needUpdate )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Uses the bound cache service when available, otherwise a DELETE intent.
			case 19:
			{
				// Delete the cached file
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( trackIndex );
					if ( item != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteItem( item.uri );
						}
						else
						{
							Intent deleteIntent = new Intent( "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra( "com.dalroren.radio.al.alam.extra.FROM_URI",
									item.uri );
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			}
			default:
			{
				// Only unknown groups reach the superclass.
				return super.onContextItemSelected( menuItem );
			}
		}

		// Known groups that break without acting still return true here.
		return true;
	}

	/**
	 * A named preferences file, unlike getPreferences, which holds this activity's list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.dalroren.radio.al.alam.AudioActivity",
				MODE_PRIVATE );
	}

	/**
	 * Sources in order: the saved preference, the activity's list, the service, and then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = ( prefs != null ) ? prefs.getString( PREF_PLAYLIST_MODE, null ) : null;
		Playlist.ShuffleMode shuffleMode =
				( savedMode != null ) ? Playlist.ShuffleMode.valueOf( savedMode ) : null;
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				return playlist.shuffleMode;
			}
			if ( audioService != null )
			{
				return audioService.getShuffleMode();
			}
								shuffleMode =
										Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 for an empty or partly visible list becoming 0,
	 * plus the list's state and index. commit writes synchronously, before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topListIndex == -1) {
				topListIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, topListIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holding the same playlist as this activity; most UI
	 * updates depend on it.
	 */
	private boolean isPlaybackActive()
	{
		return ( audioService != null && playlist != null &&
		playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its callback does not show a dialog for a destroyed
		// activity.
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag.
		retainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so updateTrackList can scroll back after
		// recreation.
		savePlaybackState();
		retainedState = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Runs each time a dialog is shown, including re-showing after a restart. The info dialog is
	 * filled from the trackInfo* fields, and showing the progress dialog starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				// trackInfoView exists only after onCreateDialog has built the dialog.
				if ( mShowingTrackInfo && trackInfoView != null )
				{
					TextView textView = ( TextView )
							trackInfoView.findViewById( R.id.title_text );
					if ( textView != null )
					{
						// An empty title shows the track_has_no_title string.
						String text = ( trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ) ?
								trackInfoTitle :
								getString( R.string.track_has_no_title );
						textView.setText( text );
					}
					View headingView = trackInfoView.findViewById( R.id.artist_heading );
					View lineView = trackInfoView.findViewById( R.id.artist_line );
					textView = ( TextView )
							trackInfoView.findViewById( R.id.artist_text );
					// Each optional section's heading, rule and text are hidden together when its
					// value is null or empty; the same pattern repeats for album, year, stream
					// info and description.
					if ( trackInfoArtist == null
					|| trackInfoArtist.length() <= 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					headingView = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					textView = ( TextView )
							trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum == null
					|| trackInfoAlbum.length() <= 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					headingView = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					textView = ( TextView )
							trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear == null
					|| trackInfoYear.length() <= 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = ( TextView )
							trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast == null
					|| trackInfoShoutcast.length() <= 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					headingView = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					textView = ( TextView )
							trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription == null
					|| trackInfoDescription.length() <= 0 )
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							final ScrollView scrollView = ( ScrollView )
									trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								// The scroll is posted so it runs after layout; scrolling before
								// the text is measured would have no effect.
								scrollView.post( new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Copied to a final local so the callbacks below keep this item even if
				// pendingItem changes.
				final AudioItem item = pendingItem;
				if ( item != null )
				{
					// Live streams query the stream server, unless that URL is known to have no
					// info, in which case the basic info is shown at once.
					if ( item.type.isLiveStream() )
					{
						if ( hasChangedHtml(item.uri) )
						{
							pendingItem = item;
							StreamInfoTask.TrackListener songTitleNotifier = new StreamInfoTask.TrackListener()
							{
								@Override
								public void onStreamInfo(final StreamInfo info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only codes -1 and -3 mean the server has no info for this
									// stream, so it is not asked again.
									if ( code == -1 || code == -3 )
									{
										lastBadHtml = url;
									}
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(songTitleNotifier);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
							break;
						}
						// Known bad stream page: show the item without stream info
						showTrackInfo(item, StreamInfo.empty());
						break;
					}
					// Regular tracks read embedded tags, from the packaged asset or from the
					// remote file.
					pendingItem = item;
					TrackInfoListener trackNotifier = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							// The callback clears the fetch state first and then posts the dialog
							// work to the main thread.
							pendingItem = null;
							infoTask = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// The tag title wins when present, otherwise the playlist
										// title is used. Stream info is blank for regular tracks.
										trackInfoTitle = ( info.title != null && info.title.length() > 0 )
												? info.title : item.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										mShowingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackNotifier);
						infoTask = assetInfoTask;

						try
						{
							AssetFileDescriptor fd;
							String assetName = item.uri;

							// Asset names are relative to the playlist's folder when it has one.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String folderPath = ( playlist != null ) ? playlist.folder : null;
							if ( folderPath != null && ! "".equals(folderPath ))
							{
								assetName = folderPath + "/" + assetName;
							}
							fd = getAssets().openFd( assetName );
							assetInfoTask.execute( new AssetFileDescriptor[] { fd } );
						}
						catch (IOException e)
						{
							// A missing asset still shows the dialog, with the item's own info.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if ( uiHandler != null )
							{
								uiHandler.post( new Runnable() {
									@Override
									public void run() {
										showTrackInfo( item, null );
									}
								} );
							}
						}
						break;
					}
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackNotifier);
					infoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.uri });
					break;
				}
				// No pending item, so the spinner is removed on a later main-thread turn instead
				// of while it is being prepared.
				if ( uiHandler != null )
				{
					uiHandler.post( new Runnable()
					{
						@Override
						public void run() {
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					} );
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog( this );
				progress.setMessage( getString(R.string.getting_track_info ));
				progress.setIndeterminate( true );
				// Cancelling the spinner cancels the fetch and forgets the item, so no info dialog
				// follows.
				progress.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if (infoTask != null)
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				return progress;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder(this)
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Both ways of closing clear the flag, so a restart does not bring
								// the dialog back.
								mShowingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								mShowingTrackInfo = false;
							}
						} )
						.create();
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's lists, then persists it so
	 * getPlaylistMode and later expansions use it. A null or empty confirmation means no toast,
	 * which is how the options menu calls it.
	 */
	private void setShuffleMode(
					Playlist.ShuffleMode shuffleMode,
					String confirmation )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PREF_PLAYLIST_MODE, shuffleMode.name() );
				editor.commit();
			}
		}
		if ( confirmation != null && confirmation.length() > 0 )
		{
			showToast( confirmation );
		}
	}

	/**
	 * The service gets the mode through its own setter; the activity's list and the preference are
	 * updated too.
	 */
	private void setRepeatMode(
					Playlist.RepeatMode repeatMode,
					String confirmation )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PREF_REPEAT_MODE, repeatMode.name() );
				editor.commit();
			}
		}
		if ( confirmation != null && confirmation.length() > 0 )
		{
			showToast( confirmation );
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saved only while a fetch is running; onCreate treats its presence as track info still in
		// progress.
		if ( pendingItem != null )
		{
			outState.putParcelable( KEY_GETTING_TRACK_INFO, pendingItem );
		}
		outState.putString( KEY_LAST_BAD_HTML, lastBadHtml );
		outState.putBoolean( KEY_SHOWING_TRACK_INFO, mShowingTrackInfo );
		// The scroll offset is read from the live dialog and saved only while the dialog shows.
		if ( mShowingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY) ;
			}
		}
		outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( KEY_START_PROGRESS_WHEN_READY, progressWhenReady );
		outState.putBoolean( KEY_NEED_REFRESH_ACTION, needRefresh );
		outState.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString( KEY_STATUS_TEXT, statusText );
	}

	private String statusText;

	@Override
	protected void onStart()
	{
		super.onStart();
		// Re-read on each start, so a change made elsewhere takes effect on return.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; bindPending covers the time before onServiceConnected
		// runs.
		if ( ! audioBound && ! bindPending )
		{
			bindPending = true;
			Intent intent = new Intent( "com.dalroren.radio.al.alam.audio.action.START",
					null, this, AudioService.class );
					intent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
							PLAYER_TYPE );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}
		// Receivers are registered in onStart, so broadcasts sent while the activity is stopped
		// are not delivered to it.
		if ( audioServiceReceiver == null )
		{
			IntentFilter audioServiceFilter = new IntentFilter( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.dalroren.radio.al.alam.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter );
			}
		}
		if ( setRingtoneReceiver == null )
		{
			IntentFilter setRingtoneFilter = new IntentFilter( "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET" );
			setRingtoneFilter.addAction( "com.dalroren.radio.al.alam.SetRingtoneService.ERROR" );
			setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneFilter );
			}
		}
		if ( playlistManagerReceiver == null )
		{
			IntentFilter playlistManagerFilter = new IntentFilter( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerFilter.addAction( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerFilter.addAction( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerFilter.addAction( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerFilter.addAction( "com.dalroren.radio.al.alam.Radio265013.PlaylistManager.broadcast.ERROR" );
			playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerFilter );
			}
		}
		// Brings the controls up to date before the service connects again.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, since that work already writes
		// the file.
		if ( playlistExpandable && ! Radio265013_PlaylistManager.isSavingOrExpanding(this) )
		{
			savePlaylist();
		}

		if ( loadTask != null )
		{
			loadTask.cancel( true );
			loadTask = null;
		}
		// Unbinds only a completed binding; a pending one stays marked pending.
		if ( audioBound )
		{
			unbindService( playbackConnection );
			audioBound = false;
			bindPending = false;
		}
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlink();
		if ( seekBar != null )
		{
			seekBar.removeCallbacks( progressTask );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.removeCallbacks( progressTask );
		}
		// Dropping the cached views makes the next updatePlayerUi look them up again and set the
		// title.
		trackTitleView = null;
    seekBar = null;

		// Also collapses the action view; a running expansion starts the spinner again in onCreate
		// or through progressWhenReady.
		stopRefreshSpinner();
	}

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int id = view.getId();
			// Play hands the activity's list to the service and plays its current index, or 0
			// without a list. Pause and stop go straight to the service.
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = PLAYER_TYPE;
					Intent intent = new Intent( audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE );
					startService( intent );

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Radio", "Play", "Radio265013" );
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					startService( new Intent( audioService.getPauseAction(), null,
							this, audioService.getClass() ) );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() ) );
				}
			}
			else if ( id == R.id.prev )
			{
				// While this list is playing, previous and next go through the service. Otherwise
				// they only move the list's cursor and redraw the rows.
				if ( isPlaybackActive() )
				{
					startService( new Intent( audioService.getPreviousAction(), null,
							this, audioService.getClass() ));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlaybackActive() )
				{
					startService( new Intent( audioService.getNextAction(), null,
							this, audioService.getClass() ));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles between the two modes, reading the current one from the same sources
				// getPlaylistMode uses.
				if ( getPlaylistMode() ==
								Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off) );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing list
				// or mode as OFF.
				switch ( playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF )
				{
					case OFF:
					{
						setRepeatMode(
										Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song) );
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(
										Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs) );
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(
										Playlist.RepeatMode.OFF,
								getString( R.string.repeat_is_off) );
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/*=============================================================================================
		Callbacks
	 *============================================================================================*/

	@Override
	protected void setContentView()
	{
		// Layout for this activity, supplied through the base class's content hook.
		setContentView( R.layout.audio_main );
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists refresh on restart. An EXPANDED status expands again, a SAVED
		// status reloads with the one-day age limit, and any other status does nothing.
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Radio265013_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED )
			{
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		// Share becomes an always-visible action with its icon, or is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the list can be refreshed, and a deferred spinner
		// request is replayed now that the item exists.
		if ( needRefresh )
		{
			refreshItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady )
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument variant with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{

			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG );
				toast.show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat options need a playlist; the shuffle options below apply even without
				// one.
				if ( playlist != null )
				{
					setRepeatMode(
									Playlist.RepeatMode.OFF,
							null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode(
									Playlist.RepeatMode.ALL_TRACKS,
							null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode(
									Playlist.RepeatMode.ONE_TRACK,
							null );
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(
								Playlist.ShuffleMode.SEQUENTIAL,
						null );
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(
								Playlist.ShuffleMode.SHUFFLE,
						null );
				break;
			}

			// Share text comes, in order, from the service's now-playing text plus the URI for
			// remote tracks, then the activity's current item, then the station name.
			case R.id.share:
			{
				String trackText = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					// The no-track placeholder is not shared as a title.
					if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						trackText = getString(R.string.listening_to, title );
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (trackText.length() > 0)
						{
							trackText = trackText + " ";
						}
						trackText = trackText + track.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem track = playlist.getCurrentItem();
					trackText = buildNowPlayingText(track);
				}
				if (trackText.length() == 0)
				{
					trackText = getString(R.string.listening_to, StationNames.getName( this, stationIndex));
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, trackText );
				startActivity( intent );
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Saves the list position before the list is rebuilt, so the same rows stay in
				// view.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Radio", "Refresh", "Radio265013" );
				handled = true;
				break;
			}

			default:
				break;
		}
		// Unhandled ids, and repeat options without a playlist, go to the superclass.
		if ( ! handled )
		{
			return super.onOptionsItemSelected( item );
		}
		return true;
	}
}
