/*
 * Runs one radio station's screen: it lists the station's playlist in a RecyclerView, drives
 * playback through a bound AudioService, and lets the user share tracks, view track info, manage
 * cached downloads and set tracks as ringtones. The playlist is either built directly from
 * resource arrays in onCreate or obtained from Radio264556_PlaylistManager, whose load, expand and
 * error broadcasts arrive in PlaylistManagerReceiver, which swaps the new playlist in, reconciles
 * it with the service and redraws the list. onStart binds the service and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters them. The playlist field is shared
 * with the list adapter and, when the service plays it, with the service itself, so several
 * actions first check isPlayingPlaylist. Auto-play requests from the launching intent are consumed
 * once, by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and
 * the service.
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
 * Registers itself with the player buttons and with AudioListAdapter, which calls back into
 * onItemClick for a tapped row and into onCreateItemContextMenu to build a row's context menu.
 */
public class Radio264556 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances of this activity; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 in this class and is handed to StationNames.getName to name the station in the
	 * fallback share text.
	 */
	int contentResId = -1;
	/**
	 * Palette swatch received in onToolbarSwatchReady, used as the background colour of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved under "StatusText", shown again by onCreate after
	 * recreation, and compared with the no-track string to decide whether a stopped player clears
	 * the title.
	 */
	private String statusText;

	/**
	 * Delivers the in-process broadcasts from the audio service, the ringtone service and the
	 * playlist manager to the receivers registered in onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True after a fresh launch not opened from the notification; asks for track 0 to start once
	 * both the playlist and the service are available, and is cleared after that attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it takes precedence
	 * over autoPlayPending and is reset to -1 once tried.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm sound) kept while the user visits
	 * the write-settings screen or the permission prompt; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track to set, paired with pendingPermissionRequest and reset to -1
	 * together with it.
	 */
	private int pendingPermissionType = -1;
	private int screenRotation = -1;
	/**
	 * Obtained from the binder in onServiceConnected and dropped in onDestroy; it is kept across
	 * onStop, so onStart can refresh the controls from it before the new connection arrives.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Content view of dialog 2, filled by onPrepareDialog and read by onSaveInstanceState for the
	 * description's scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved on rotation, restored by a posted scrollTo,
	 * and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2; filled just before showDialog(2), saved in the bundle and restored
	 * in onCreate so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is in flight; set before showDialog(3) starts the lookup and
	 * parcelled into the bundle so a recreated activity can resume it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared by the lookup's own result handling.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info request failed with code -3 or -1; hasNewHtml
	 * compares against it so that page is not requested again, and it is kept in the bundle under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; built in onCreate or replaced by manager broadcasts, shown by the
	 * adapter and handed to the service through setPlaylist.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private boolean cacheBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
	 * is recreated for a configuration change, and reset in onPause.
	 */
	private boolean configChanging;
	private Radio264556.CacheRefreshTask cacheRefreshTask;
	private TrackInfoLoader cacheInfoLoader;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one showing instead
	 * of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Text colour for the player controls, replaced in applyToolbarTheme by the theme's or the
	 * swatch's text colour.
	 */
	private int toolbarDefaultColor = -536870913;
	private int toolbarTintColor = -536870913;
	/**
	 * True while dialog 2 is on screen; cleared by its OK and cancel handlers and saved so the
	 * dialog comes back after rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * covers the gap between bindService and the connection so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the track list must be loaded or expanded by the playlist manager rather than
	 * built from resources in onCreate; kept in the bundle so a recreated activity does not have
	 * to work it out again.
	 */
	private boolean playlistExpandable;
	/**
	 * These flags gate the context menu entries and the matching actions in onContextItemSelected;
	 * with these values the ringtone, notification and alarm entries are not offered while sharing
	 * is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by the blinker on each run so the time view alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Set when startRefreshAnimation is called before the options menu exists; onCreateOptionsMenu
	 * then starts the animation, and the flag is saved so the request survives rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set true for an expandable playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Drives the blinking time display; AudioServiceReceiver starts it for the Playing, Preparing
	 * and Stopped states and stops it for Paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
		{
			if(timeCurrentView != null)
			{
				// The view takes the flag's old value before it flips, so starting from false the
				// runs show INVISIBLE, VISIBLE, INVISIBLE and so on.
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * The options menu's refresh item, or null before the menu is built or when refresh was
	 * removed; the refresh animation helpers act on it.
	 */
	private MenuItem refreshItem;

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor)
	{
		// -1 means no swatch was found, so the controls keep their current background and only the
		// text colour is applied.
		if(swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(titleTextColor);
	}

	/**
	 * Resolves the text colour (the given one, or the toolbar theme's text colour when -1 is
	 * passed) and the accent tint, then tints the play, pause and stop icons and colours the title
	 * and time text; views missing from the layout are skipped.
	 */
	private void applyToolbarTheme(int titleTextColor)
	//--------------------------------
	{
		if(titleTextColor == -1)
		{
			// load default text color from theme
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(resId != 0)
				toolbarDefaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		}
		else
		{
			toolbarDefaultColor = titleTextColor;
		}
		// The tint starts equal to the text colour so it stays defined when the toolbar theme
		// attribute does not resolve.
		toolbarTintColor = toolbarDefaultColor;

		// load tint color from theme
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(resId != 0)
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarDefaultColor);

		// apply text color to player controls
		ImageView button = findViewById(R.id.play);
		if(button != null)
			button.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.pause);
		if(button != null)
			button.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTextView = findViewById(R.id.track_title);
		if(trackTextView != null)
			trackTextView.setTextColor(toolbarDefaultColor);

		final TextView timeTextView = findViewById(R.id.time_current);
		if(timeTextView != null)
			timeTextView.setTextColor(toolbarDefaultColor);

		button = findViewById(R.id.stop);
		if(button != null)
			button.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Handles the bind made in onStart or playTrack: stores the service, refreshes the controls,
	 * reconciles the activity's and the service's playlists and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		//----------------------------------------------------------------------
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		//--------------------------------------------------------------------------------
		{
			// The service is reached through the binder's serviceReference; the later steps check
			// the result for null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();
			// Reconnecting to a paused session of this playlist stops the blinking, as the Paused
			// state does in AudioServiceReceiver.
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
					blinker.stop();
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist that is the same playlist,
				// the activity adopts the service's instance so current index and state come from
				// playback, and the adapter shows that instance; a different playlist is left
				// alone. With an empty or missing service playlist, the service receives the
				// activity's.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// playerType 3 is set wherever this activity hands the service a playlist,
						// matching the PLAYER_TYPE extra 3 put into its intents.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);   // don't start playing now;
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);   // don't start playing now;
				}
				// An explicit track from the launching intent takes precedence over plain
				// auto-play. Both flags are cleared so a later reconnect does not start playback
				// again. As in refreshPlaylistView, auto-play starts only when the service is
				// stopped, or is paused on a different playlist.
				boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a stopped service gives true; a service paused on this playlist gives
				// false, so the user's paused track is not restarted; paused on another playlist
				// gives true; a playing service gives false.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying);
				if(autoPlayTrack >= 0)
				{
					if(mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					if(mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		//------------------------------------------------------------------------
		@Override public final void onServiceDisconnected(ComponentName className)
		//-------------------------------------------------------------------------
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Handles a binding to the cache service: stores it, selects "audio_cache.dat" and asks it to
	 * load the cache contents from "Radio264556_cache.dat"; a disconnect drops the bound flag and
	 * the cache info loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		//----------------------------------------------------------------------
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		//--------------------------------------------------------------------------------
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");

			// issue load request to load data from file to cache
			audioCacheService.requestLoad("Radio264556_cache.dat");
		}

		//------------------------------------------------------------------------
		@Override public final void onServiceDisconnected(ComponentName className)
		//-------------------------------------------------------------------------
		{
			cacheBound = false;
			cacheInfoLoader = null;
		}
	};


	/**
	 * Refreshes the seek bar and time text from the service's position, then reposts itself one
	 * second later while the service reports playing, on the seek bar when there is one and on the
	 * time view otherwise; onStop removes it from both views.
	 */
	private Runnable progressRunnable = new Runnable()
	//---------------------------------------------------------
	{
		@Override public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position, which is shown as "0:00".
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
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");

					if(audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	//-----------------------------------------------------------
	@Override public void onCreate(final Bundle savedInstanceState)
	//-----------------------------------------------------------
	{
		// Order matters: the base class sets up first, then the controls stub is inflated so the
		// buttons can be found, then saved state is restored, auto-play flags are derived, and
		// finally the playlist is built or requested, which may call refreshPlaylistView right
		// away.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264556_activity_title);

		// initialize views
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null)
		{
			// Inflates the radio controls layout into the music_controls stub; NO_ID leaves the
			// inflated root's own id in place.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View radioControls = stub.inflate();
			if(radioControls == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up once and given this activity as its click listener; a button
		// the layout lacks is skipped.
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// set up recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True on first launch and false after recreation; it decides whether the launching intent
		// may start auto-play.
		boolean justCreated = savedInstanceState == null;

		// Becomes true when a track info dialog or lookup was in progress; the playlist load below
		// then uses a maximum age of 0 instead of 24 hours.
		boolean hasStateInfo = false;
		if(savedInstanceState != null)
		{
			// re-create any track info dialog that was shown
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasStateInfo = showingTrackInfo;
			// Keys read here must match those written in onSaveInstanceState; this one is spelled
			// "LastBad7Html" in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");   // un-parcel the track being loaded for info
			if(pendingTrackItem != null)
				hasStateInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			// Restores a refresh animation requested before the menu existed and whether the
			// refresh item is kept.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// see if auto-play & auto-pause are specified
		boolean autoPause = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			// read any automatic track selection
			autoPlayTrack = justCreated ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// don't automatically start playing if activity is re-opening from notification
			autoPause = intent.getBooleanExtra("fromNotification", false);
		}

		// automatically play first track unless we were just re-created or opened from the notification
		autoPlayPending = justCreated && !autoPause;

		// initialize manager and start loading the playlist in the background service
		if(!Radio264556_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264556_track_types, R.array.Radio264556_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, passed to the manager as the
				// saved playlist's maximum age.
				loadPlaylist(!showingTrackInfo && !hasStateInfo ? 24 * 60 * 60 * 1000 : 0);   // 24 hours tolerance unless restoring track info
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio264556/radio_playlist_1041433_437239_264556";
				expander = expander.fromResources(this, R.array.Radio264556_track_files, R.array.Radio264556_track_titles, R.array.Radio264556_track_descriptions, R.array.Radio264556_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same id expandPlaylist gives its template, so both
				// builds carry one id.
				expander.id = getClass().getName();
				playlist = expander.build();

				// show the already-loaded playlist now
				refreshPlaylistView();
			}
		}
		else
		{
			// the manager is already loading the playlist
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264556_track_types, R.array.Radio264556_track_files);
			if(Radio264556_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// get screen rotation
		WindowManager winMan = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getRotation gives the default display's Surface.ROTATION_* value at creation time.
		Display display = winMan.getDefaultDisplay();
		if(display != null)
			screenRotation = display.getRotation();

		// -1 selects the theme's text colour until a swatch arrives in onToolbarSwatchReady.
		applyToolbarTheme(-1);
	}

	//-------------------------------------
	@Override public void onDelayedAdLoad()
	//-------------------------------------
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//-------------------------------------
	@Override protected void onRestart()
	//-------------------------------------
	{
		// The manager may have finished work while the activity was stopped: an EXPANDED status
		// starts a new expansion and a SAVED status reloads the saved file with one day's
		// tolerance, with results arriving through PlaylistManagerReceiver.
		super.onRestart();

		// the playlist may have changed while the activity was stopped
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio264556_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);   // time tolerance for loading a playlist;
		}
	}

	//-----------------------------------------
	@Override protected void onResume()
	//-----------------------------------------
	{
		super.onResume();
	}

	//----------------------------------------
	@Override protected void onPause()
	//----------------------------------------
	{
		super.onPause();
		// Saves the list position and playlist state on every pause so they survive the process
		// being killed.
		savePlaybackState();
		configChanging = false;
	}

	//---------------------------------------------------------------------------------------------
	private void savePlaybackState()   // helper to save state of audio playback
	//---------------------------------------------------------------------------------------------
	{
		// save index of first visible item so the list position can be restored later
		if(layoutManager != null)
		{
			// Index of the first fully visible row, or -1 when none is fully visible, which is
			// stored as 0; refreshPlaylistView scrolls back to it.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
				firstVisible = 0;
			// getPreferences is private to this activity, unlike the named file from
			// getSettingsPreferences that holds the shuffle and repeat modes.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					// save playlist state variables
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	//-------------------------------------------
	@Override protected void onStart()
	//-------------------------------------------
	{
		// Each start re-reads the player type, binds the service when neither bound nor binding,
		// registers the three receivers when they are not registered, and refreshes the controls.
		super.onStart();

		// read the player mode from the preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// create and bind to the audio service
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE 3 travel in the bind intent.
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register to listen for audio broadcasts
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Receivers are created and registered only while the field is null; onStop
			// unregisters them and nulls the fields, so each start registers them once.
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// register to listen for ringtone-setting broadcasts
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// allow the manager to report playlist loading status
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses the service kept from an earlier binding, if any, before the new connection
		// arrives.
		updatePlayerUi();
	}

	//----------------------------------------
	@Override protected void onStop()
	//----------------------------------------
	{
		// Saves the playlist unless the manager is already saving it, cancels the cache task,
		// unbinds, unregisters the receivers, stops the one-second updates and the refresh
		// animation, and forgets the cached title and seek bar views.
		super.onStop();

		// save the playlist unless the playlist manager is already saving it
		if(playlistExpandable && !Radio264556_PlaylistManager.isSaving(this))
			savePlaylist();

		if(cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// disconnect from audio service
		if(serviceBound)
		{
			// Both flags are cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister for audio broadcasts
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister for ringtone-setting broadcasts
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// unregister to no longer report playlist loading status
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removing the runnable from both views stops its self-reposting updates while the
		// activity is not visible.
		if(seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);

		// With trackTitleView null, the next updatePlayerUi looks the view up again and writes the
		// service's now-playing text into it.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	//-------------------------------------
	@Override protected void onUserLeaveHint()
	//-------------------------------------
	{
	}

	//------------------------------------------------------------
	@Override protected void onRestoreInstanceState(Bundle bundle)
	//------------------------------------------------------------
	{
		super.onRestoreInstanceState(bundle);
	}

	//-------------------------------------------------------------------
	@Override public void onSaveInstanceState(Bundle bundle)
	//-------------------------------------------------------------------
	{
		// The track info state is written on every save so onCreate can rebuild dialog 2 or resume
		// the lookup for dialog 3; the scroll offset is read from the live dialog only while it is
		// shown.
		super.onSaveInstanceState(bundle);

		if(pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);

		bundle.putString("LastBad7Html", lastBadHtml);

		// if currently shown, re-create track info dialog on screen rotation
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save current scroll position
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	//------------------------------------------------------------
	@Override public Object onRetainCustomNonConfigurationInstance()
	//------------------------------------------------------------
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//--------------------------------------------
	@Override protected void onDestroy()
	//--------------------------------------------
	{
		// stop any existing task gathering track extra info
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The lookup is cancelled and its track forgotten so its result is not applied to a
		// destroyed activity.
		pendingTrackItem = null;

		// release service
		audioService = null;

		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		blinker.stop();

		super.onDestroy();
	}

	//----------------------------------------------------------
	@Override public void onClick(View view)
	//----------------------------------------------------------
	{
		// Null views are ignored; otherwise the view id selects the action.
		if(view == null)
			return;
		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play hands the current playlist to the service and starts it at the playlist's
				// current index, or 0 without a playlist, then logs the play event.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264556");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			// isPlayingPlaylist has already checked audioService, so the service is asked to move
			// when it plays this playlist; otherwise only the activity's playlist cursor moves and
			// the list redraws.
			if(isPlayingPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
			// ALL_TRACKS, OFF starts at ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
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

				default:
					break;
			}
		}
	}

	//----------------------------------------------------------------
	@Override protected Dialog onCreateDialog(int id)
	//----------------------------------------------------------------
	{
		// showDialog keeps a managed dialog once created; removeDialog discards it so the next
		// showDialog calls onCreateDialog again.
		switch(id)
		{
			case 2:   // show track description dialog
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it before
				// each showing.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					//----------------------------------------------------------------------------------------------
					@Override public final void onClick(DialogInterface dialogInterface, int i)
					//---------------------------------------------------------------------------------------------
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					//----------------------------------------------------------------------------------------------
					@Override public final void onCancel(DialogInterface dialogInterface)
					//---------------------------------------------------------------------------------------------
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case 3:   // show gathering info dialog
			{
				// Indeterminate progress dialog shown while track info is gathered; cancelling it
				// stops the lookup and drops the dialog so it is rebuilt for the next lookup.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					//------------------------------------------------------------------------
					@Override public final void onCancel(DialogInterface dialogInterface)
					//------------------------------------------------------------------------
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	//---------------------------------------------------------------------
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	//---------------------------------------------------------------------
	{
		// Runs before each showing: for dialog 2 it fills the fields, and for dialog 3 it starts
		// the lookup for pendingTrackItem, whose result removes the progress dialog and shows
		// dialog 2.
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, separator line and text only when the
				// value is non-empty, otherwise all three are hidden; artist, album, year,
				// shoutcast and description follow this pattern.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before that has no content to move over.
							scrollView.post(new Runnable()
							{
								@Override public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				// Live streams fetch server info through StreamInfoTask unless this URL failed
				// before, in which case the dialog opens at once with empty info; other tracks
				// read tags through AssetInfoTask or RemoteInfoTask.
				if(item.type.isLiveStream())
				{
					boolean hasNewHtml = hasNewHtml(item.uri);
					if(hasNewHtml)
					{
						// remember the track being looked up so it can be restored after a configuration change
						pendingTrackItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener()
						{
							@Override public void onStreamInfo(StreamInfo info)
							{
								Radio264556.this.showTrackInfo(item, info);
							}

							@Override public void onError(String url, int code)
							{
								// Codes -3 and -1 mean the server has no info for this URL, so it is
								// not fetched again. onStreamInfo follows with the empty info.
								if(code == -3 || code == -1)
									lastBadHtml = url;
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, StreamInfo.empty());   // (no need to download the HTML page again);
				}
				else
				{
					// remember the track being looked up so it can be restored after a configuration change
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener()
					{
						//----------------------------------------------------------------------------------
						@Override public void onTrackInfo(final TrackInfo info)
						//------------------------------------------------------------------------
						{
							// The task state is cleared here, then the dialog swap is posted to
							// the handler so it runs on the UI thread: the progress dialog goes,
							// fields are filled with blanks for missing info, and dialog 2 opens
							// at scroll 0.
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new Runnable() {
									@Override public final void run()
									{
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

					};
					// Packaged assets are opened through the asset manager, and AssetInfoTask
					// receives the resulting file descriptor.
					if(item.isAsset())
					{
						//------------------
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String assetFilePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri as is.
							if(folder != null && !"".equals(folder))
								assetFilePath = folder + "/" + assetFilePath;
							AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch(IOException ioe)
						{
							//--------------
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new Runnable() {
									//----------------------------------------------------------------
									@Override public void run()
									//----------------------------------------------------------------
									{
										removeDialog(3);
										Toast.makeText(Radio264556.this, R.string.error_cant_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							return;
						}
					}
					else
					{
						//------------------
						RemoteInfoTask infoTask = new RemoteInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
				}
			}
			else if(handler != null)
				handler.post(new Runnable() {
					//----------------------------------------------------------------
					@Override public void run()
					//----------------------------------------------------------------
					{
						removeDialog(3);
						Toast.makeText(Radio264556.this, R.string.error_cant_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
		}
	}

	//----------------------------------------------
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	//----------------------------------------------
	{
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission; when
		// the permission now holds, the remembered request continues to the storage permission
		// step, otherwise the pending request is dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingPermissionType != -1)
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	//---------------------------------------
	@Override public void onBackPressed()
	//---------------------------------------
	{
		super.onBackPressed();
	}

	//----------------------------------------------------------------
	@Override public boolean onContextItemSelected(MenuItem item)
	//----------------------------------------------------------------
	{
		// Rows add their menu items with the playlist position as item id and the action as group
		// id, so data is the position; an id of -1 and unknown groups go to the base class, and
		// handled groups return true.
		int data = item.getItemId();
		if(data == -1)
			return super.onContextItemSelected(item);
		switch(item.getGroupId())
		{
			case 1:   // set as ringtone
				//-------------
				if(ringtoneEnabled)
				{
					// Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound;
					// the write-settings permission is needed first, then storage permission.
					if(canWriteSettings())
						requestStoragePermissionAndSet(1, data);
					else
						requestWriteSettingsPermission(1, data);
				}
				break;

			case 2:   // set as notification sound
				//-------------
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionAndSet(2, data);
					else
						requestWriteSettingsPermission(2, data);
				}
				break;

			case 3:   // set as alarm sound
				//--------------
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionAndSet(3, data);
					else
						requestWriteSettingsPermission(3, data);
				}
				break;

			case 4:   // share link to track
				//------------
				if(shareEnabled)
				{
					Intent sendIntent = null;
					// Shares the track description as plain text, with a toast when the playlist
					// or the item is missing.
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(data);
						if(audioItem != null)
						{
							String nowPlaying = describeNowPlaying(audioItem);
							if(nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, contentResId));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if(sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			case 6:   // track info
			{
				//-------------
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(data);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Dialog 3 reads pendingTrackItem in onPrepareDialog to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 11:   // stream selected track
			{
				//--------------
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(data);
					// Streams a downloadable, non-live track through the cache: a PLAY intent for
					// the audio service is wrapped in a PendingIntent and handed to the cache
					// service with the download request and autoplay set.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate RequestCodes.next values keep this PendingIntent and the
						// playlist load one distinct, since PendingIntents with equal request
						// codes and equal intents are shared.
						int requestId = RequestCodes.next();
						Playlist useList = playlist;
						String itemTitle = audioItem.title;

						// create intent to start player
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", data);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if(useList != null)
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", useList.id);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264556_PlaylistManager.getActionPrefix());
						if(itemTitle != null && !itemTitle.isEmpty())
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", itemTitle);

						// intent to reload the playlist
						Intent playlistLoadIntent = Radio264556_PlaylistManager.createLoadIntent(this, "Radio264556_playlist.json");
						// The play intent also carries a PendingIntent that starts the manager
						// loading "Radio264556_playlist.json".
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

						// create pending intent to pass to cache service
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						// start playing the item by supplying the pending intent to the caching service
						if(autoplayIntent != null)
						{
							// With the cache service bound it is called directly; otherwise the
							// same request is sent as a DOWNLOAD intent that starts the service.
							if(audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							else
							{
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264556");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}

			case 12:   // download selected track
				//---------------
				if(playlist != null)
				{
					// Queues a downloadable, non-live track for caching without playing it.
					AudioItem itemToCache = playlist.getItem(data);
					if(itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream())
					{
						if(audioCacheService != null)
							audioCacheService.queueDownload(itemToCache.uri);
						else
						{
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", itemToCache.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:   // cancel download of selected track
				//-----------------------
				if(playlist != null && audioCacheService != null)
				{
					AudioItem itemToCancel = playlist.getItem(data);
					if(itemToCancel != null)
					{
						// Cancelling needs a bound cache service; without one the selection has no
						// effect.
						audioCacheService.cancelDownload(itemToCancel.uri);
					}
				}
				break;

			case 14:   // start selected track over at the beginning
			case 15:
				//--------------------
				playTrack(data);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264556");
				break;

			case 16:   // pause selected track
				//---------------
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(data))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);   // cancel playing when ready
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:   // stop selected track
				//--------------
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(data))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);   // cancel playing when ready
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:   // release selected track
			{
				//---------------
				boolean dataChanged = false;
				if(audioService != null && playlist != null)
				{
					// Release stops the current track when the row is current, and resets the
					// cached progress to 0 when the cache service is bound, so the track plays
					// from the start next time; the list redraws when something changed.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(data);
					if(isCurrent)
					{
						// tell audio service not to start playing if it is preparing to do so
						audioService.playerType = 3;
						audioService.setAutoPlay(false);   // cancel playing when ready
						audioService.stopPlayback();
						if(audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(data), 0);   // reset progress to start in case it is played again
						dataChanged = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(data), 0);   // reset progress to start in case it is played again
						dataChanged = true;
					}
					if(dataChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:   // delete selected track download
				//--------------
				if(playlist != null)
				{
					// Deletes the cached download, directly or through a DELETE intent when the
					// cache service is not bound.
					AudioItem itemToDelete = playlist.getItem(data);
					if(itemToDelete != null)
					{
						if(audioCacheService != null)
							audioCacheService.deleteItem(itemToDelete.uri);
						else
						{
							Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", itemToDelete.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	//---------------------------------------------------------
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
	//---------------------------------------------------------
	{
		// Builds a row's menu: invalid positions get none, and each added item uses the row
		// position as id and the action as group, matching onContextItemSelected. The ringtone
		// entry also needs phone service; with the flag values set in the fields, track info and
		// share are the entries added.
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		// get the track item
		AudioItem item = playlist.getItem(position);

		// set menu title
		if(item != null)
		{
			menu.setHeaderTitle(item.title);

			// context menu item for getting info about a track
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// context menu item for setting a track as the ringtone
		if(ringtoneEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		// context menu item for setting a track as the notification sound
		if(notificationSoundEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		// context menu item for setting a track as the alarm sound
		if(alarmSoundEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		// context menu item for sharing
		if(shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	//--------------------------------------------------------------------
	@Override public final void onItemClick(final int position)
	//--------------------------------------------------------------------
	{
		// play the track the user tapped
		if(position < 0)
			return;

		// start playing it
		playTrack(position);
		// Negative positions, such as RecyclerView.NO_POSITION, returned earlier; the play event
		// is logged whether or not playTrack could start the track.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264556");
	}

	//-----------------------------------------------------------------------------
	@Override public boolean onCreateOptionsMenu(Menu menu)
	//-----------------------------------------------------------------------------
	{
		// Share is forced into the action bar with its icon or removed; refresh is kept for an
		// expandable playlist, remembered in refreshItem and animated if a request was deferred,
		// or removed and forgotten.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// set whether the share action is showing
		if(showShareAction)
		{
			MenuItem actionItem = menu.findItem(R.id.share);
			if(actionItem != null)
			{
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				actionItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	//-----------------------------------------------------
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	//-----------------------------------------------------
	{
		return super.onPrepareOptionsMenu(menu);
	}

	//---------------------------------------------------------------------
	@Override public boolean onOptionsItemSelected(MenuItem item)
	//---------------------------------------------------------------------
	{
		// Returns true for the items it handles; unhandled ones, including the shuffle items, also
		// go to the base class.
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId())
		{
			case R.id.share:
			{
				// get track title
				String nowPlaying = "";
				// Share text: the service's now-playing text, ignoring the no-track string, plus
				// the URI for a remote item; without a track, the playlist's current item as
				// described by describeNowPlaying; with neither, the station name.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = describeNowPlaying(currentItem);
				}

				// if nothing is playing, use the station name
				if(nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, contentResId));

				// launch intent to share it
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
				//----------------
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				//----------------
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				//---------------
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				//------------------
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				//----------------
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
			{
				// save state so we can restore it afterwards
				savePlaybackState();

				expandPlaylist();   // runs in the background;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264556");
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				// if there is a track playing, stop playing it
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)   // helper to set playlist mode
	//----------------------------------------------------------------
	{
		// set the shuffle mode of the activity's playlist
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;

		// update the playlist used by the audio service
		Playlist usePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service's playlist may be the same object after onServiceConnected; setting both
		// covers the case where they differ. PLAYLIST_MODE is what getPlaylistMode reads when the
		// next playlist is built.
		if(usePlaylist != null)
			usePlaylist.shuffleMode = shuffleMode;

		// update the default so the next time the playlist is loaded it gets the right mode
		SharedPreferences settings = getSettingsPreferences();
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	//------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)   // helper to set repeat mode
	//------------------------------------------------------------------
	{
		// set the repeat mode of the service and the playlist
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		// The service is told through setRepeatMode, the playlist directly, and REPEAT_MODE is
		// stored in the shared settings file.
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		// update the default so the next time the playlist is loaded it gets the right mode
		SharedPreferences settings = getSettingsPreferences();
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show the user the result
		if(message != null && message.length() > 0)
			showToast(message);
	}

	//--------------------------------------------------------------
	private void showToast(String message)   // helper to show quick message
	//--------------------------------------------------------------
	{
		// Null or empty messages are skipped; the single Toast is created on first use and reused
		// after that.
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics()
	//---------------------------------------------------------
	{
		return getString(R.string.Radio264556_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	//---------------------------------------------------------
	{
		return "Radio";
	}

	private static String getAnalyticsEventName()
	//--------------------------------------------------------------
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	//--------------------------------------------------------
	@Override protected boolean getHandleCustomWindowColor()
	//----------------------------------------------------
	{
		return false;
	}

	//----------------------------------------------------
	@Override protected boolean isToolbarEnabled()
	//-----------------------------------------------
	{
		return true;
	}

	//-----------------------------------------------
	@Override protected boolean isDetailActivity()
	//-----------------------------------------------
	{
		return false;
	}

	//-------------------------------------
	@Override protected void setContentView()
	//-------------------------------------
	{
		// Layout used as this activity's content view.
		setContentView(R.layout.audio_main);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id; backing out
	 * of the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)   // helper to show an OK/cancel dialog
	//---------
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request and track, then asks the user; OK opens the system screen for this
	 * package with request code 50, answered in onActivityResult, while any other button or a
	 * cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestPermission, final int fileId)   // helper to request write settings permission
	//---------
	{
		// for returning to this activity after requesting permission
		pendingPermissionRequest = requestPermission;
		pendingPermissionType = fileId;

		// ask for permission to write system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			//--------------------------------------------------------------------------------------------------------
			@Override public final void onClick(DialogInterface dialog, int button)
			//--------------------------------------------------------------------------------------------------------
			{
				switch(button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						//--------------------------
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
						//---------------------------------
					default:
						//------
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener()
		{
			//--------------------------------------------------------------------------------
			@Override public final void onCancel(DialogInterface dialog)
			//--------------------------------------------------------------------------------
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Remembers the request, then: without storage permission, either explains first and requests
	 * it on OK or requests it at once, with the answer arriving in onRequestPermissionsResult
	 * under request code 1, 2 or 3; with permission, sets the sound now and clears the pending
	 * request.
	 */
	private void requestStoragePermissionAndSet(final int requestPermission, final int fileId)   // helper to request storage permission as needed
	//---------------------------------------------------------------------
	{
		// for returning to this activity after requesting permission
		pendingPermissionRequest = requestPermission;
		pendingPermissionType = fileId;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener()
				{
					//-----------------------------------------------------------------------------------------
					@Override public final void onClick(DialogInterface dialog, int button)
					//-------------------------------
					{
						switch(button)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								//-----------------------------
								ActivityCompat.requestPermissions(Radio264556.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								//---------------------------------
							default:
								//------
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener()
				{
					//--------------------------------------------------------------------------------
					@Override public final void onCancel(DialogInterface dialog)
					//--------------------------------------------------------------------------------
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), permissionClickListener, permissionCancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestPermission);
				// The callback method gets the result of the request.
			}
		}
		else
		{
			// storage permission already granted, call the requested action;
			//---------------------
			switch(requestPermission)
			{
				case 1:   // ringtone
					//------------------------
				{
					setAsRingtone(fileId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:   // notification sound
					//----------------------------------
				{
					setAsRingtone(fileId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:   // alarm sound
					//-----------------------------
				{
					setAsRingtone(fileId, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The request code is the 1, 2 or 3 used for the system prompt and the track comes from
	 * pendingPermissionType; an empty grant array means the prompt was dismissed. The pending
	 * request is cleared whatever the code.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	//---------------------------------------------------------
	{
		switch(requestCode)
		{
			case 1:   // ringtone
				//--------------------------
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set as ringtone
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:   // notification sound
				//----------------------------------
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:   // alarm sound
				//-------------------------------
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	private boolean canWriteSettings()   // helper to determine whether app can write system settings
	//------------------------------
	{
		// Before Android 6.0 (API 23) writing system settings needs no runtime check, so the
		// answer is true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhoneService()   // helper to determine whether device supports phone service
	//------------------------------
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE marks devices
		// without a phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, the index is
	 * valid, the item is not a live stream and, for ringtones, that the device has phone service;
	 * then hands item, folder and type to SetRingtoneService. Failures end in a toast.
	 */
	private void setAsRingtone(int fileIndex, int ringtoneType)   // helper to set an audio file as a ringtone
	//--------------------------------------------------------
	{
		String message = null;

		// make sure we have access to the external storage so we can save the file to it
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				// get the track item
				AudioItem audioItem = null;
				if(playlist.isValidIndex(fileIndex))
					audioItem = playlist.getItem(fileIndex);

				// set the ringtone from the item
				if(audioItem != null)
				{
					// alert and get out if the item is a live stream
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// alert and get out if the device has no telephone service and we are trying to set the ringtone
					if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// save track as a ringtone in the background
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					message = getString(R.string.error_could_not_get_selected_item);
			}
			else
				message = getString(R.string.error_no_playlist);
		}
		else
			message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));

		// show the alert message
		if(message != null && message.length() > 0)
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, and the callers in this class pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType)
	//-----------------------------------------------
	{
		int typeResId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResId);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing timeTolerance in milliseconds as
	 * the maximum age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timeTolerance)   // load the saved playlist in the background
	//------------------------------------------
	{
		Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.action.LOAD", null, this, Radio264556_PlaylistManager.class);

		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264556_playlist.json");

		// maximum age of a saved playlist that may still be used
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", timeTolerance);

		startService(loadIntent);
	}

	/**
	 * The playlist is not put in the intent: a template built like onCreate's, minus the resource
	 * data, is handed over through setCurrentPlaylist, and the intent carries the resource array
	 * ids and the file to save to. The outcome arrives as PLAYLIST_EXPANDED or ERROR, which stop
	 * the animation.
	 */
	private void expandPlaylist()   // refresh the playlist
	//----------------------------
	{
		// expand playlist in background
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264556_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio264556/radio_playlist_1041433_437239_264556";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264556_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264556_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264556_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264556_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264556_track_types);

		// specify filename to use for saving the expanded playlist
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264556_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// update UI to reflect refresh in progress
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, scrolls to the
	 * position saved by savePlaybackState, then runs a pending auto-play under the same rule as
	 * onServiceConnected: only when the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView()   // helper to load playlist into recycler view
	//-------------------------------------
	{
		if(recyclerView == null)
			return;

		if(null == recyclerView.getAdapter())
		{
			AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264556);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if(listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		// scroll to saved list position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// auto-play the requested track or the first track if asked to
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying))
					playTrack(autoPlayTrack);

				// clear requests
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying))
					playTrack(0);

				// clear requests
				autoPlayPending = false;
			}
		}
	}

	//----------------------------------------------
	private void playTrack(int position)   // helper to play the selected track
	//----------------------------------------------
	{
		// Sets the playlist's current index, then takes the item from the adapter at that
		// position; a missing item or service leaves the service untouched.
		if(playlist != null)
			playlist.setCurrentIndex(position);

		// get track
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

		// start player service
		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);   // don't start playing now;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			startService(intent);
			// reset track title view so it is looked up again
			trackTitleView = null;
			// When the connection is not up, the play intent doubles as the bind intent; otherwise
			// the controls are refreshed at once.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String time)
	//--------------------------------------------------
	{
		// Looked up once and then kept; without the view the call has no effect.
		if(timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTrackTitle(String title)   // helper to update track title display
	//--------------------------------------------------
	{
		// statusText is updated even when the view is missing, so the text still reaches the saved
		// state.
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void updatePlayerUi()   // updates player controls based on current service state;
	//---------------------------
	{
		// Acts only while the service plays this playlist; the title is written only when the view
		// has not been looked up yet, as after onStop or playTrack, and broadcasts keep it current
		// otherwise.
		if(audioService != null && isPlayingPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// show the current position
				int position = audioService.getPosition();
				String displayTime = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(displayTime);

				// arrange for another update after a second
				if(audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing before posting keeps a single pending update instead of stacking a
					// new one on each call.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				// update display for no current track
				setCurrentTimeText("0:00");
			}

			// update player state
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	//--------------------------------------------------
	{
		// Buttons reflect playing only for this playlist; example: a service playing another
		// playlist leaves play visible and pause hidden.
		isPlaying = isPlaying && isPlayingPlaylist();
		// show/hide the play button appropriately
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// show/hide the pause button appropriately
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startRefreshAnimation()   // helper to start refresh action animation
	//------------------------
	{
		// expandActionView shows the refresh item's action view; without the item the request is
		// remembered in progressWhenReady.
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;   // start once the menu item exists
	}

	private void stopRefreshAnimation()   // helper to stop refresh action animation
	//-----------------------------------
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// Any deferred request is cleared as well.
		progressWhenReady = false;
	}

	private void savePlaylist()   // helper to save current playlist state in background
	//-------------------------
	{
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.action.SAVE", null, this, Radio264556_PlaylistManager.class);

		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264556_playlist.json");
		// The playlist reaches the manager through setCurrentPlaylist; the intent names only the
		// file "Radio264556_playlist.json".
		Radio264556_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. Callers assign it to
	 * playlist first, so the matches check compares the service's playlist with the new one; when
	 * they do not match but are the same playlist the current track is carried over, and a
	 * different playlist leaves the service alone.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist)   // helper to hand a newly loaded playlist to the audio service
	//-------------------------
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches((Object)playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied onto the new playlist before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cacheFileExists(String filePath)   // helper to check whether a cached file exists
	//-------------------------
	{
		// False without a cache service or with a null or empty name; otherwise the cache service
		// resolves the name to a path that must exist.
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	// handle the result of the service saving the file as a ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver
	//-------------------------------------------------------
	{
		@Override public void onReceive(Context context, Intent intent)
		//--------------------------------------------------------------
		{
			String action = intent.getAction();
			if(!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
		}
	}

	// handle the results of the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	//-------------------------------------------------------------
	{
		/**
		 * Handles the manager's outcomes: loaded and expanded playlists replace the activity's,
		 * keep the current repeat mode and the saved shuffle mode, are reconciled with the
		 * service, shown, and given to the service when it had no playlist or this one. A load
		 * failure starts an expansion; an expansion error stops the refresh animation.
		 */
		@Override public void onReceive(Context context, Intent intent)
		//-------------------------------------------------------------
		{
			String action = intent.getAction();
			if("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				//-------------------
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264556_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					// A reloaded playlist keeps the current repeat mode (off without one) and the
					// current shuffle mode, whatever it was saved with.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					// refresh the list
					refreshPlaylistView();

					// save the playlist
					savePlaylist();

					// pass new playlist to audio service
					if(alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();
					// As in onServiceConnected, a paused session of this playlist stops the
					// blinking.
					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
							blinker.stop();
					}
				}
			}
			else if("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//-----------------------
				// expand the playlist since the saved one couldn't be loaded
				expandPlaylist();
			}
			else if("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//----------------------
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264556_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					// The expanded playlist is not saved here, since expandPlaylist asked the
					// manager to save after expanding.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					// refresh the list
					refreshPlaylistView();

					// pass new playlist to audio service
					if(alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				//---------------------
				// do nothing
			}
			else if("com.dalroren.radio.al.alam.Radio264556.PlaylistManager.broadcast.ERROR".equals(action))
			{
				//------------------
				String errorType = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if(errorType != null)
				{
					// valueOf needs the exact name of a PlaylistStatus constant and throws
					// IllegalArgumentException otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(errorType);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// handle events broadcast from background audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	//----------------------------------------------------------------
	{
		@Override public void onReceive(Context context, Intent intent)
		//-------------------------------------
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so this screen
			// mirrors only its own playback.
			if(!isPlayingPlaylist())
			{
				// the service is playing another playlist
				return;
			}
			if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				//------------------------------------
				String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state)
				{
					case Playing:
					{
						//----------
						updatePlayerUi();
						// Playing refreshes the controls, shows pause and starts blinking with the
						// time visible.
						updatePlayPauseButtons(true);
						if(blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						//---------
						updatePlayPauseButtons(false);
						if(blinker != null)
							blinker.stop();
						break;
					}
					case Stopped:
					{
						//---------
						if(seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// clear any status text left over from playback
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Preparing:
					{
						//-----------
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinker != null && timeCurrentView != null)
						{
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// reset position for the new track
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					default:
						break;
				}
				// refresh the list so it shows the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				//-------------------------------------
				// update the seek bar and the time display
				if(seekBar != null)
				{
					// SEEK_POSITION defaults to 0 when missing, so a bare broadcast shows the
					// formatted start time.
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
			else if("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
			{
				//-----------------------------------
				// do nothing
			}
			else if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				//---------------------------------
				// update player UI with the new now-playing text
				String trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; with the service stopped, a non-empty
				// text is cleared when the current status is not the no-track string.
				if(trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// clear any status text left over from playback
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				// set the track name
				Radio264556.this.setTrackTitle(trackTitle);
			}
			else if("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				//----------------------
				// show the error message as the track name
				final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					// The service's error message takes the place of the track title.
					Radio264556.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	//-------------------------------------------------------------
	{
		@Override public void onReceive(Context context, Intent intent)
		//--------------------------------------------------------------
		{
		}
	}

	// refreshes the cache states of the playlist items in the background
	final class CacheRefreshTask extends AsyncTask
	//---------------------------------
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio264556 owner;

		//-------------------------------------------------------------------------------------
		@Override protected final Object doInBackground(Object[] params)
		//-------------------------------------------------------------------------------------
		{
			// examine status of cached files and fix their cache states
			Playlist usePlaylist = owner.playlist;
			// Runs off the UI thread over the playlist, bringing cache states in line with the
			// files on disk and the player, and returns whether anything changed; the loops stop
			// early when cancelled.
			boolean contentChanged = false;
			if(usePlaylist != null && owner.audioCacheService != null)
			{
				AudioCacheService service = owner.audioCacheService;
				// Network state is read once per run and applied to each item.
				boolean isWiFi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(owner.audioService != null)
				{
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// against instead of the service's current item.
					AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if(service.isAvailable(url))
							{
								CacheItem cacheItem = service.getItem(url);
								if(cacheItem.cached)
								{
									//----------------
									// if pinned but the file is no longer usable, mark item as not pinned
									if(!(isWiFi && owner.cacheFileExists(cacheItem.fileName)))
									{
										service.markCached(url, false);
										contentChanged = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									//----------------------------------------------
									if(isWiFi && owner.cacheFileExists(cacheItem.fileName))
										service.markCached(url, true);
									else
										service.setItemStatus(url, CacheItem.CacheState.NONE);
									contentChanged = true;
								}

								// download any files waiting in the queue when downloading is allowed
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are queued again when downloads are allowed, if
								// they are downloadable and not live.
								if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									//-------------------------
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										service.queueDownload(audioItem.uri);
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem))
								{
									// items that aren't really playing are shown as stopped
									service.setItemStatus(url, CacheItem.CacheState.STOPPED);
									contentChanged = true;
								}
							}

							// the current item's cache state should reflect the player status
							if(isPlaylistPlaying && isCurrentItem)
							{
								//------------------
								if(owner.audioService.isPlaying())
									service.setItemStatus(url, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if(owner.audioService.isPaused())
									service.setItemStatus(url, CacheItem.CacheState.PAUSED);
								else
									continue;
								contentChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the pinned and downloaded checks run.
					int count = owner.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							if(service.isAvailable(url))
							{
								CacheItem cacheItem = service.getItem(url);
								if(cacheItem.cached)
								{
									if(isWiFi && owner.cacheFileExists(cacheItem.fileName))
										continue;
									service.markCached(url, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(isWiFi && owner.cacheFileExists(cacheItem.fileName))
										service.markCached(url, true);
									else
										service.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								contentChanged = true;
							}
						}
					}
				}
			}
			// Boxed because the untyped AsyncTask returns an Object.
			return new Boolean(contentChanged);
		}

		//------------------------------------------------------------
		@Override protected final void onCancelled()
		//------------------------------------------------------------
		{
		}

		//------------------------------------------------------------------
		@Override protected final void onPostExecute(Object result)
		//------------------------------------------------------------------
		{
			// notify list that item state has changed
			Boolean resultValue = (Boolean)result;
			// The list redraws only when the task was not cancelled and something changed.
			if(!isCancelled() && resultValue.booleanValue() && owner.recyclerView != null)
			{
				//-----------------------------------------------
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// shows the track info dialog once the info has been gathered
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	//-------------------------------------------------------------------------------
	{
		// Called with stream info or empty info: clears the lookup state, then on the UI thread
		// removes the progress dialog, fills the dialog fields and shows dialog 2.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
				@Override public final void run()
				{
					removeDialog(3);
					String shoutcast;
					// Info that is null or is the StreamInfo.empty() object yields just the item
					// title and no shoutcast block.
					if(info != null && info != StreamInfo.empty())
					{
						String endl = System.getProperty("line.separator");
						// Example: item title "Station" and song "Track" give "Station", two line
						// separators, then "Track".
						if(info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + endl + endl + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The shoutcast block is five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + endl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + endl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + endl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds share text from item fields. Example: title "Song" with album "A", artist "B", year
	 * "1999" gives "Song (A, B, 1999)"; a year alone gives "Song (1999)"; a remote item appends a
	 * space and its URI; no title gives the URI alone. The result is wrapped in the listening_to
	 * string.
	 */
	private String describeNowPlaying(AudioItem audioItem)   // helper to make a description of what is playing for sharing
	//--------------------
	{
		String nowPlaying = "";
		if(audioItem != null)
		{
			String trackTitle = audioItem.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = trackTitle;
				if(hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = trackTitle + " (";

					if(hasAlbum)
					{
						nowPlaying += album;
						if(hasArtist)
							nowPlaying += ", " + artist;
						if(hasYear)
							nowPlaying = new StringBuilder().append(nowPlaying).append(", ").append(year).toString();
					}
					else if(hasArtist)
					{
						nowPlaying += artist;
						if(hasYear)
							nowPlaying = new StringBuilder().append(nowPlaying).append(", ").append(year).toString();
					}
					else if(hasYear)
						nowPlaying = new StringBuilder().append(nowPlaying).append(year).toString();

					nowPlaying += ")";
				}
				if(audioItem.isRemote())
				{
					if(nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;
				if(url != null && url.length() > 0)
					nowPlaying = audioItem.uri;
			}
		}

		// return it
		return getString(R.string.listening_to, nowPlaying);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	//---------------------
	{
		// A saved PLAYLIST_MODE wins; without one the playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf throws if the saved text is not a constant name.
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSettingsPreferences();
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		if(savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if(mode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getSettingsPreferences()
	//--------------------------------
	{
		// Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity-private file that getPreferences returns.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isPlayingPlaylist()   // helper to check whether the service is playing the activity's playlist
	//-------------------------------------
	{
		// True when a service is held, a playlist exists and isSamePlaylist accepts the service's
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasNewHtml(String html)   // helper to check whether the page differs from the last bad one
	//------------------------------------
	{
		// True for a non-null value that differs from lastBadHtml; callers pass a stream URI.
		return html != null && !html.equals(lastBadHtml);
	}
}
