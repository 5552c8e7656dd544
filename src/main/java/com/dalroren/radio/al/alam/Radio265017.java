/*
 * Shows one radio playlist in a list with a play, pause and stop bar, and drives playback through
 * a bound AudioService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded in the background by Radio265017_PlaylistManager. The manager
 * reports back through local broadcasts, and PlaylistManagerReceiver hands the result to the
 * service. AudioServiceReceiver and the two repeating runnables keep the title, elapsed time and
 * buttons in step with the service, but only while the service is playing this same playlist.
 * Binding and receiver registration happen in onStart and are undone in onStop, so service events
 * only reach the screen between those two calls. List rows carry a context menu that can share a
 * track, show its track info through two numbered dialogs, set it as a sound after a settings and
 * storage permission chain, or manage cache downloads.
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
 * Acts as the click listener for the control buttons and as both adapter listeners, and
 * refreshList passes this one instance three times into AudioListAdapter, so row taps and row
 * context menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Radio265017 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so it is shared by every instance of this activity, and it is consulted only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Last text passed to setTrackTitle, even when no title view was found. It is saved under
	 * "StatusText" and restored in onCreate, and the Stopped handling compares it with
	 * R.string.no_track to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. onStop and onServiceDisconnected
	 * leave it in place, so between a restart and the next connection it still points at the
	 * earlier binding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set just before bindService and reset in onStop, so onStart does not issue a second bind
	 * while the first connection is still on its way.
	 */
	private boolean serviceBindPending = false;
	/**
	 * Filled in with cacheBound by cacheServiceConnection. Code that reaches the cache checks this
	 * for null and falls back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Each receiver field is non-null exactly while the receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled with interruption and cleared in onStop, so a sync cannot outlive the visible
	 * activity.
	 */
	private CacheSyncTask syncTask;
	private TrackInfoLoader cacheHelper;

	/**
	 * Toolbar colours for the bottom bar. The text and tint colours start at a fixed ARGB value
	 * and are replaced by applyToolbarTheme.
	 */
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	private int toolbarTintColor = -536870913;

	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once, by
	 * whichever of refreshList and onServiceConnected first sees both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	private Playlist playlist;
	/**
	 * Whether the playlist is expanded in the background. needRefreshAction keeps the refresh menu
	 * item, and progressWhenReady records a progress request made before that menu item existed.
	 * All three survive rotation through the instance state.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	/**
	 * Station id passed to StationNames.getName when a share text would otherwise be empty.
	 */
	int shareFallbackId = -1;

	/**
	 * Gates for the ringtone, notification and alarm context menu entries. Only share starts
	 * enabled, so the ringtone, notification and alarm entries stay out of the menu unless these
	 * values change.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	private Toast toast = null;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Reloaded from PodcastPreferences in every onStart so a changed preference takes effect after
	 * returning to the activity.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track info dialog (id 2) is meant to be shown. The dialog's OK and cancel
	 * handlers clear it, and it is saved so the dialog is refilled after rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the system asks for a retained instance and cleared again in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Row to start playing automatically, taken from the "AutoPlayTrack" extra only on a fresh
	 * start. -1 means none, and it is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Pending sound request: the context menu group (1 ringtone, 2 notification, 3 alarm) and the
	 * playlist index. Both are -1 when nothing is pending, and they carry the user's choice across
	 * the system settings screen and the runtime permission dialog.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermResult = -1;

	/**
	 * Display rotation captured at creation, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Alternates on each blink tick so the elapsed time view toggles between visible and
	 * invisible.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity on its creating thread; later code uses it to defer dialog work
	 * until after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Views found lazily through findViewById. seekBar and trackTitleView are set back to null in
	 * onStop so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private static boolean enabledFlag = true;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo or the metadata listener and
	 * saved in the instance state so the dialog can be rebuilt after rotation. trackInfoScrollY is
	 * the description's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3); saved as
	 * "GettingTrackInfo" so the fetch can restart after rotation.
	 */
	AudioItem pendingTrack;

	/**
	 * Uri of the last live stream whose info fetch failed with code -1 or -3. isNewBadHtml
	 * compares against it to skip asking that stream again, and it is kept across rotation under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Info task now running, if any; onDestroy and the progress dialog's cancel handler cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * On connection, stores the service, refreshes the bar, lines up the activity's and the
	 * service's playlists, and then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder is a ServiceBinder holding a reference that can yield null, which is why
			// the following code checks audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			syncUi();
			if(audioService != null)
			{
				// onStop stopped the blink timer, so blinking resumes here when the service is
				// found paused on this playlist.
				if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if(blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
				if(playlist != null && audioService != null)
				{
					// sync this playlist with service playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service has no playlist yet, it takes this one. If it already has the
					// same playlist, the activity adopts the service's instance, so the list shows
					// the service's current index and state.
					if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Computed after the adoption above. Because && binds tighter than ||, a track
					// plays if the service is stopped, or is paused on a different playlist. A
					// pause on this very playlist is left alone.
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					if(autoPlayTrack >= 0)
					{
						if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
						{
							playTrack(autoPlayTrack);
						}
						// Cleared whether or not a track was started, so an auto-play request runs
						// at most once per launch.
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if(autoPlayOnStart)
					{
						if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}

				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * On connection, stores the cache service, selects its data file and asks it to load this
	 * activity's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio265017_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick toggles the elapsed time view; it is started while paused and stopped on any other
	 * state or in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and time text, then reposts itself after 1000 ms
	 * only while the service is playing, so the loop ends by itself when playback stops. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The repost goes onto the seek bar here, which is the view onStop removes the
					// callback from.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					// Without a seek bar, the time view carries the repeating callback instead,
					// matching the removeCallbacks calls in syncUi and onStop.
					if(audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives playback broadcasts from AudioService. It ignores every broadcast unless the
	 * service is playing this activity's playlist, so another station's playback never changes
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because valueOf throws for a
				// missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state)
				{
					// While preparing, the pause button is shown at once and the position is reset
					// to zero, so the old time does not stay visible.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when a real title is showing. A "no track"
						// title stays as it is.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						syncUi();
						updatePlayPauseButtons(true);
						if(blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so their play state indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text shows R.string.no_track. A real text is replaced by "" when
				// the service is stopped and a real title is already shown, so a stopped bar does
				// not keep a stale track name.
				String trackLabel = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if(trackLabel != null && trackLabel.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackLabel = "";
					}
				}
				else
				{
					trackLabel = getString(R.string.no_track);
				}
				setTrackTitle(trackLabel);
			}
			else if(!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) &&
				"com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the results of the load, expand and save requests sent to
	 * Radio265017_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old playlist before it is replaced: true when the service
				// has no playlist or holds the same one. It can only be true when audioService is
				// non-null, so the later setPlaylist call never sees null.
				boolean playlistsMatch = false;
				if(audioService != null)
				{
					playlistsMatch = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Keeps the repeat mode of the previous playlist
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Shuffle comes from the saved preference, or its fallbacks, rather than from the
				// old playlist, while repeat is carried over from the old playlist.
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

				// The manager hands the result over through its static loaded-playlist slot; null
				// means there is nothing to apply.
				Playlist loadedPlaylist = Radio265017_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters: the service is synced first so the current index carries
					// over, then the list is shown, and then the playlist is saved back with the
					// applied repeat and shuffle modes.
					syncLoadedPlaylist(playlist);
					refreshList();
					savePlaylist();
					if(playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncUi();
					if(audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no saved playlist could be loaded, it is built
				// again by expanding.
				expandPlaylist();
			}
			else if("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except that no save is sent here, because
				// expandPlaylist already asked for a save after expanding. The refresh progress is
				// hidden once expansion ends.
				boolean playlistsMatch = false;
				if(audioService != null)
				{
					playlistsMatch = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Keeps the repeat mode of the previous playlist
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

				Playlist loadedPlaylist = Radio265017_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncLoadedPlaylist(playlist);
					refreshList();
					if(playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if(!"com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error stops the refresh progress. Save and load errors change
				// nothing on screen, and valueOf throws for a status name that is not a
				// PlaylistStatus constant.
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Inflates the bottom bar before looking up its buttons, sets up the list, restores saved
	 * state, decides on auto-play, and then builds, loads or waits for the playlist depending on
	 * what the manager is doing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean fromNotification = false;
		boolean gettingTrackInfo = false;
		ViewStub viewStub;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio265017_activity_title);

		// inflate bottom bar
		viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
			// instead of taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if(viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already set, and each one is wired only if it was
		// found in the inflated bar.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The adapter is attached later by refreshList, once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A showing dialog or a pending fetch marks track info as in progress, which later
			// changes the max age passed to loadPlaylist.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
			{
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
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if(startIntent != null)
		{
			// The extra is honoured only on a fresh start, so a rotation does not replay the
			// requested track.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// If the manager is already loading, for instance a load started before a rotation, no
		// second request is sent; only the flags and the progress state are restored.
		if(!Radio265017_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio265017_track_types, R.array.Radio265017_track_files);
			if(playlistExpandable)
			{
				// this playlist is expandable
				needRefreshAction = true;
				// The max age is 86400000 ms, which is one day. When a track info dialog or fetch
				// is being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that is not expandable is built at once from the four resource arrays
				// and shown without any background work.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio265017/radio_playlist_1041433_437239_265017";
				Playlist.PlaylistExpander arraysExpander = expander.fromResources(
						this,
						R.array.Radio265017_track_files,
						R.array.Radio265017_track_titles,
						R.array.Radio265017_track_descriptions,
						R.array.Radio265017_track_types);
				arraysExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				arraysExpander.shuffleMode = getDefaultShuffleMode();
				arraysExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's name, the same id expandPlaylist gives its playlist.
				arraysExpander.id = getClass().getName();
				playlist = arraysExpander.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// After a fresh start both flags are worked out again, because there is no saved
				// state to restore them from.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio265017_track_types, R.array.Radio265017_track_files);
			}
			// If an expansion is running, the refresh progress is shown; if the menu item does not
			// exist yet, the request is recorded in progressWhenReady.
			if(Radio265017_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Control the music stream volume here
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// init ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
		{
			// Left at -1 if no default display is returned.
			displayRotation = display.getRotation();
		}

		// apply theme colors to controls
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll row and the playlist state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an expandable playlist is refreshed from the manager's last recorded status:
		// EXPANDED triggers a new expansion and SAVED reloads the file with a one-day max age. Any
		// other status does nothing.
		if(playlistExpandable)
		{
			AdManager.refresh();

			// Check if playlist has already been expanded
			PlaylistStatus playlistStatus = Radio265017_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				// expand playlist
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				// load previously created playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingTrack is written only when a fetch is pending, and onCreate treats a restored
		// non-null value as a fetch in progress.
		if(pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog just before saving, so the restored
		// dialog reopens at the same place.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		// Binds, registers the three receivers and syncs the bar. All of these are undone in
		// onStop, so the pairs must stay balanced when either method changes.
		super.onStart();

		// reload preferences in case they have changed
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service
		if(!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			// The START action and player type extra go with the bind; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers
		if(audioServiceReceiver == null)
		{
			// All five playback actions are registered, including TRACK_CHANGED, which onReceive
			// deliberately skips.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio265017.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the new connection arrives, this works on the audioService kept from the earlier
		// binding, if there is one.
		syncUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, which would overlap with its own write.
		if(playlistExpandable)
		{
			if(!Radio265017_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// The service is unbound only when a connection is recorded, and both bind flags are reset
		// so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();
		// Removes the progress loop from both views it may have been posted to.
		if(seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// Set back to null so they are found again after a restart. syncUi also uses the null
		// title view as its signal to rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// Any running info fetch is cancelled before the activity goes away, and its pending item
		// is dropped.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction)
		{
			menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// show the share icon
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the built menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only has an effect while a task exists; it then drops the
						// pending item and removes the dialog so it is rebuilt fresh next time.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					// An empty or null title shows R.string.track_has_no_title rather than an
					// empty field.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The description is the last section and the only one that scrolls. The
						// scroll is posted so it runs after layout, because a scrollTo before
						// layout would have nothing to scroll.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if(id == 3)
		{
			// The fetch is chosen by item kind. A live stream uses StreamInfoTask unless its uri
			// is the last one that failed, in which case empty info is shown. An asset is read
			// from its file descriptor, and anything else is fetched remotely.
			final AudioItem item = pendingTrack;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(isNewBadHtml(item.uri))
					{
						pendingTrack = item;
						StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only codes -1 and -3 mean the server has no info for this stream,
								// so it is not asked again.
								if(code == -1 || code == -3)
								{
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// A stream already known to have no info skips the network and opens the
					// dialog with empty info.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrack = item;
				TrackInfoListener metadataListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo metadata)
					{
						infoTask = null;
						pendingTrack = null;
						removeDialog(3);
						// The item's own title is used when the metadata has none. Without
						// metadata, artist, album and year become "", which hides those sections.
						trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
							? metadata.title : item.title;
						trackInfoAlbum = metadata != null ? metadata.album : "";
						trackInfoArtist = metadata != null ? metadata.artist : "";
						trackInfoYear = metadata != null ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if(item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					infoTask = assetTask;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null
						// or empty folder opens "a.mp3" as is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the fetch state is cleared and the dialog
						// falls back to empty info, posted so it runs after this prepare call
						// returns.
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With nothing pending, for example after a rotation during which the fetch was
			// cancelled, the progress dialog is removed on the next pass of the message loop
			// instead of during its own prepare.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		String titleText;

		switch(item.getItemId())
		{
			case R.id.share:
				titleText = "";
				// The share text prefers the service's now-playing text wrapped in
				// R.string.listening_to, then appends the uri for a remote item. For example,
				// title "Song" with uri "u" gives the formatted string followed by " u".
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						titleText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(titleText.length() > 0)
						{
							titleText += " ";
						}
						titleText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					titleText = buildTrackLabel(playlist.getCurrentItem());
				}
				// An empty text falls back to the station name for shareFallbackId.
				if(titleText.length() == 0)
				{
					titleText = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));
				}

				// send sharing intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, titleText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				// The shuffle cases leave handled false, so the base class also sees these items
				// and its answer is returned.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio265017");
				handled = true;
				break;
		}

		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
	{
		// -1 means no primary colour was found, so the background stays and only the text colours
		// are reapplied.
		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onItemClick(int arrayIndex)
	{
		// Negative indexes, such as from a row no longer in the adapter, are ignored.
		if(arrayIndex < 0)
		{
			return;
		}

		playTrack(arrayIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio265017");
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}

		switch(view.getId())
		{
			case R.id.play:
				if(audioService != null)
				{
					// Play always hands this playlist to the service first, so pressing play takes
					// over from whatever playlist the service held. The track index is the
					// playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio265017");
				}
				break;
			case R.id.pause:
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service plays this playlist, the service moves to the previous track.
				// Otherwise only the local current index moves, and the rows are redrawn to show
				// it.
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the saved mode through getDefaultShuffleMode, not the playlist
				// field, so it follows what was last stored.
				if(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a
				// missing mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index)
	{
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the playlist index, which onContextItemSelected reads back.
		if(playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if(item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, as tested by isPhoneCapable.
		if(allowRingtone && isPhoneCapable())
		{
			contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if(allowNotification)
		{
			contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if(allowAlarm)
		{
			contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if(allowShare)
		{
			contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index set when the menu was built; -1 marks an item this
		// activity did not add.
		int index = item.getItemId();

		if(index == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent;

		// The label lets the inner switch below leave both switches at once with "break
		// selection", which skips the analytics logging and returns true.
		selection:
		switch(item.getGroupId())
		{
			case 2:
				if(allowNotification)
				{
					// Setting a sound needs write-settings access first. Without it, the system
					// settings screen is opened, and onActivityResult later continues with the
					// storage step.
					if(canWriteSettings())
					{
						requestStoragePermissionAndSet(2, index);
						break;
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 1:
				if(allowRingtone)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionAndSet(1, index);
						break;
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 3:
				if(allowAlarm)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionAndSet(3, index);
						break;
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if(allowShare)
				{
					// intent stays null on failure, so the share is started only when a text was
					// built.
					intent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							String titleText = buildTrackLabel(audioItem);
							if(titleText.length() == 0)
							{
								titleText = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));
							}

							// send sharing intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, titleText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6:
				if(playlist != null)
				{
					AudioItem pathItem = playlist.getItem(index);
					if(pathItem != null)
					{
						pathItem.type.isLiveStream();
						// Info is fetched by storing the item and opening dialog 3, whose
						// onPrepareDialog starts the fetch.
						pendingTrack = pathItem;
						showDialog(3);
					}
				}
				break;

			default:
				// Groups 11 to 19 are handled here and anything else goes to the base class. A
				// plain break in this switch falls through to the analytics logging below, while
				// "break selection" skips it.
				switch(item.getGroupId())
				{
					case 11:
					{
						// download the track and play it when done
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets its own request code from
								// RequestCodes.next().
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
									null, this, AudioService.class);
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
								if(currentPlaylist != null)
								{
									playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
										currentPlaylist.id);
								}
								// The play intent carries the playlist id, the manager prefix and
								// a PendingIntent that reloads the saved playlist file, which the
								// service receives along with the PLAY intent.
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
									Radio265017_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
								}
								Intent loadIntent = Radio265017_PlaylistManager.createLoadIntent(this,
									"Radio265017_playlist.json");
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if(playPendingIntent != null)
								{
									// A bound cache service is asked directly. Otherwise a
									// DOWNLOAD intent with the same autoplay PendingIntent is
									// sent, and in both paths the plain break leads to the "Play"
									// analytics event.
									if(audioCacheService != null)
									{
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
										break;
									}
									Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
										playPendingIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break selection;
					}
					case 12:
					{
						// download the track without playing it
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.queueDownload(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break selection;
					}
					case 13:
					{
						if(playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break selection;
					}
					case 14:
					case 15:
						playTrack(index);
						break;
					case 16:
						// Pause and stop act only on the track the service is playing from this
						// playlist; for any other row nothing is sent.
						if(audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break selection;
					case 17:
						if(audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break selection;
					case 18:
					{
						if(audioService != null && playlist != null)
						{
							boolean changed = false;
							// Resetting progress on the current track also stops playback. On any
							// other row, the progress is reset only when the cache service is
							// bound, and true is returned only if the rows could be redrawn.
							if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if(audioCacheService != null)
								{
									audioCacheService.updateProgress(playlist.getUri(index), 0);
								}
								changed = true;
							}
							else if(audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(index), 0);
								changed = true;
							}
							if(changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break selection;
					}
					case 19:
					{
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								if(audioCacheService != null)
								{
									audioCacheService.deleteItem(audioItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break selection;
					}
					default:
						return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio265017");
				return true;
		}

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio265017_activity_title);
	}


	/* private methods */

	private Playlist.ShuffleMode getDefaultShuffleMode()
	{
		// The saved "PLAYLIST_MODE" preference comes first, then the current playlist's mode, then
		// the service's, and SEQUENTIAL last. A stored name that is not a ShuffleMode makes
		// valueOf throw, and a playlist's own null mode is returned as is.
		SharedPreferences preferences = getPlayerPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Private preference file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" choices.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service holds the same playlist; much of the UI code
		// checks this before reacting to the service.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean returnValue = true;
		// Before Android M there is no separate write-settings grant, so the result is always true
		// there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			returnValue = Settings.System.canWrite(this);
		}
		return returnValue;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules it out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction()
	{
		boolean pending;
		// If the menu item is not created yet, the request is recorded and onCreateOptionsMenu
		// starts the progress later.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void requestWriteSettingsPermission(int requestCode, int arrayPosition)
	{
		// The choice is stored before asking. OK opens the system write-settings screen for this
		// package with request code 50, handled in onActivityResult; any other button or a cancel
		// clears the stored choice.
		pendingPermRequest = requestCode;
		pendingPermResult = arrayPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermRequest = -1;
							pendingPermResult = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermRequest = -1;
					pendingPermResult = -1;
				}
			});
	}

	private void requestStoragePermissionAndSet(int requestCode, int arrayPosition)
	{
		// Stores the choice, then either asks for storage permission, with a rationale dialog
		// first when Android suggests one, or sets the sound at once when permission is already
		// held. The request code sent is 1, 2 or 3, matching onRequestPermissionsResult.
		pendingPermRequest = requestCode;
		pendingPermResult = arrayPosition;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio265017.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermRequest = -1;
									pendingPermResult = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermRequest = -1;
							pendingPermResult = -1;
						}
					});
				return;
			}
			else
			{
				// Permission is not granted. No explanation required --> request the permission.
				ActivityCompat.requestPermissions(
					Radio265017.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				return;
			}
		}
		// Permission already granted, do the requested task
		switch(requestCode)
		{
			// Group codes map to RingtoneManager types, and the stored choice is cleared after the
			// sound is set.
			case 1:
				setAsRingtoneOrSound(arrayPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(arrayPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(arrayPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermRequest = -1;
		pendingPermResult = -1;
	}

	private void setAsRingtoneOrSound(int position, int ringtoneType)
	{
		// Checks run in order: external storage must be mounted, a playlist must exist, the index
		// must be valid, the item must not be a live stream, and a ringtone also needs telephony.
		// Each failure shows its own toast.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// SetRingtoneService receives the item, the playlist's folder and the
						// type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		// Only the three RingtoneManager types used by this activity are accepted; any other value
		// throws.
		int typeId;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeId);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the button constant passed to
		// it.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode is applied to the service, the playlist and the "REPEAT_MODE" preference, and
		// commit writes it synchronously. The toast appears only for a non-empty message.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Both the activity's playlist and the service's playlist are updated, since after
		// adoption they may or may not be the same object.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when no title view exists, so the saved state still has the
		// latest title.
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist, and the play button shows
		// otherwise. The stop button is never touched here.
		boolean thisPlaylist = playing && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	// Launches into background the expansion of remaining tracks
	private void expandPlaylist()
	{
		// A skeleton playlist is placed in the manager's static slot before the EXPAND intent is
		// sent with the four resource array ids, the file name and a request to save afterwards.
		// Progress is then shown until PLAYLIST_EXPANDED or an expansion error arrives.
		Intent expandIntent = new Intent(
			"com.dalroren.radio.al.alam.Radio265017.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio265017_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio265017/radio_playlist_1041433_437239_265017";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio265017_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265017_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265017_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265017_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265017_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265017_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	// Launches into background the loading of playlist
	private void loadPlaylist(long maxAge)
	{
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is passed
		// through in milliseconds.
		Intent loadIntent = new Intent(
			"com.dalroren.radio.al.alam.Radio265017.PlaylistManager.action.LOAD",
			null,
			this,
			Radio265017_PlaylistManager.class);
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265017_playlist.json");
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	// Shows this playlist in the list and starts any pending auto-play
	private void refreshList()
	{
		// The adapter is created on the first call and updated afterwards. The list scrolls to the
		// row saved by savePlaybackState, or to row 0.
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265017));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Uses the same auto-play rule as onServiceConnected. autoPlayOnStart is cleared only when
		// both the playlist and the service exist, so whichever of the two paths has both first
		// performs the auto-play.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayOnStart)
				{
					return;
				}
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	// Hands the loaded playlist to the service, keeping the current track and state
	private void syncLoadedPlaylist(Playlist loadedList)
	{
		// Passes the loaded playlist to the service and keeps the service's current track. Callers
		// have already set the playlist field to loadedList, so matches() compares the service's
		// copy with it. A different playlist makes the method return early.
		if(audioService != null && loadedList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches((Object)playlist))
				{
					if(!servicePlaylist.isSamePlaylist(loadedList))
					{
						return;
					}
					// If the service's index no longer points at the item it is playing, the item
					// is searched for in the loaded list, first by identity and then by uri. For
					// example, a track at index 4 that moved to index 2 becomes index 2.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = loadedList.indexOf(currentItem);
							if(index == -1)
							{
								index = loadedList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(loadedList.isValidIndex(index))
					{
						loadedList.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's player state so row indicators stay correct.
				loadedList.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 3;
		}
	}

	// Stores playlist to persistent storage
	private void savePlaylist()
	{
		// The manager reads the playlist to write from its static slot, so the slot is set before
		// SAVE is sent.
		Intent saveIntent = new Intent(
			"com.dalroren.radio.al.alam.Radio265017.PlaylistManager.action.SAVE",
			null,
			this,
			Radio265017_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265017_playlist.json");
		Radio265017_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePlaybackState()
	{
		if(layoutManager == null)
		{
			return;
		}

		// The first fully visible row is saved, or 0 when no row is fully visible, and refreshList
		// scrolls back to it.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == -1)
		{
			index = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", index);

				if(playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void playTrack(int index)
	{
		// The item is looked up through the adapter, so nothing plays before refreshList has
		// attached one.
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
			startService(intent);
			// Set to null so syncUi, which rewrites the title only when this view is null, shows
			// the new track's title.
			trackTitleView = null;

			// If not bound, the same PLAY intent is used to bind, so the bar updates when the
			// connection arrives.
			if(!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncUi();
			}
		}
	}

	private void showToast(String message)
	{
		if(message == null || message.length() <= 0)
		{
			return;
		}

		// A single Toast is reused, so quick messages replace each other instead of queueing.
		if(toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void syncUi()
	{
		// Does nothing unless the service plays this playlist. The title is rewritten only when
		// the title view was dropped. The progress loop is removed before being posted again so it
		// never runs twice.
		if(audioService == null || !isPlayingThisPlaylist())
		{
			return;
		}

		if(audioService.hasTrack())
		{
			if(trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
			if(audioService.isPlaying() && timeCurrentView != null)
			{
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Task state is cleared at once, and the dialog work is posted so it runs after the
		// current callback.
		infoTask = null;
		pendingTrack = null;
		if(handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				String shoutcastText;
				String sep = System.getProperty("line.separator");

				removeDialog(3);
				if(info == null || info == StreamInfo.empty())
				{
					trackInfoTitle = item.title;
					shoutcastText = "";
				}
				else
				{
					// With a song title, the dialog title is the item title, two line separators,
					// then the song. For example, "Station" and "Tune" give "Station", a blank
					// line, then "Tune".
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
					// A non-zero status shows the online text and zero shows offline, followed by
					// the listener counts and bitrate, one per line.
					shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
						sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
						getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
						getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoShoutcast = shoutcastText;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isNewBadHtml(item.uri);
			}
		});
	}

	private String buildTrackLabel(AudioItem audioItem)
	{
	    // For example, title "T" with artist "A" and year "Y" gives "T (A, Y)", and album "B"
	    // alone gives "T (B)". A remote item adds a space and its uri. Without a title the uri is
	    // used, and the result is always wrapped in R.string.listening_to.
	    String trackText = "";

		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				String label = title;
				String path;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear)
				{
					label += " (";
					if(hasArtist)
					{
						label += artist;
						if(hasAlbum)
						{
							label += (", " + album);
						}
						if(hasYear)
						{
							label += (", " + year);
						}
					}
					else
					{
						if(hasAlbum)
						{
							label += album;
							if(hasYear)
							{
								label += (", " + year);
							}
						}
						else
						{
							if(hasYear)
							{
								label += year;
							}
						}
					}
					label += ")";
				}
				if(audioItem.isRemote())
				{
					path = audioItem.uri;
					if(label.length() > 0)
					{
						label += " ";
					}
					label += path;
				}

				trackText = label;
			}
			else
			{
				String path = audioItem.uri;
				if(path != null && path.length() > 0)
				{
					trackText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	private static String getEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean cachedFileExists(String filePath)
	{
		// True only with a bound cache service, a non-empty name, and a file at the path the
		// service gives for that name.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
			new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Brings cache entries in line with the playlist in the background. It marks cached entries
	 * uncached when there is no Wi-Fi or no file, turns finished downloads into cached entries or
	 * NONE, requeues queued items when downloads are allowed, stops stale play states, and records
	 * the current item's state. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it on the background
		 * thread.
		 */
		Radio265017 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			CacheItem cacheItem;
			String targetUri;
			boolean changed = false;

			Playlist currentPlaylist = activity.playlist;
			if(currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean hasWifi = NetworkState.isWifi();
				boolean hasNetwork = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item is used only when the service plays this
					// playlist.
					AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int ii = 0; ii < count && !isCancelled(); ++ii)
					{
						AudioItem audioItem = activity.playlist.getItem(ii);
						if(audioItem == null)
						{
							continue;
						}

						targetUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if(activity.audioCacheService.isAvailable(targetUri))
						{
							cacheItem = activity.audioCacheService.getItem(targetUri);
							if(cacheItem.cached)
							{
								if(!(hasWifi && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.markCached(targetUri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(hasWifi && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.markCached(targetUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if(hasNetwork && state == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							}
							else if((state == CacheItem.CacheState.PLAYING ||
									 state == CacheItem.CacheState.STREAMING) &&
									(!activePlaylist || !isCurrentItem))
							{
								activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if(activePlaylist && isCurrentItem)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								// A current item that is neither playing nor paused is left as it
								// is and does not count as a change.
								if(!activity.audioService.isPaused())
								{
									continue;
								}
								activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a service, only the cached and downloaded checks run. Rows that need
					// no update are skipped with continue, so they do not set changed.
					int count = activity.playlist.size();
					for(int ii = 0; ii < count && !isCancelled(); ++ii)
					{
						AudioItem audioItem = activity.playlist.getItem(ii);
						if(audioItem == null)
						{
							continue;
						}

						targetUri = audioItem.uri;
						if(activity.audioCacheService.isAvailable(targetUri))
						{
							cacheItem = activity.audioCacheService.getItem(targetUri);
							if(cacheItem.cached)
							{
								if(hasWifi && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.markCached(targetUri, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if(hasWifi && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.markCached(targetUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The rows are redrawn only if the task finished uncancelled and something changed.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyToolbarTheme(int textColor)
	{
		// -1 means the text colour is taken from the toolbar theme. If no theme is found,
		// toolbarTextColor keeps its previous value.
		if(textColor == -1)
		{
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeRes != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				toolbarTextColor = textColor;
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}

		// The tint starts as the text colour and becomes the theme's accent colour when a theme
		// exists.
		toolbarTintColor = toolbarTextColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeRes != 0)
		{
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTextColor);
		}

		ImageView imageView;
		TextView textView;

		// Play, pause and stop icons are tinted with the text colour using SRC_IN, and the title
		// and time texts take the same colour.
		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null)
		{
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isNewBadHtml(String sourceUri)
	{
		// A null uri gives false; otherwise it is true unless the uri is the last one that failed.
		return sourceUri != null && !sourceUri.equals(lastBadHtml);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// Code 50 is the write-settings screen. If access is now granted and a choice is
			// pending, the flow continues with the storage step; otherwise the choice is dropped.
			// The base class is called in every case.
			case 50:
				if(canWriteSettings())
				{
					if(pendingPermRequest != -1 && pendingPermResult != -1)
					{
						requestStoragePermissionAndSet(pendingPermRequest, pendingPermResult);
					}
				}
				else
				{
					pendingPermRequest = -1;
					pendingPermResult = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			// Codes 1 to 3 come from requestStoragePermissionAndSet, and pendingPermResult still
			// holds the index. A denial does nothing, and the stored choice is cleared after any
			// result.
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermRequest = -1;
		pendingPermResult = -1;
	}
}
