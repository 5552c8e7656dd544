/*
 * Drives a radio station screen that lists a playlist in a RecyclerView and mirrors AudioService
 * playback in play, pause and stop buttons, a track title and a time display. Playlist data is
 * built straight from resource arrays, or, when the playlist is expandable, loaded, expanded and
 * saved by Radio264118_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so audioService can be null in most
 * handlers. The fields playlist, autoPlayTrack and autoPlayPending carry state between onCreate,
 * the service connection and the playlist broadcasts, whichever of them arrives first. Context
 * menu entries set sounds through a permission flow, manage cached downloads, or fetch track
 * details that are shown in a pair of dialogs.
 */
package com.dalroren.radio.al.alam;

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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on list rows are routed back into this activity.
 */
public class Radio264118 extends AndromoActivity implements View.OnClickListener,
       AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * One static checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker	parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Starts at -1 and is passed to StationNames.getName to build share text when no track details
	 * are available.
	 */
	int stationId = -1;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; before binding completes
	 * it is null, so every use below checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The activity's own playlist; when the service already holds the same playlist, this field is
	 * swapped for the service's instance so both share one current index.
	 */
	private Playlist playlist;
	/**
	 * The pending sound request, held while the user answers a permission dialog or returns from
	 * the system settings screen. The mode is 1, 2 or 3, matching the context menu groups, and -1
	 * in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Java initializes these fields in textual order, so themeAccentColor starts with the value
	 * 0xDFFFFFFF already assigned to themeColor; applyToolbarTheme later overwrites both.
	 */
	private int swatchColor, themeColor = 0xDFFFFFFF, themeAccentColor = themeColor;

	/**
	 * Inflated by onCreateDialog for the track info dialog; onSaveInstanceState reads its scroll
	 * view to keep the scroll position.
	 */
	private View infoView;
	int infoScrollY;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or by the track info listener,
	 * saved in onSaveInstanceState and restored in onCreate so the dialog survives recreation.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * The item whose details are being fetched; non-null means a fetch is in progress, and it is
	 * saved as a Parcelable so onCreate can treat a restored fetch as showing track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a stream URL by hasChangedHtml to decide whether a live stream needs a
	 * fresh stream info request.
	 */
	volatile String lastHtml;

	/**
	 * playlistExpandable selects the PlaylistManager path; autoPlayPending asks for track 0 once
	 * both the service and the playlist are ready; startProgressWhenReady records a refresh
	 * animation requested before the menu existed; needRefreshAction decides whether the refresh
	 * menu item is kept.
	 */
	private boolean playlistExpandable, autoPlayPending, configChanging, startProgressWhenReady,
			needRefreshAction;

	/**
	 * Set when the info dialog opens and cleared by its OK button or cancel; saved so
	 * onPrepareDialog fills the dialog again after recreation.
	 */
	boolean showingTrackInfo;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private MenuItem refreshItem;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * autoPlayTrack is the index from the launching intent, -1 meaning none; it is consumed by
	 * onServiceConnected or refreshList, whichever runs with both playlist and service present.
	 */
	private int autoPlayTrack = -1, displayRotation = -1;
	/**
	 * Last text given to setTrackTitle; kept even when the title view is missing so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * bindRequested blocks a second bindService call from onStart while a bind is still waiting
	 * for onServiceConnected; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false, cacheBound, bindRequested = false;
	/**
	 * One Toast instance is reused by showToast, so a new mode message replaces the text of the
	 * visible toast.
	 */
	private Toast toast = null;
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to retry
	 * the pending sound request.
	 */
	private static final int REQUEST_SYSTEM_ALERT_WINDOW = 50;
	private static final String GETTING_TRACK_INFO_KEYt = "GettingTrackInfo";
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Intent extras read in onCreate: a track index to start and a flag that suppresses the
	 * default auto-play.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	/**
	 * Flipped by the blink runnable on every tick so the time view alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it run
	 * on the main thread; task callbacks use it for UI work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Started when playback is paused and stopped on Playing, Preparing, Stopped and in onStop.
	 */
	private BlinkTimer blinkTimer;

	/**
	 * Connection for AudioService; once bound it hands the activity's playlist to the service or
	 * adopts the service's copy, then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service in serviceReference; the code below checks
			// audioService for null rather than assuming the reference yields a service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Initialize the UI when the service is bound
			//
			refreshPlayerUi();

			// onStop stops the blinker, so after rebinding to a service that is paused on this
			// playlist, blinking has to be restarted here.
			if(audioService != null)
			{
				if(isCurrentPlaylistPlaying())
				{
					if(audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			// Both conditions matter: playlist may still be loading through the playlist manager,
			// in which case PlaylistManagerReceiver does this work later.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; a service holding the same playlist lends
				// us its instance; a service playing some other playlist is left alone.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					
					// Set as media player
					//				
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Adopting the service's object means later index changes made by the service
					// show up in this list without copying.
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						// Set as media player
						//
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the shared instance too, otherwise rows would
						// keep drawing the replaced object.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}


				// An explicit track from the intent wins over the default auto-play of track 0.
				// Both are cleared so a later rebind does not start playback again. As in
				// refreshList, either plays only when the service is stopped, or paused on a
				// different playlist.
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !playlistMatches). Example: if the service is paused on this same playlist,
				// mayPlay is false and reopening the screen leaves the paused track alone; if it
				// is paused on another playlist, mayPlay is true.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlistMatches;
				// Example: launched with AutoPlayTrack = 4 and a stopped service, track 4 plays
				// and both flags are cleared; autoPlayPending is also cleared here so track 0 does
				// not follow.
				if(autoPlayTrack >= 0)
				{
					if(mayPlay)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					if(mayPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is reset; audioService keeps its last value and bindRequested stays as
			// it was.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the download cache service; unlike the audio connection it is not bound in
	 * the shown lifecycle methods, so audioCacheService may stay null and the menu handlers fall
	 * back to intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Selects the cache file before requesting the load of this screen's cache file, so
			// the load applies to the selected cache.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264118_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Disconnecting also drops loadTask.
			cacheBound = false;
			loadTask = null;
		}
	};

	private TrackInfoLoader loadTask;

	/**
	 * The blink runnable is created before any view exists, which is why it checks currentTimeView
	 * for null on every tick.
	 */
	public Radio264118()
	{
		// Blinks the current time view while playback is paused
		//
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if(currentTimeView != null)
				{
					// Example: with timeBlinkVisible false the first tick hides the time view and
					// sets the flag to true, so the next tick shows it again.
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
	}

	/**
	 * Builds the controls and list, restores saved state, chooses the playlist source and reads
	 * the launch extras; playback itself only starts once the service connection or playlist
	 * broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264118_activity_title);

		// Inflate the music controls
		//
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls come from a ViewStub; if the layout lacks it, the button lookups
		// below simply find nothing.
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated view keep its own layout id.
			viewStub.setInflatedId(View.NO_ID);
			// inflate replaces the stub in the hierarchy, so later lookups of R.id.music_controls
			// find the inflated layout because NO_ID keeps its own id.
			View playbackControls = viewStub.inflate();
			if(playbackControls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and kept; updatePlayPauseButtons repeats the same lookup
		// if a field is still null.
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

		// recyclerView and layoutManager must be set before refreshList, playTrack or the service
		// connection touch them.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean alreadyShowingTrackInfo = false;
		// A non-null bundle means recreation, so state saved in onSaveInstanceState is read back
		// here.
		if(savedInstanceState != null)
		{
			alreadyShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = alreadyShowingTrackInfo;
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEYt);
			// A fetch that was running when the activity was destroyed counts as showing track
			// info for the playlist age check below.
			if(trackInfoItem != null)
			{
				alreadyShowingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			// Only a fresh start honours the intent's track, so a rotation does not replay a track
			// that was already started.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}

		// Example: a fresh launch from the launcher sets autoPlayPending; a launch from the
		// playback notification, or any recreation, does not.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle the playlist source is chosen now; otherwise the manager's
		// broadcast delivers the result later.
		if(!Radio264118_PlaylistManager.isLoading(this))
		{
			// The track types and files resource arrays decide whether this playlist must be
			// expanded by the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264118_track_types, R.array.Radio264118_track_files);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist older than one day is
			// rejected by the load request.
			if(playlistExpandable)
			{
				// Maximum age of the saved playlist (24 hours)
				//
				long maxAgeMillis = 24 * 60 * 60 * 1000;

				// No maximum age while track information is shown
				//
				if(alreadyShowingTrackInfo)
				{
					maxAgeMillis = 0;
				}

				// The load answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers a
				// full refresh through refreshPlaylist.
				needRefreshAction = true;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Load track info from resources
				//
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable playlists are built synchronously from the four resource arrays;
				// the same path string and creator id are used by refreshPlaylist, so both builds
				// describe the same playlist.
				expander.path = "Radio264118/radio_playlist_1041433_437239_264118";
				expander = expander.fromResources(this, R.array.Radio264118_track_files, R.array.Radio264118_track_titles,
						R.array.Radio264118_track_descriptions, R.array.Radio264118_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;

				// Store the creator ID in the playlist
				//
				expander.id = getClass().getName();

				// refreshList may start playback here only if the service is already bound;
				// otherwise onServiceConnected performs the pending auto-play.
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On recreation the flags came from the bundle, so they are recomputed only on a fresh
			// start.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264118_track_types, R.array.Radio264118_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restarts the refresh spinner if an expansion from an earlier instance is still
			// running.
			if(Radio264118_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set the volume control stream
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display content ads
		//
		LinearLayout holder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, holder);

		// Save the current display rotation
		//
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The default display can be missing, in which case displayRotation keeps -1.
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to read the text color from the toolbar theme instead of
		// using a swatch color.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		// -1 means no swatch was extracted, so only the theme color is applied.
		if(swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarTheme(themeColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the toolbar with a fixed icon;
		// otherwise it is removed from the menu.
		if(shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a refresh started before the
		// menu existed left startProgressWhenReady set, so the spinner starts now.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class with true as the third argument.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean optionSelected = false;
		switch(item.getItemId())
		{
			// Always answers with a toast, whatever is playing.
			case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();

				optionSelected = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position and playlist state are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				refreshPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264118");

				optionSelected = true;
				break;
			}
			// Repeat items are only handled when a playlist exists; otherwise optionSelected stays
			// false and the base class gets the item.
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					optionSelected = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					optionSelected = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					optionSelected = true;
				}

				break;
			}
			// The shuffle items leave optionSelected false, so after changing the mode the item
			// still goes to the base class and its result is returned.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Stopping goes through startService with the service's own stop action rather than a
			// direct call.
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				optionSelected = true;
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// Share text prefers the service's now-playing text, skipped when it equals the
				// no_track string, and appends the item's URI for remote items. Example:
				// now-playing "Song A" on a remote item gives listening_to("Song A") followed by a
				// space and the URI.
				if(audioService != null && audioService.hasTrack())
				{
					String currentTrackTitle = audioService.getNowPlayingText();
					if(currentTrackTitle != null && currentTrackTitle.length() > 0
							&& !currentTrackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, currentTrackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the playlist's current item is formatted instead;
					// -1 means no current item.
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}

				// Last fallback names the station through StationNames.
				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				// Instantiate a new intent with the ACTION_SEND action
				//
				Intent intent = new Intent(Intent.ACTION_SEND);

				// Set the MIME type
				//
				intent.setType("text/plain");

				// Set the text to send
				//
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				// Try to send the text
				//
				startActivity(intent);

				optionSelected = true;
				break;
			}
		}

		// true is returned when this method handled the item or the base class did; false
		// otherwise.
		if(!optionSelected)
		{
			// If we didn't handle the selected item, let the superclass handle it
			//
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			// We handled the selected item, we're done
			//
			return true;
		}

		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The preference can change while the activity is stopped, so it is reread on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		//
		if(!serviceBound && !bindRequested)
		{
			// Set before bindService so a second onStart, or playTrack, does not bind again before
			// onServiceConnected runs.
			bindRequested = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create audio broadcast receiver
		//
		if(audioServiceReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent inside this app; each receiver
			// is created once here and unregistered in onStop.
			IntentFilter filter =
					new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create set ringtone receiver
		//
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create playlist manager receiver
		//
		if(playlistReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the UI
		//
		refreshPlayerUi();
	}

	/**
	 * Saves the playlist, cancels cache syncing, unbinds, unregisters receivers and stops timers;
	 * onStart reverses these steps.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// If the playlist is expandable and not already being saved, save it now
		//
		if(playlistExpandable && !Radio264118_PlaylistManager.isSaving(this))
		{
			// Skipped while the manager is already saving, to avoid a second save of the same
			// file.
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		//
		if(serviceBound)
		{
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Destroy the audio service receiver
		//
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Destroy the set ringtone service receiver
		//
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Destroy the playlist manager receiver
		//
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();

		// progressUpdater may have been posted on either the seek bar or the time view, so it is
		// removed from both.
		if(seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Release the track title and the progress bar
		//
		trackTitleView = null;
		// Cleared views are looked up again by setTrackTitle and the state receiver when needed.
		seekBar = null;

		// Also clears startProgressWhenReady, so a new menu does not restart the spinner.
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout holder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, holder);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, not only before a refresh.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a restart the manager may have finished work while the screen was stopped:
		// EXPANDED triggers a fresh expansion, SAVED reloads the saved file with the one-day age
		// limit.
		if(playlistExpandable)
		{
			AdManager.refresh();

			// Handle playlist loaded/save/error
			//
			PlaylistStatus manageStatus = Radio264118_PlaylistManager.readStatus(this);
			if(manageStatus == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if(manageStatus == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the task and clearing trackInfoItem keeps a late result from opening dialogs
		// on a destroyed activity.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the return from the write-settings screen opened by requestWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_SYSTEM_ALERT_WINDOW)
		{
			// The check is repeated because the user may have left the screen without granting the
			// setting; only then is the pending request dropped.
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestRingtoneSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save current state
		//
		if(trackInfoItem != null)
		{
			// Only saved while a fetch is pending; onCreate treats a restored item as showing
			// track info.
			outState.putParcelable(GETTING_TRACK_INFO_KEYt, trackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML_KEY, lastHtml);

		// Save track info dialog if showing
		//
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset can only be read from the live dialog view, so it is saved only while
		// the dialog is showing.
		if(showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, infoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Plays the tapped row and logs a Play event.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 RecyclerView reports for a row without a position,
		// are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264118");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu stores the list position as the item id and the action as the group id;
		// id -1 goes to the base class.
		int pos = item.getItemId();
		if(pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		int group = item.getGroupId();
		switch(group)
		{
			// Groups 1, 2 and 3 set a ringtone, notification sound or alarm sound; the group
			// number is passed on as the request mode, which later maps to a RingtoneManager type
			// and doubles as the permission request code.
			case 1:
			{
				if(ringtoneMenuEnabled)
				{
					// If system settings can't be written yet, the request is parked and the user
					// is asked to open the settings screen first.
					if(canWriteSettings())
					{
						requestRingtoneSet(1, pos);
					}
					else
					{
						requestWriteSettings(1, pos);
					}
				}
				break;
			}
			case 2:
			{
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestRingtoneSet(2, pos);
					}
					else
					{
						requestWriteSettings(2, pos);
					}
				}
				break;
			}
			case 3:
			{
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestRingtoneSet(3, pos);
					}
					else
					{
						requestWriteSettings(3, pos);
					}
				}
				break;
			}
			// Shares one item; a missing playlist or item produces an error toast instead of an
			// intent.
			case 4:
			{
				if(shareMenuEnabled)
				{
					// formatNowPlaying returns the listening_to wrapper, so the station fallback
					// only applies when that result is empty.
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if(audioItem != null)
						{
							String body = formatNowPlaying(audioItem);
							if(body.length() == 0)
							{
								body = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							// Instantiate a new intent with the ACTION_SEND action
							//
							intent = new Intent(Intent.ACTION_SEND);

							// Set the MIME type
							//
							intent.setType("text/plain");

							// Set the text to send
							//
							intent.putExtra(Intent.EXTRA_TEXT, body);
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
						// Try to send the text
						//
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				// Show the track information
				//
				if(playlist != null)
				{
					// The item is stored first and the progress dialog is shown; onPrepareDialog
					// then starts the matching fetch for it.
					AudioItem info = playlist.getItem(pos);
					if(info != null)
					{
						info.type.isLiveStream();
						trackInfoItem = info;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}
			// Play with caching: a play request is wrapped in a PendingIntent and handed to the
			// cache service, which fires it after the download.
			case 11:
			{
				// Play with autocaching enabled
				//
				if(playlist != null)
				{
					// Only downloadable items that are not live streams can be cached and played
					// this way.
					AudioItem track = playlist.getItem(pos);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Start the audio service after download request is complete
						//
						int playRequestCode = RequestCodes.next();
						// The field is copied to a local, which shadows it for the rest of this
						// block.
						Playlist playlist = this.playlist;
						String title = track.title;

						// The play intent carries the track index, the playlist id, the manager's
						// action prefix and the title, so it can be handled once the download
						// finishes.
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

						if(playlist != null)
						{
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
						}

						// Attach the action prefix
						//
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264118_PlaylistManager.getActionPrefix());

						// Attach the track title, if we have one
						//
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}

						// Attach the load intent
						//
						Intent loadIntent = Radio264118_PlaylistManager.buildLoadIntent(this,
								"Radio264118_playlist.json");

						// A separate PendingIntent with its own request code wraps the manager's
						// load request for the saved playlist file, so the two PendingIntents
						// don't replace each other.
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));

						// Flag 0 keeps the default PendingIntent behaviour; the fresh request code
						// keeps it distinct from earlier play requests.
						PendingIntent autoPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if(autoPlay != null)
						{
							// A bound cache service takes the request directly; otherwise the same
							// download is sent as an intent that starts the service.
							if(audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true, autoPlay);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlay);
								startService(cacheIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264118");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			case 12:
			{
				// Cache file
				//
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(pos);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Download the file only (but don't play)
						//
						if(audioCacheService != null)
						{
							// queueDownload only downloads; no play intent is attached.
							audioCacheService.queueDownload(track.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);

							// Don't autoplay after download is complete
							//
							cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}

				break;
			}
			// Cancelling needs the bound cache service; without it the item is ignored.
			case 13:
			{
				// Cancel download
				//
				if(playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(pos);
					if(track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}

				break;
			}
			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
			{
				// Play Track/Play File
				//
				playTrack(pos);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264118");

				break;
			}
			case 16:
			{
				// Pause track
				//
				if(audioService != null && playlist != null)
				{
					// The current playlist must be playing, and the selected
					// track must be the current one
					//
					if(playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos))
					{
						// The pause is sent only when this playlist is in the service and the row
						// is its current track.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			}
			case 17:
			{
				// Stop track
				//
				if(audioService != null && playlist != null)
				{
					// The current playlist must be playing, and the selected
					// track must be the current one
					//
					if(playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}
			case 18:
			{
				// Reset playback position
				//
				if(audioService != null && playlist != null)
				{
					// canSeek records whether any progress was reset, which decides if the list is
					// redrawn.
					boolean canSeek = false;
					// For the current track of this playlist, playback is stopped before the saved
					// progress is zeroed, so the stored position isn't overwritten by the running
					// player.
					if(playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if(audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(pos), 0);
						}

						canSeek = true;
					}
					else if(audioCacheService != null)
					{
						// Other rows only have their stored progress reset, and only when the
						// cache service is bound.
						audioCacheService.updateProgress(playlist.getUri(pos), 0);

						canSeek = true;
					}

					// Update the current list display
					//
					if(canSeek)
					{
						// notifyDataSetChanged redraws every row, since progress is shown per row.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Deletion uses the bound service if there is one, otherwise a DELETE intent with the
			// item's URI.
			case 19:
			{
				// Delete cache item
				//
				if(playlist != null)
				{
					AudioItem workItem = playlist.getItem(pos);
					if(workItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(workItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", workItem.uri);

							startService(cacheIntent);
						}
					}
				}

				break;
			}
			// Unknown groups go to the base class; every handled group returns true, even when
			// nothing was done.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the long-press menu for one row, using the row position as every item's id so
	 * onContextItemSelected can find the track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		// Invalid positions get no menu entries at all.
		if(playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info flow; it is only offered when the item exists.
				menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a telephony-capable device, checked through hasPhone.
			if(ringtoneMenuEnabled && hasPhone())
			{
				menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(notificationMenuEnabled)
			{
				menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(alarmMenuEnabled)
			{
				menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(shareMenuEnabled)
			{
				menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264118_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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

	/**
	 * Creates the track info dialog and the progress dialog shown while details are fetched;
	 * onPrepareDialog fills them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch(id)
		{
			// The dialog view is kept in infoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so a closed dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			// Indeterminate progress dialog shown while a track info task runs.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and forgets the item; the dialog is only
						// removed when a task was running.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = dialog;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Runs every time a managed dialog is shown, so the info dialog is refilled from the info
	 * fields and the progress dialog starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		// Set alert dialog values
		//
		if(dialogId == DIALOG_TRACK_INFO)
		{
			// The fields are only applied while showingTrackInfo is set.
			if(showingTrackInfo)
			{
				if(infoView != null)
				{
					// Get the TextView and set its content
					//
					TextView view = (TextView)infoView.findViewById(R.id.title_text);
					if(view != null)
					{
						String display = "";
						// An empty or missing title falls back to the track_has_no_title string.
						if(infoTitle != null && infoTitle.length() > 0)
						{
							display = infoTitle;
						}
						else
						{
							display = getString(R.string.track_has_no_title);
						}

						view.setText(display);
					}

					// Each optional section (artist, album, year, stream details, description)
					// shows its heading, divider and text only when its value is non-empty.
					// Example: infoArtist "" sets all three artist views to GONE.
					View heading = infoView.findViewById(R.id.artist_heading);
					View divider = infoView.findViewById(R.id.artist_line);
					view = (TextView)infoView.findViewById(R.id.artist_text);
					if(infoArtist != null && infoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if(view != null)
						{
							view.setText(infoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if(view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.album_heading);
					divider = infoView.findViewById(R.id.album_line);
					view = (TextView)infoView.findViewById(R.id.album_text);
					if(infoAlbum != null && infoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if(view != null)
						{
							view.setText(infoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if(view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.year_heading);
					divider = infoView.findViewById(R.id.year_line);
					view = (TextView)infoView.findViewById(R.id.year_text);
					if(infoYear != null && infoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if(view != null)
						{
							view.setText(infoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if(view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.shoutcast_heading);
					divider = infoView.findViewById(R.id.shoutcast_line);
					view = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if(infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if(view != null)
						{
							view.setText(infoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if(view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = infoView.findViewById(R.id.description_heading);
					divider = infoView.findViewById(R.id.description_line);
					view = (TextView)infoView.findViewById(R.id.description_text);
					if(infoDescription != null && infoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if(view != null)
						{
							view.setText(infoDescription);
							view.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							//
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posting the scroll waits until the text has been laid out;
								// scrolling immediately could be clamped to the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if(view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			// Captured in a final local so the listeners below keep the item even after
			// trackInfoItem is cleared.
			final AudioItem pending = trackInfoItem;

			if(pending != null)
			{
				// Live streams query stream info; files query track tags from an asset or a remote
				// URL.
				if(pending.type.isLiveStream())
				{
					// Getting station info- start asynchronous task
					//
					if(hasChangedHtml(pending.uri))
					{
						// A new stream info task runs only when hasChangedHtml reports the URL
						// differs from lastHtml; otherwise the dialog opens with empty stream
						// info.
						trackInfoItem = pending;

						StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(pending, info);
							}

							@Override
							public void onError(String url, int code)
							{
							}
						};

						// The task is stored in infoTask so the progress dialog's cancel can stop
						// it; onError does nothing, so a failed request leaves the progress dialog
						// up until the user cancels it.
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{pending.uri});
					}
					else
					{
						showTrackInfo(pending, StreamInfo.empty());
					}
				}
				else
				{
					// Getting track info- start asynchronous task
					//
					trackInfoItem = pending;

					// The listener clears the fetch state first, then posts the UI work to the
					// handler so dialog changes run on the main thread whichever thread calls
					// back.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							infoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										infoTitle = pending.title;
										// A null TrackInfo gives empty album, artist and year,
										// which onPrepareDialog turns into hidden sections.
										infoAlbum = info != null ? info.album : "";
										infoArtist = info != null ? info.artist : "";
										infoYear = info != null ? info.year : "";
										infoShoutcast = "";
										infoDescription = pending.description;
										infoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Asset items are opened from the APK's assets and read through a file
					// descriptor.
					if(pending.isAsset())
					{
						// Launch asset file info task
						//
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String assetPath = pending.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder uses the uri as is.
							if(folder != null && !"".equals(folder))
							{
								// Add the folder path to the file name
								//
								assetPath = folder + "/" + assetPath;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch(IOException e)
						{
							// If the asset can't be opened, the fetch state is cleared and the
							// info dialog is shown with the item's own title and description.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(pending, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Launch remote file info task
						//
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{pending.uri});
					}
				}
			}
			else
			{
				// With no pending item, for example after a fetch finished during recreation, the
				// progress dialog is just removed.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators by id.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Start the playlist playing
					//
					audioService.setPlaylist(playlist);

					// Set as media player
					//
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264118");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// While this playlist is in the service, previous and next go to the service;
				// otherwise only the playlist's local index moves and the list is redrawn.
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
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
				}
			}
			else if(id == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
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
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggle the shuffle mode
				//
				Playlist.ShuffleMode mode = getPlaylistMode();
				// The toggle reads the saved preference first, so it flips what was last chosen
				// even if the playlist holds another mode.
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Toggle the repeat mode
				//
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch(repeatMode)
				{
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				}
			}
		}
	}

	/**
	 * Colors the play, pause and stop icons and the title and time text with the toolbar text
	 * color; -1 reads the color from the toolbar theme, any other value is used directly.
	 */
	private void applyToolbarTheme(int themeColor)
	{
		// If the toolbar theme can't be resolved (id 0), themeColor keeps its previous value,
		// initially 0xDFFFFFFF.
		if(themeColor == -1)
		{
			int menuThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(menuThemeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, menuThemeId));
				this.themeColor = themeColor;
			}
		}
		else
		{
			this.themeColor = themeColor;
		}

		// The accent color defaults to the text color and is replaced by the theme's accent when
		// the theme resolves.
		themeAccentColor = this.themeColor;
		int menuThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(menuThemeId != 0)
		{
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, menuThemeId), this.themeColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if(icon != null)
		{
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if(icon != null)
		{
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(this.themeColor);
		}

		icon = (ImageView)findViewById(R.id.stop);
		if(icon != null)
		{
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the event name from the type string: "Radio".toLowerCase() + "_event" gives
	 * "radio_event".
	 */
	private static String analyticsEventName()
	{
		String eventName = "Radio";

		String result = eventName.toLowerCase() + "_event";
		return result;
	}

	/**
	 * Starts a full expansion through the playlist manager; the result arrives as
	 * PLAYLIST_EXPANDED or as an ERROR broadcast carrying ERROR_EXPANDING.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio264118_PlaylistManager.class);
		// The expander is configured like the synchronous path in onCreate but without the
		// resource arrays; the arrays travel as extras instead, for the manager to read.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264118/radio_playlist_1041433_437239_264118";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		// Store the creator ID in the playlist
		//
		expander.id = getClass().getName();

		// Hand the playlist to the playlist manager
		//
		Radio264118_PlaylistManager.setLoadedPlaylist(expander.build());

		// Add file and info resources
		//
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264118_track_files);
		// Resource ids rather than contents are sent, so the manager reads the arrays itself.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264118_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264118_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264118_track_types);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264118_playlist.json");
		// Asks the manager to save the expanded list to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the spinner now, or marks it for onCreateOptionsMenu if the menu is not built yet.
		startRefreshAnimation();
	}

	/**
	 * Expands the refresh item's action view as a spinner when the item exists; otherwise
	 * startProgressWhenReady stays true so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		boolean doStart = true;
		if(refreshItem != null)
		{
			doStart = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		startProgressWhenReady = doStart;
	}

	/**
	 * Asks the manager to load the saved JSON file; maxAgeMillis is passed through unchanged as
	 * the age limit.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.action.LOAD",
				null, this, Radio264118_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264118_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds and opens the track info dialog for a stream or a fallback item; the work is posted
	 * to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result)
	{
		// Clear previous task and close the dialog
		//
		infoTask = null;
		// Cleared before posting so a recreation in between does not restart the fetch.
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newLine = System.getProperty("line.separator");
					String title = "";
					String description = "";
					// Example: item title "Station" and song title "Live Set" give "Station", two
					// line separators, then "Live Set"; an empty song title leaves just "Station".
					if(result != null && result != StreamInfo.empty())
					{
						if(result.getSongTitle().length() > 0)
						{
							title = item.title + newLine + newLine + result.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						// A non-zero status selects the online text, zero the offline text;
						// listener counts, peak, maximum and bitrate follow on separate lines.
						description = getString(result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						description += newLine + getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						title = item.title;
					}

					// Save the data
					//
					infoTitle = title;
					infoAlbum = "";
					infoArtist = "";
					infoYear = "";
					// The stream details go into the shoutcast section; album, artist and year are
					// cleared so those sections stay hidden.
					infoShoutcast = description;
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true for a non-null URL that differs from lastHtml; a null URL always returns false.
	 */
	private boolean hasChangedHtml(String url)
	{
		if(url == null)
		{
			return false;
		}

		return !url.equals(lastHtml);
	}

	/**
	 * One listener serves both buttons, and the callers tell them apart by the button argument.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Saves the first fully visible row and the playlist's state and current index in this
	 * activity's private preferences.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int firstVisiblePosA = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			if(firstVisiblePosA == -1)
			{
				firstVisiblePosA = 0;
			}

			// Store values between instances here
			//
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				// Initialize the preferences editor
				//
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					// Save the last visible position
					//
					editor.putInt("listIndex", firstVisiblePosA);

					// Save the current playlist state
					//
					if(playlist != null)
					{
						// The state is stored by enum name, together with the current index, which
						// may be -1.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds share text for one item: the title, then album, artist and year in parentheses, then
	 * the URI for remote items. Example: title "Song", empty album, artist "Band", year "1999"
	 * gives "Song (Band, 1999)".
	 */
	private String formatNowPlaying(AudioItem info)
	{
		String nowPlaying = "";
		if(info != null)
		{
			if(info.title != null && info.title.length() > 0)
			{
				String title = info.title, album = info.album,
						artist = info.artist, year = info.year;

				// Build the text to share
				//
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty parts are added, comma separated, so no empty parentheses appear.
				if(hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";

					if(hasAlbum)
					{
						nowPlaying += album;

						if(hasArtist)
						{
							nowPlaying += ", " + artist;
						}

						if(hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						if(hasArtist)
						{
							nowPlaying += artist;

							if(hasYear)
							{
								nowPlaying += ", " + year;
							}
						}
						else if(hasYear)
						{
							nowPlaying += year;
						}
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}

				if(info.isRemote())
				{
					if(nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += info.uri;
				}
			}
			else if(info.uri != null && info.uri.length() > 0)
			{
				nowPlaying = info.uri;
			}
		}

		// Always wraps the text in listening_to; an item with no title and no URI passes an empty
		// string.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll position, then performs any
	 * pending auto-play.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264118));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// And restore from saved preferences
		//
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Restore the last visible position
			//
			int savedListIndex = prefs.getInt("listIndex", 0);
			// The index saved by savePlaybackState is restored, 0 when nothing was saved.
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(savedListIndex);
			}
		}

		// Without both a playlist and a bound service nothing is played and the flags are kept, so
		// onServiceConnected can act on them later.
		if(playlist != null && audioService != null)
		{
			// Same rule as in onServiceConnected: play only when the service is stopped, or paused
			// on another playlist.
			if(autoPlayTrack >= 0)
			{
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playlistMatches)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Nothing pending means nothing to clear, so the method returns early.
				if(!autoPlayPending)
				{
					return;
				}

				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !playlistMatches)
				{
					playTrack(0);
				}
			}

			// Cleared even when playback was not allowed, so the default track is tried only once.
			autoPlayPending = false;
		}
	}

	/**
	 * Makes pos current, tells the service to play it, and refreshes the controls or binds if the
	 * service is not bound yet.
	 */
	private void playTrack(int pos)
	{
		if(playlist != null)
		{
			// The index changes first, even if the row turns out to have no item and the method
			// returns.
			playlist.setCurrentIndex(pos);
		}

		// The item is read through the adapter, so an out-of-range position yields null and
		// returns.
		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = audioListAdapter != null
				? audioListAdapter.getItem(pos) : null;

		if(item == null)
		{
			return;
		}

		if(audioService != null)
		{
			// Start the playlist playing
			//
			audioService.setPlaylist(playlist);

			// Set as media player
			//
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// Only the track index is sent; the playlist was set directly on the service just
			// above.
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", pos);
			startService(intent);

			// Clean up track title display
			//
			trackTitleView = null;

			// The same play intent is reused to bind when needed; otherwise the controls update at
			// once.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Updates title, time and buttons from the service, and only while this playlist is the one in
	 * the service.
	 */
	private void refreshPlayerUi()
	{
		// Initialize the UI
		//
		if(audioService != null && isCurrentPlaylistPlaying())
		{
			// A service without a track shows "0:00".
			if(audioService.hasTrack())
			{
				// Update track title now playing text
				//
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update position information
				//
				int position = audioService.getPosition();
				// A position of -1 means no position yet and shows "0:00".
				setCurrentTimeText(position != -1
						? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before posting keeps a single update chain running; without it each
					// refresh would add another one-second loop.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			// The buttons reflect isPlaying only for this playlist.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stores the text in statusText first, then sets it on the title view if the view can be
	 * found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows non-empty text through the reused toast; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if(text == null || text.length() <= 0)
		{
			return;
		}

		if(toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if(toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Updates the seek bar and time text from the service and reposts itself after 1000 ms while
	 * playing, so the chain stops on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is still sent to the seek bar, but the text shows "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);

						// Update the text view
						//
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);

						// Reset the text view
						//
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated, and the loop reposts on
					// the time view instead.
					int position = audioService.getPosition();
					if(position != -1)
					{
						// Update the text view
						//
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// Reset the text view
						//
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Checks storage permission before setting a sound; with it granted the sound is set at once,
	 * otherwise the request waits for onRequestPermissionsResult.
	 */
	private void requestRingtoneSet(int mode, int pos)
	{
		// Stored first so the answer to the permission request can find the item again.
		pendingRequestCode = mode;
		pendingItemIndex = pos;

		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a dialog explains it first and only its OK
			// button requests the permission; every other way out clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch(button)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio264118.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// The mode (1 to 3) is used as the permission request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mode);
			}
		}
		else
		{
			// Maps the mode to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; other
			// modes do nothing.
			switch(mode)
			{
				case 1:
					// Ringtone
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Notification Sound
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Alarm Sound
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is finished here, so the pending fields are cleared.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks storage, index, stream type and device capability, then starts SetRingtoneService
	 * with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int item, int type)
	{
		// Check if the device has external storage
		//
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// External storage is available, set the item as the requested sound
			//
			if(playlist != null)
			{
				AudioItem songInfo = null;
				// Invalid indexes give a null item and the could-not-get-item toast.
				if(playlist.isValidIndex(item))
				{
					songInfo = playlist.getItem(item);
				}

				if(songInfo != null)
				{
					// Live streams and ringtones on devices without a phone are refused with a
					// toast naming the sound type.
					if(songInfo.type.isLiveStream())
					{
						// Inform the user that live streams can't be set as sounds
						//
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Inform the user that ringtones can't be set without a phone
						//
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Launch the service to set the sound
						//
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", songInfo);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage is not available, alert the user
			//
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having a phone.
	 */
	private boolean hasPhone()
	{
		boolean validPhone = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
		{
			int phoneType = manager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				validPhone = false;
			}
		}

		return validPhone;
	}

	/**
	 * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so it
	 * returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Find out whether we can edit system settings (Marshmallow and up only)
			//
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Parks the request and asks the user to allow writing system settings; on OK the system
	 * screen for this package opens.
	 */
	private void requestWriteSettings(final int mode, int pos)
	{
		pendingRequestCode = mode;
		pendingItemIndex = pos;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch(button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Allow the system to grant permission to write settings
						//
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						// The result returns to onActivityResult under
						// REQUEST_SYSTEM_ALERT_WINDOW.
						startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Returns the name of the type of sound contained in 'type' (ringtone,
	// notification, alarm).
	//
	private String soundTypeName(int type)
	{
		// Maps the three RingtoneManager types to their display names.
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
				// Any other type throws IllegalArgumentException; setAsSound's callers pass only
				// the three types above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtoneSet; an empty grantResults array, as for a
	 * cancelled request, or a denial sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[],
			int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				// The stored item index is used rather than anything from the result, so it must
				// still be set when the answer arrives.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending fields are cleared for every request code, handled or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows exactly one of play and pause: pause only while playing and this playlist is in the
	 * service.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
		// Example: the service plays another playlist, so playing is true but isCurrentPlaylist is
		// false and the play button stays visible.
		boolean showPauseButton = playing && isCurrentPlaylist;

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then starts a SAVE of the
	 * JSON file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.action.SAVE",
				null, this, Radio264118_PlaylistManager.class);

		// Save to the playlist file
		//
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264118_playlist.json");

		// The playlist has to be handed over before the service starts, because the save reads it
		// from this slot.
		Radio264118_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Collapses the spinner if the menu item exists and always clears startProgressWhenReady.
	 */
	private void stopRefreshAnimation()
	{
		boolean doStart = false;
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = doStart;
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes; it is separate from the
	 * activity's own preferences used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		Context context = this;

		// Get shared preferences for the activity
		//
		SharedPreferences result = context.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
		return result;
	}

	/**
	 * True when the service's playlist is the same playlist as ours, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playlistPlaying = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return playlistPlaying;
	}

	/**
	 * Shuffle mode comes from the saved preference, else the playlist, else the service, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(result == null)
		{
			// Determine a default mode from current playlist (if available)
			//
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	// Attaches the given playlist to the audio service, keeping the current track
	// of the service's playlist
	//
	private void attachPlayer(Playlist newPlaylist)
	{
		// Gives newPlaylist to the service while keeping the track the service is on, if that
		// track exists in the new list.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Playlist.prepare is called before the comparisons below.
				Playlist.prepare();
				// When the service playlist does not match, attaching continues only if it is the
				// same playlist; for a different playlist the method returns and the service keeps
				// its own.
				if(!servicePlaylist.matches((Object)playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item; otherwise the item is searched for in the new list, first as the same
					// object, then by URI.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if(current != null)
						{
							index = newPlaylist.indexOf(current);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or beyond the list leaves the new playlist's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so the list shows playing
				// or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and saves it as REPEAT_MODE; a
	 * non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			// Display a message to the user to indicate that the mode was changed
			//
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to both playlist objects, which may differ, and saves it as
	 * PLAYLIST_MODE, the key getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			// Display a message to the user to indicate that the mode was changed
			//
			showToast(message);
		}
	}

	/**
	 * These flags gate both the context menu entries and their handlers; as initialized, only
	 * sharing is offered.
	 */
	private boolean ringtoneMenuEnabled = false, notificationMenuEnabled = false,
			alarmMenuEnabled = false, shareMenuEnabled = true;

	/**
	 * Controls whether the share action stays in the options menu.
	 */
	private boolean shareEnabled = true;

	/* Initialized in onCreate */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Registered in onStart for the ringtone service's success and error actions; neither branch
	 * acts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Keeps the controls in step with the service; broadcasts are dropped unless this playlist is
	 * the one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only process messages if our playlist is playing
			//
			if(!isCurrentPlaylistPlaying())
			{
				return;
			}

			if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String play = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing (NullPointerException) or not a
				// PlaybackState name (IllegalArgumentException).
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(play);
				switch(state)
				{
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						// Show the current time view
						//
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					// Paused starts the blinker, and the time view keeps blinking until a Playing,
					// Preparing or Stopped broadcast stops it.
					case Paused:

						updatePlayPauseButtons(false);

						// Start blinking the current time view
						//
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					// Preparing shows the pause button at once and resets progress to 0 before the
					// new track starts.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Show the current time view
						//
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the progress meter
						//
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					// Stopped finds the seek bar if needed, resets progress and time, and makes
					// the time view visible again.
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// Reset the time view
						//
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Show the current time view
						//
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position changed
				//
				if(seekBar != null)
				{
					// Update the seek bar position
					//
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					// The seek position extra defaults to 0 when missing.
					seekBar.setProgress(position);

					// Update the text view
					//
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					// Update the text view
					//
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update the "Now Playing" display
				//
				String nowPlaying = intent.getStringExtra(
						"com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text is shown as the no_track string.
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped, clear the display unless it
					// shows the "no track" text
					//
					if(audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						// While the service is stopped, new text blanks the title unless the title
						// already shows no_track.
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if(!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				// Display the error message
				//
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				// Only ERROR broadcasts reach here, and their message replaces the track title.
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Its onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's results and installs the loaded or expanded playlist in the
	 * activity, the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// initPlayback is decided against the old playlist, before the loaded one replaces
				// it: true when the service has no playlist or the same playlist.
				boolean initPlayback = false;

				if(audioService != null)
				{
					// Only initialize if the audio service doesn't have a playlist (or
					// if it's the same as our current playlist)
					//
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						initPlayback = true;
					}
				}

				// The repeat mode carries over from the old playlist (OFF if none) and the shuffle
				// mode comes from getPlaylistMode, so a load keeps the user's choices.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Get the loaded playlist from the playlist manager
				//
				Playlist loadedPlaylist = Radio264118_PlaylistManager.getLoadedPlaylist();
				// A null result from the manager leaves the current playlist as it is.
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Connect the playlist to the audio service
					//
					attachPlayer(playlist);

					// Refresh the UI to match the loaded playlist
					//
					refreshList();

					// The loaded playlist is saved straight back, after its repeat and shuffle
					// modes were set above.
					savePlaylist();

					// When initPlayback is true the service gets this playlist even if
					// attachPlayer returned early.
					if(initPlayback)
					{
						audioService.setPlaylist(playlist);

						// Set as media player
						//
						audioService.playerType = 3;
					}

					// Because onStop stops the blinker, a paused service is shown blinking again
					// here as well.
					refreshPlayerUi();

					if(audioService != null && isCurrentPlaylistPlaying())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if(blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, for example one older than the age limit, falls back
				// to a full expansion.
				refreshPlaylist();
			}
			else if("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean initPlayback = false;

				if(audioService != null)
				{
					// Only initialize if the audio service doesn't have a playlist (or
					// if it's the same as our current playlist)
					//
					Playlist servicePlaylist = audioService.getPlaylist();
					// Same handling as PLAYLIST_LOADED, without the save-back and blink restart,
					// since the expansion was asked to save already.
					if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						initPlayback = true;
					}
				}

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// Get the expanded playlist from the playlist manager
				//
				Playlist loadedPlaylist = Radio264118_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Connect the playlist to the audio service
					//
					attachPlayer(playlist);

					// Refresh the UI to match the loaded playlist
					//
					refreshList();

					if(initPlayback)
					{
						audioService.setPlaylist(playlist);

						// Set as media player
						//
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.dalroren.radio.al.alam.Radio264118.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only expansion errors change the UI, by stopping the spinner.
							stopRefreshAnimation();
							break;
						default:
							// For all other status codes, do nothing
							//
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player's
	 * current track, in the background, and redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads it without a null check.
		 */
		Radio264118 owner;

		@Override
		protected final Object doInBackground(Object params[])
		{
			boolean changes = false;
			// Work runs only when both a playlist and a bound cache service exist; otherwise no
			// records are touched and false is returned.
			Playlist p = owner.playlist;
			if(p != null && owner.audioCacheService != null)
			{
				// File checks below run only when NetworkState.isWifi returns true.
				boolean cachingEnabled = NetworkState.isWifi();

				// Queued downloads are restarted only when NetworkState.isDownloadAllowed returns
				// true.
				boolean downloadingEnabled = NetworkState.isDownloadAllowed();

				if(owner.audioService != null)
				{
					// Decides whether this playlist is in the service; if not, AudioItem.empty()
					// takes the place of the current item.
					boolean playlistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					// The loop also checks isCancelled so onStop's cancel ends it between items.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}

						String path = item.uri;
						boolean currentTrack = item.isSameAs(current);
						// Only items the cache service knows about are checked; others are
						// skipped.
						if(owner.audioCacheService.isAvailable(path))
						{
							boolean fileExists = false;
							CacheItem ci = owner.audioCacheService.getItem(path);
							// A cached item whose file cannot be confirmed is marked uncached; a
							// DOWNLOADED item becomes cached if its file exists, otherwise its
							// state goes back to NONE.
							if(ci.cached)
							{
								// Check if the cached file still exists
								//
								if(cachingEnabled && owner.audioCacheService != null)
								{
									String fileName = ci.fileName;
									if(fileName != null && fileName.length() > 0)
									{
										String filePath = owner.audioCacheService
												.getFilePath(fileName);
										File checkFile = new File(filePath);
										fileExists = checkFile.exists();
									}
								}

								if(!fileExists)
								{
									// File isn't available now, set status as uncached again
									//
									owner.audioCacheService.markCached(path, false);

									changes = true;
								}
							}
							else if(ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Mark the track as cached if the cached file is available,
								// otherwise reset its state
								//
								if(cachingEnabled && owner.audioCacheService != null)
								{
									String fileName = ci.fileName;
									if(fileName != null && fileName.length() > 0)
									{
										String filePath = owner.audioCacheService
												.getFilePath(fileName);
										File checkFile = new File(filePath);
										fileExists = checkFile.exists();
									}
								}

								// In both outcomes the record changed, so changes is set either
								// way.
								if(fileExists)
								{
									owner.audioCacheService.markCached(path, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}

								changes = true;
							}

							// Restart queued downloads, and reset tracks that are still marked
							// as playing although they aren't
							//
							CacheItem.CacheState cs = ci.state;
							// Example: a QUEUED item that is downloadable and not a live stream is
							// queued again; a PLAYING or STREAMING item that is not the current
							// track of this playlist becomes STOPPED.
							if(downloadingEnabled && cs == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
								{
									owner.audioCacheService.queueDownload(item.uri);
								}
							}
							else if((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !currentTrack))
							{
								owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);

								changes = true;
							}
						}

						// The current track of this playlist is set to STREAMING, PLAYING or
						// PAUSED to match the service.
						if(playlistPlaying && currentTrack)
						{
							if(owner.audioService.isPlaying())
							{
								// The current track is playing or streaming
								//
								if(owner.audioService.isStreaming())
								{
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
								}

								changes = true;
							}
							else if(owner.audioService.isPaused())
							{
								owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);

								changes = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; play states are left
					// unchanged.
					int count = owner.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}

						String path = item.uri;
						if(owner.audioCacheService.isAvailable(path))
						{
							boolean fileExists = false;
							CacheItem ci = owner.audioCacheService.getItem(path);
							if(ci.cached)
							{
								// Check if the cached file still exists
								//
								if(cachingEnabled && owner.audioCacheService != null)
								{
									String fileName = ci.fileName;
									if(fileName != null && fileName.length() > 0)
									{
										String filePath = owner.audioCacheService
												.getFilePath(fileName);
										File checkFile = new File(filePath);
										fileExists = checkFile.exists();
									}
								}

								if(!fileExists)
								{
									// File isn't available now, set status as uncached again
									//
									owner.audioCacheService.markCached(path, false);

									changes = true;
								}
							}
							else if(ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Mark the track as cached if the cached file is available,
								// otherwise reset its state
								//
								if(cachingEnabled && owner.audioCacheService != null)
								{
									String fileName = ci.fileName;
									if(fileName != null && fileName.length() > 0)
									{
										String filePath = owner.audioCacheService
												.getFilePath(fileName);
										File checkFile = new File(filePath);
										fileExists = checkFile.exists();
									}
								}

								if(fileExists)
								{
									owner.audioCacheService.markCached(path, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}

								changes = true;
							}
						}
					}
				}
			}
			else if(owner.playlist != null)
			{
				// (No cache service)
				//
				AudioCacheService service = owner.audioCacheService;
			}

			// The flag is boxed as the task result for onPostExecute.
			return Boolean.valueOf(changes);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when records changed and the task was not cancelled; result is the
		 * Boolean from doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if(!isCancelled())
			{
				if(changed.booleanValue() && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
