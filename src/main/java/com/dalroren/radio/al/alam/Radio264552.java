/*
 * Shows a radio station list in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending action intents to a bound AudioService. When the track resources are static,
 * the playlist is built here at once. When they are expandable, the playlist manager service loads
 * or expands it, and PlaylistManagerReceiver takes the result, syncs it with the service and shows
 * it. AudioServiceReceiver keeps the title, elapsed time and play/pause buttons in step with
 * service broadcasts, but only while the service holds this activity's playlist. Context menu
 * entries open a track info dialog filled by background tasks, share an item, or set a track as a
 * ringtone, notification or alarm sound once the write-settings and storage grants are in place.
 * The service binding and the three local receivers are set up in onStart and undone in onStop.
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

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class Radio264552 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Request codes 1 to 3 also serve as the sound types carried by context menu groups 1 to 3 and
	// by pendingRequestCode. This lets setSoundWithPermission pass its soundType straight to
	// requestPermissions, and lets onRequestPermissionsResult map the code back to a
	// RingtoneManager type.
	private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	// Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	// onActivityResult uses it to resume the parked sound request.
	private final static int PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	// Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
	// refills it every time showDialog is called.
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	// One ParentChecker is shared by every instance of this activity; isParentReachable asks it
	// about the "material" parent.
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	private int backgroundColor;
	// Last text given to setTrackTitle. It is saved in the instance state so a recreated activity
	// shows the same title before the service reconnects. The stop handling compares it with the
	// no_track string.
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	// Track info
	int trackInfoScrollY;
	// These fields feed the track info dialog. fillTrackInfo and the TrackInfoListener set them,
	// onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
	// across recreation so the dialog can be shown again with the same content.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose info is being fetched. It is non-null while the progress dialog waits and is
	// cleared when the fetch ends or is cancelled. It is saved as a parcelable so that onCreate
	// treats the info as pending.
	AudioItem trackInfoItem;
	// Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	// it.
	TrackInfoTask trackInfoTask;
	// Uri of the last live stream whose info request reported error code -1 or -3. onPrepareDialog
	// does not request that uri again and opens the dialog without stream details. The value is
	// saved across recreation.
	volatile String lastBadHtml;

	// True when the track resources describe a playlist the playlist manager must expand. It
	// decides whether the playlist is loaded from and saved to JSON, and whether onRestart reloads
	// it.
	private boolean playlistExpandable;
	// Set in onCreate for a fresh launch that does not come from the notification. It is consumed
	// once, by onServiceConnected or refreshPlaylistView, whichever first has both a playlist and
	// a service, to start track 0.
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh menu item whose action view is expanded as a progress indicator while the playlist
	// expands. It is null before the menu exists or when the menu drops the refresh item.
	private MenuItem refreshMenuItem;
	// Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then shows the
	// indicator. It is saved across recreation.
	private boolean progressPending;
	// Whether the options menu keeps the refresh item. It is true for an expandable playlist.
	private boolean needsRefresh;
	// True while the track info dialog is meant to be visible; its OK button and cancel listener
	// clear it. A saved true value makes onCreate force an immediate playlist refresh instead of
	// accepting a 24-hour-old file.
	boolean showingTrackInfo;
	// The playlist this activity shows. onServiceConnected may replace it with the service's own
	// instance, and PlaylistManagerReceiver with the manager's. isPlaylistPlaying compares it with
	// the service playlist.
	private Playlist playlist;
	private TrackInfoLoader cacheObserver;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Id passed to StationNames.getName for the station name used when a share message would
	// otherwise be empty.
	int shareFallbackId = -1;
	// pendingRequestCode holds the sound type (1 to 3) and pendingTrackIndex the list position.
	// Both are -1 when no sound request is waiting, and every finishing path resets the pair
	// together.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Re-read from PodcastPreferences in every onStart. The intents built here send player type 3
	// regardless.
	private PlayerType playerType = PlayerType.STREAM;
	// A single Toast reused by showToast, so a quick series of mode changes updates one toast
	// instead of creating a new one each time.
	private Toast toast = null;

	// Colour applied to the player controls; applyToolbarColors overwrites it from the theme or
	// from a toolbar swatch.
	private int foregroundColor = -536870913;
	private int toolbarColor = -536870913;

	private boolean serviceBound = false;
	// Stops onStart from binding a second time while a bind is in flight. onStop clears it
	// together with serviceBound after unbinding.
	private boolean serviceBindPending = false;

	// Nothing in this class reassigns these flags. They decide which entries
	// onCreateItemContextMenu adds and which groups onContextItemSelected acts on.
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Blink phase for progressTicker, flipped on each tick.
	private boolean timeVisible = false;
	// Created while the activity is being constructed, so it posts to the main thread. Dialog work
	// from the info task callbacks is posted through it.
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// Track index from the launching intent's AutoPlayTrack extra on a fresh start, otherwise -1.
	// It is consumed, together with autoPlayPending, the first time both a playlist and the
	// service are present.
	private int autoPlayTrack = -1;

	// On connect it refreshes the controls, then either adopts the service's playlist when it is
	// the same one or gives this activity's playlist to an empty service. Last, it starts any
	// pending autoplay.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			refreshPlaybackState();

			// A paused service on this playlist must not leave the elapsed time blinking.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				stopProgressTicker();

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches this one replaces the local instance,
				// so both share one current index and state. A null or empty one is replaced by
				// the local playlist. A different non-empty playlist is left on the service
				// untouched.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// keep track of current playlist
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter exists only after refreshPlaylistView has run, so it can
						// still be null here.
						AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (listAdapter != null)
							listAdapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// just set a new playlist, if it is null or empty
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent takes precedence over the default
				// autoplay of track 0. Both flags are cleared so a later reconnect does not start
				// playback again. As in refreshPlaylistView, autoplay starts only when the service
				// is stopped, or is paused on a different playlist.
				boolean setPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !setPlaylist);
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					if (mayAutoPlay)
						playTrackAt(0);

					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	// On connect it selects the cache data file and asks the cache service to load this activity's
	// own cache file. cacheObserver is dropped on disconnect.
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");

			audioCacheService.requestLoad("Radio264552_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			cacheObserver = null;
		}
	};

	// toggles the visibility of the elapsed time display
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// timeVisible starts false, so the first tick hides the text and the next shows it
				// again.
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// refreshes the elapsed time display once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, and the time text falls back to
					// 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The loop reposts only while the service is playing, so it ends by itself on
					// pause or stop; refreshPlaybackState starts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					// This return keeps the time-only path below for layouts without a seek bar;
					// that path reposts on timeCurrentView instead.
					return;
				}

				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio264552_activity_title);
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// Sets up the controls and the list, restores saved state, reads the autoplay request from the
	// intent, and starts getting the playlist. Binding to the audio service waits for onStart.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio264552_activity_title);

		// The radio control layout is inflated into the music_controls stub before the buttons are
		// looked up, so the lookups that follow can find views from it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated root keep its own ID.
			stub.setInflatedId(View.NO_ID);

			View stubbedView = stub.inflate();
			if (stubbedView == null)
				stub.setVisibility(View.GONE);
		}

		// Each button keeps an earlier lookup if it has one. A button missing from the layout
		// simply gets no click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Records whether a track info dialog was showing, or its info was still being fetched,
		// before recreation. Either case forces an immediate playlist refresh below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;

			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title now shows it before the service connects and sends its own text.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent detailIntent = getIntent();
		if (detailIntent != null)
		{
			// On recreation autoPlayTrack stays -1, so a restored activity does not autoplay again
			// from its intent.
			autoPlayTrack = savedInstanceState == null ? detailIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = detailIntent.getBooleanExtra("fromNotification", false);
		}

		// A restored activity, or one opened from the playback notification, does not start track
		// 0 by itself.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// While the manager is already loading, only the flags are set here; the playlist then
		// arrives through PlaylistManagerReceiver.
		if (! Radio264552_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264552_track_types, R.array.Radio264552_track_files);
			if (playlistExpandable)
			{
				// show the refresh action for an expandable playlist
				needsRefresh = true;

				loadPlaylist(!showingTrackInfo && !trackInfoPending // if dialog is shown, refresh JSON cache right away
						? 86400000L // after 24 hours, marked as potentially needing a refresh
						: 0L); // force a refresh now
			}
			else
			{
				// playlist is static, so just build it now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylistFromResources uses the same path, id and modes, so both routes
				// describe the playlist the same way.
				expander.path = "Radio264552/radio_playlist_1041433_437239_264552";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio264552_track_files,
						R.array.Radio264552_track_titles,
						R.array.Radio264552_track_descriptions,
						R.array.Radio264552_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, which the play intent in
				// onContextItemSelected sends as PLAYLIST_ID.
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A restored activity keeps the saved flags, and a fresh one computes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264552_track_types, R.array.Radio264552_track_files);
				needsRefresh = playlistExpandable;
			}

			// If an expansion is running, the refresh indicator is shown, or is remembered in
			// progressPending until the menu exists.
			if (Radio264552_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Make volume controls adjust radio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up ad banner
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the foreground from the toolbar theme.
		// onToolbarSwatchReady later passes a real swatch colour.
		applyToolbarColors(-1);
	}

	// Builds each managed dialog once. The info dialog's content and the start of the info fetch
	// both happen in onPrepareDialog.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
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

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the running info task and removes the dialog, so the
				// next showDialog builds a fresh one. With no task, the cancel leaves everything
				// as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	// Shapes the menu from the flags: share shown in the toolbar or removed, refresh kept only
	// when needsRefresh is set.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			// The share item is forced into the toolbar with its own icon.
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Without a refresh need, the item is removed and refreshMenuItem cleared.
		// showRefreshAction and hideRefreshAction then only update progressPending.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A refresh that started before the menu existed shows its indicator now.
			if (progressPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Shuffle items change the mode but leave handled false, so the superclass still sees them.
	// Repeat items count as handled only when a playlist exists. Every other item this switch
	// knows returns true.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;  // because we informed the user why we did nothing
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
			{
				// The list position is saved before the refresh replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackPosition();

				expandPlaylistFromResources();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264552");
				handled = true;
				break;
			}

			case R.id.share:
			{
				// The message prefers the service's now-playing text, plus the uri for a remote
				// item. Without a service track it describes the playlist's current item, and an
				// empty result falls back to the station name.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder text is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote())
					{
						if (message.length() > 0)
							message += " ";

						message += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = describeNowPlaying(playlist.getCurrentItem());

				if (message.length() == 0)
					message = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	// Publishes an unexpanded playlist to the manager, then asks the manager service to expand the
	// track resources and save the result as JSON. The outcome comes back to
	// PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
	private void expandPlaylistFromResources()
	{
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264552_PlaylistManager.class);

		// construct the playlist from the XML resources, but don't set it as the current playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264552/radio_playlist_1041433_437239_264552";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The built playlist goes to the manager before the expand intent is sent.
		Radio264552_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264552_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264552_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264552_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264552_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264552_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// show the progress spinner until we're done loading and expanding the playlist
		showRefreshAction();
	}

	// Context items carry the list row as their item id and the action as their group id: 6 opens
	// track info, 1 to 3 set sounds, 4 shares, and 11 to 19 drive downloads and playback. A known
	// group whose preconditions fail breaks out and still returns true at the end. An unknown
	// group, or an item id of -1, goes to the superclass.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				Intent downloadIntent;
				switch (groupId)
				{
					case 1:  // Set ringtone
						if (ringtoneEnabled)
						{
							// From API 23 on, setting a system sound needs the write-settings
							// grant first. Without it the request is parked and finished in
							// onActivityResult.
							if (canWriteSystemSettings())
								setSoundWithPermission(1, position);
							else
								requestWriteSettingsPermission(1, position);

							return true;
						}
						break;

					case 2:  // Set notification sound
						if (notificationSoundEnabled)
						{
							if (canWriteSystemSettings())
								setSoundWithPermission(2, position);
							else
								requestWriteSettingsPermission(2, position);

							return true;
						}
						break;

					case 3:  // Set alarm sound
						if (alarmSoundEnabled)
						{
							if (canWriteSystemSettings())
								setSoundWithPermission(3, position);
							else
								requestWriteSettingsPermission(3, position);

							return true;
						}
						break;

					case 4:  // Share
						if (shareEnabled)
						{
							Intent sendIntent = null;

							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									String message = describeNowPlaying(audioItem);
									if (message.length() == 0)
										message = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));

									sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

							if (sendIntent != null)
							{
								startActivity(sendIntent);
								return true;
							}
						}
						break;

					case 11:  // play track now (if downloaded)
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Two request codes are drawn, one for the play PendingIntent and
								// one for the PendingIntent, carried inside the play intent, that
								// loads the saved JSON playlist.
								int playRequestCode = RequestCodes.next();

								Playlist playlist = this.playlist;

								String title = audioItem.title;

								// construct an intent to be fired when we're ready to play URI item
								Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
								if (playlist != null)
									playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264552_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
								Intent loadIntent = Radio264552_PlaylistManager.createLoadIntent(this, "Radio264552_playlist.json");
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								final PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service gets the download directly. Otherwise
									// the same request, with AUTOPLAY and the play PendingIntent,
									// goes as an intent that starts the cache service.
									if (audioCacheService != null)
									{
										// start it now
										audioCacheService.download(audioItem.uri, false, true, pendingIntent);
									}
									else
									{
										// start the audio cache service and pass the item to download and play
										downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio264552");
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;

					case 12:  // download item
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
									audioCacheService.queueDownload(audioItem.uri);
								else
								{
									// start the audio cache service and pass item to download
									downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}

								return true;
							}
						}
						break;

					case 13:  // cancel download
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;

					case 14:
					case 15:  // play track
						playTrackAt(position);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264552");
						return true;

					case 16:  // pause
						// Pause and stop act only when the service holds this playlist and the
						// menu's row is its current track, so a menu on another row cannot pause
						// or stop playback.
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);

							return true;
						}
						break;

					case 17:  // stop
						if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);

							return true;
						}
						break;

					// For the current track, playback stops and its saved progress is reset to 0.
					// For another track only the cached progress is reset, which needs the cache
					// service. The list redraws when anything changed.
					case 18:  // restart
						if (audioService != null && playlist != null)
						{
							boolean updated = false;

							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								// restart audio from the beginning, if playlist is playing
								audioService.stopPlayback();

								if (audioCacheService != null)
									audioCacheService.updateProgress(playlist.getUri(position), 0);

								updated = true;
							}
							else if (audioCacheService != null)
							{
								// reset the current position in this item
								audioCacheService.updateProgress(playlist.getUri(position), 0);

								updated = true;
							}

							if (updated)
							{
								// update list to show current item
								RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
								if (listAdapter != null)
								{
									listAdapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;

					case 19:  // delete item
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteItem(audioItem.uri);
									return true;
								}

								// start the audio cache service and pass item to delete
								downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
								return true;
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				// track info
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// The item is stored for onPrepareDialog, which starts the matching info task
					// when the progress dialog is shown.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	// Builds "title (album, artist, year)" from the parts that are present, appends the uri for a
	// remote item, and uses the bare uri when there is no title. The result is wrapped in the
	// listening_to string. For example, title "News" with no album, artist "A" and year "1999"
	// gives "News (A, 1999)".
	private String describeNowPlaying(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// "xyz (album, artist, year)"
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear)
				{
					String details = title + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
							details += ", " + artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveArtist)
					{
						details += artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveYear)
						details += year;

					title = details + ")";
				}

				message = title;

				if (item.isRemote())
				{
					// Append the link url to the message
					if (message.length() > 0)
						message += " ";

					message += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					message = item.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	// Play, pause and stop need a known service. Previous and next go to the service when it holds
	// this playlist, and otherwise move the local playlist.
	@Override
	public void onClick(View v)
	{
		Intent playIntent;

		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play hands the local playlist to the service and starts its current
						// index, or index 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						startService(startIntent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264552");
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case R.id.prev:
					// isPlaylistPlaying also proves audioService is non-null, so the service is
					// used directly here.
					if (isPlaylistPlaying())
					{
						Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(previousIntent);
					}
					else if (playlist != null)
					{
						// With the service on another playlist, only the local index moves, and
						// the list redraws to show the new current row.
						playlist.previous();

						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isPlaylistPlaying())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				// The toggle reads the mode through getPlaylistShuffleMode, so it flips the saved
				// preference when one exists.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist
					// or mode counts as OFF, so the first tap gives ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
						case OFF:
							setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		return;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// set up ad banner
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	// Binds the audio service and registers the three local receivers. Each step is guarded by a
	// flag or null check, so a repeated onStart neither binds nor registers twice; onStop undoes
	// all of them.
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// setup and bind audio service connection
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;

			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
			// finishes the setup.
			Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// setup broadcast receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Until a service has connected, audioService is null and this refresh does nothing.
		refreshPlaybackState();
	}

	// When returning to an expandable playlist, an EXPANDED status triggers a new expansion and a
	// SAVED status reloads the JSON file with the 24-hour age limit.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio264552_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// load refreshed playlist from JSON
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
	protected void onPause()
	{
		// Saves the list position and playlist state so refreshPlaylistView can scroll back to it.
		super.onPause();

		savePlaybackPosition();

		// mark as not retaining instance
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless a save is already running, cancels the cache task,
		// unbinds, unregisters the receivers, and stops the one-second updater.
		super.onStop();

		if (playlistExpandable && !Radio264552_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);

		// The cached title view and seek bar are dropped, so they are looked up again once the
		// activity returns.
		trackTitleView = null;
		seekBar = null;

		// hideRefreshAction also clears progressPending, so no indicator is pending across the
		// stop.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundSwatch, int foregroundSwatch)
	{
		// -1 means no background swatch; the foreground is still passed on, and applyToolbarColors
		// treats -1 as "use the theme".
		if (backgroundSwatch != -1)
		{
			backgroundColor = backgroundSwatch;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
		}

		applyToolbarColors(foregroundSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		stopProgressTicker();

		super.onDestroy();
	}

	// Runs each time a managed dialog is shown. For the info dialog it copies the saved fields
	// into the view and hides each row whose value is empty. For the progress dialog it starts the
	// task that fetches the info.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// update info fields
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleHeading != null)
						titleHeading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// set artist heading row visibility
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistInfo != null)
						{
							artistInfo.setText(trackInfoArtist);
							artistInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistInfo != null)
							artistInfo.setVisibility(View.GONE);
					}

					// set album heading and info visibility
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumInfo != null)
						{
							albumInfo.setText(trackInfoAlbum);
							albumInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumInfo != null)
							albumInfo.setVisibility(View.GONE);
					}

					// set year heading and info visibility
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearInfo != null)
						{
							yearInfo.setText(trackInfoYear);
							yearInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearInfo != null)
							yearInfo.setVisibility(View.GONE);
					}

					// set stream status heading and info visibility
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastInfo != null)
						{
							shoutcastInfo.setText(trackInfoShoutcast);
							shoutcastInfo.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastInfo != null)
							shoutcastInfo.setVisibility(View.GONE);
					}

					// set description heading and info visibility
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionInfo != null)
						{
							descriptionInfo.setText(trackInfoDescription);
							descriptionInfo.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the new description text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionInfo != null)
							descriptionInfo.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				// A final local copy lets the callbacks below use this request's item even after
				// trackInfoItem is cleared.
				final AudioItem infoItem = trackInfoItem;
				if (infoItem != null)
				{
					if (infoItem.type.isLiveStream())
					{
						// A stream uri that last failed is not requested again; the dialog opens
						// with just the item's title and description.
						if (isDifferentFromLastHtml(infoItem.uri))
						{
							trackInfoItem = infoItem;

							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
							{
								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									showTrackInfo(infoItem, streamInfo);
								}

								@Override
								public void onError(String url, int code)
								{
									// A stream whose server has no info is not asked again.
									if (code == -3 || code == -1)
										lastBadHtml = url;
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(infoItem.uri);
						}
						else
							showTrackInfo(infoItem, StreamInfo.empty());
					}
					else
					{
						trackInfoItem = infoItem;

						// For non-stream items, fillTrackInfo first clears artist, album and year,
						// and the runnable then overwrites them with the loaded values, or with
						// empty text when info is null. That order is what lets these rows appear.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								trackInfoTask = null;
								trackInfoItem = null;

								// Dialog changes are posted to the activity's handler instead of
								// being made inside the task callback.
								if (handler != null)
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											fillTrackInfo(infoItem, StreamInfo.empty());
											trackInfoArtist = info != null ? info.artist : "";
											trackInfoAlbum = info != null ? info.album : "";
											trackInfoYear = info != null ? info.year : "";

											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
							}
						};

						// Assets sit under the playlist folder when it has one; for example,
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						if (infoItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;

							try
							{
								String path = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;

								assetTask.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											showTrackInfo(infoItem, StreamInfo.empty());
										}
									});
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(infoItem.uri);
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is removed instead of staying up.
					if (handler != null)
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
				break;
			}
		}
	}

	// Clears the pending fetch at once, then on the handler's thread replaces the progress dialog
	// with the info dialog, filled from the item and stream info.
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(audioItem, streamInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	// With real stream info, the title gains the current song after a blank line, and the status
	// text lists online state, current and unique listeners, peak, maximum and bitrate, one per
	// line. With null or StreamInfo.empty(), only the item title and an empty status are kept.
	private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcast;
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String eol = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + eol + eol + streamInfo.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			// A status of 0 reads as offline, and any other value as online.
			shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + eol
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + eol
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + eol
					+ getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so those rows are hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// Acts only while the service holds this playlist. It shows the service title if no title view
	// has been looked up, writes the elapsed time, restarts the one-second updater when playing,
	// and sets the play/pause buttons.
	private void refreshPlaybackState()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				// playTrackAt and onStop clear trackTitleView, so the next refresh writes the
				// service's now-playing text.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing before posting keeps a single updater loop even when this runs
					// repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
				setCurrentTime("0:00");

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	// Shuffle and repeat modes live in this named preference file, apart from getPreferences,
	// which holds the list position and player state.
	private SharedPreferences getPlaybackPrefs()
	{
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	// A saved preference wins. Without one, the local playlist decides, then the service, and
	// SEQUENTIAL when neither exists.
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlaybackPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// Writes the mode to the local playlist, the service's playlist and the preference, so
	// getPlaylistShuffleMode returns it from now on. A non-empty message shows in the shared
	// toast.
	private void setPlaylistShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// The repeat mode goes to the service through setRepeatMode, to the local playlist and to the
	// preference file; a non-empty message is toasted.
	private void setPlaylistRepeatMode(final Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	// player state and current index, in this activity's preferences. refreshPlaylistView reads
	// listIndex back.
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						Playlist playlist = this.playlist;
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// True when the service holds a playlist that isSamePlaylist matches with this one, whatever
	// its playback state. Callers also rely on it to prove audioService and playlist are non-null.
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// False for a null uri or for the uri recorded in lastBadHtml.
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	// True only when the cache service maps the path to a file that exists on disk.
	private boolean isCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Prepares a newly loaded playlist to replace the service's one. If the service playlist does
	// not match the activity's and is the same playlist as the new one, the new one's index moves
	// to the service's current track. If it is a different playlist, the method returns and leaves
	// the service alone.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// get current service playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// try to sync the new playlist to the track we're on
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when its row is the item the
					// service reports. Otherwise the new playlist is searched by item, then by
					// uri; an index of -1 always triggers the search.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentService = audioService.getCurrentItem();
						if (currentService != null)
						{
							index = newPlaylist.indexOf(currentService);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentService.uri);
						}
						else
							index = -1;
					}

					// A track that is not found gives -1, which leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Before API 23 there is no separate write-settings grant, so the check passes there.
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				return false;
		}

		return true;
	}

	// Parks the sound request, then asks in a dialog whether to open the system write-settings
	// screen. OK launches it for onActivityResult, and any other outcome clears the parked
	// request.
	private void requestWriteSettingsPermission(int soundType, int position)
	{
		pendingRequestCode = soundType;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:    // Show permission
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings page for this app alone.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:    // User cancels action
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:    // User cancels
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	// On return from the settings screen, the grant is read again with canWriteSystemSettings
	// rather than from resultCode. A granted request continues in setSoundWithPermission, which
	// still needs storage access, and a refused one is cleared.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS:
				if (canWriteSystemSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Codes 1 to 3 map to ringtone, notification and alarm, and a grant sets the parked track. Any
	// other code goes to the superclass.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				// Let superclass have custom request codes
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The parked request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Second stage after the write-settings grant. With storage permission the sound is set at
	// once. Otherwise the system prompt is shown, behind an explanation dialog when the platform
	// asks for one, and onRequestPermissionsResult finishes the request.
	private void setSoundWithPermission(int soundType, int position)
	{
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Stored before the check because a grant arrives later in onRequestPermissionsResult,
		// which reads the position from pendingTrackIndex.
		pendingRequestCode = soundType;
		pendingTrackIndex = position;

		int hasPermission = ContextCompat.checkSelfPermission(this, permission);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			// Find out if we should explain why we need the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// Show the dialog that explains why we need the permission. User's action will determine what happens next.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:    // Show permission
								// The parked sound type doubles as the request code, matching the
								// cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio264552.this, new String[] {permission}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:    // User cancels action
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:    // User cancels action
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}

			// Go ahead and request permission before showing explanation
			ActivityCompat.requestPermissions(this, new String[] {permission}, soundType);
			return;
		}

		switch (soundType)
		{
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setSoundFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setSoundFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setSoundFromPlaylist(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Reached only after the sound was set directly, so the parked request is finished.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// One listener serves both buttons and tells them apart by which. Dismissing the dialog by
	// back or by an outside tap goes to cancelListener.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Build, create and show the alert dialog
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// -1 takes the text colour from the toolbar theme and keeps the current colour when there is
	// no theme; any other value is used as given. The themed accent colour goes to toolbarColor,
	// and the foreground tints play, pause, stop and the title and time text.
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			foregroundColor = color;

		toolbarColor = foregroundColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), foregroundColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape but paints it entirely in the foreground colour.
		if (playView != null)
			playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(foregroundColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(foregroundColor);

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
	}

	// Looks the time view up on first use; a layout without it makes this a no-op.
	private void setCurrentTime(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	// Does nothing until timeCurrentView has been looked up, for example by setCurrentTime. It
	// forces the view visible as blinking starts.
	private void startProgressTicker()
	{
		if (progressTicker != null && timeCurrentView != null)
		{
			progressTicker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopProgressTicker()
	{
		if (progressTicker != null)
			progressTicker.stop();
	}

	// A loaded or expanded playlist replaces the local one, keeping the current repeat and shuffle
	// modes, and is synced with the service and shown. A missing saved playlist starts an
	// expansion. Among errors, only ERROR_EXPANDING changes the screen, by hiding the refresh
	// indicator.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// see if audio service has no playlist, meaning we need to set it at this point to be the loaded one
				boolean setPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat mode is carried over from the current playlist, OFF without one; the
				// shuffle mode comes from getPlaylistShuffleMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// setPlaylist was decided before this swap, against the old local playlist, so a
				// service still on that playlist or on none receives the new one below.
				Playlist thePlaylist = Radio264552_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null)
				{
					playlist = thePlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// refresh the RecyclerView
					refreshPlaylistView();

					// persist the refreshed playlist
					savePlaylistToFile();

					// set the audio service playlist pointer now that it's received
					if (setPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// This refresh updates the title, time and buttons for the new instance, and a
					// paused service then stops the blinking timer.
					refreshPlaybackState();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						stopProgressTicker();
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// playlist wasn't found, expand it now (it needs save after expanding)
				expandPlaylistFromResources();
			}
			else if ("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// see if audio service has no playlist, meaning we need to set it at this point to be the loaded one
				boolean setPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist thePlaylist = Radio264552_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null)
				{
					playlist = thePlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// refresh the RecyclerView
					refreshPlaylistView();

					// set the audio service playlist pointer now that it's received
					if (setPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Expansion has finished, so the refresh indicator is collapsed. Saving was
				// already requested through SAVE_AFTER_EXPANDING.
				hideRefreshAction();
			}
			else if ("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// playlist was saved, don't need to do anything with it at this point
			}
			else if ("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// valueOf throws for a status text that names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	// saved row and runs any pending autoplay. Autoplay starts only when the service is stopped,
	// or is paused on a different playlist, so a service that is playing is not interrupted.
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264552);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		// move to the last saved index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex comes from savePlaybackPosition and defaults to the top row.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean setPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());   // already set after service starts?
				if (audioService.isStopped() || (audioService.isPaused() && !setPlaylist))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				boolean setPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());   // already set after service starts?
				if (audioService.isStopped() || (audioService.isPaused() && !setPlaylist))
					playTrackAt(0);
			}

			// Cleared after either branch, so an intent track also cancels the default track-0
			// start.
			autoPlayPending = false;
		}
	}

	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264552");
	}

	// Item ids carry the row position and group ids the action, decoded in onContextItemSelected.
	// The info entry is added only for a real item, while the sound and share entries are added
	// for any valid row.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);

					// Group 6 is the track info entry.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Sets the local current index first. If the adapter has an item there and the service is
	// known, it gives the playlist to the service and sends PLAY with the index. When the service
	// is not bound, the same intent binds it and onServiceConnected refreshes the display;
	// otherwise the display refreshes now.
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = listAdapter != null ? listAdapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// start playing clip at position now via the audio service
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

			startService(startIntent);

			// look up the track title view again on the next refresh
			trackTitleView = null;

			// serviceBindPending stops onStart from issuing a second bind while this one is in
			// flight.
			if (!serviceBound)
			{
				serviceBindPending = true;

				// launch and bind to service
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackState();
		}
	}

	// Maps a RingtoneManager type to its label and throws for any other value, so callers pass
	// only the three sound types.
	private String getSoundTypeName(int soundType)
	{
		int stringId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringId);
	}

	// The checks run in order: mounted external storage, a playlist, a valid index with an item,
	// not a live stream, and telephony for ringtones. The first failing check shows its toast.
	// Passing all of them sends the item, folder and type to SetRingtoneService.
	private void setSoundFromPlaylist(int index, int soundType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (!audioItem.type.isLiveStream())
						{
							// Notification and alarm sounds need no phone radio; only ringtones
							// do.
							if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
							{
								// start a service to download audio from URL and set as sound
								Intent soundIntent = new Intent(this, SetRingtoneService.class);
								soundIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
								soundIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
								soundIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", soundType);
								startService(soundIntent);
							}
							else
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// can't set streams as ringtone, alarm sound, and/or notification sound
							String type = getSoundTypeName(soundType);
							String message = getString(R.string.unable_to_set_live_stream, type);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			// can't set files as ringtone, alarm sound, and/or notification sound
			String type = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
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

	// When both buttons exist, exactly one shows: pause only while playing this activity's
	// playlist, play otherwise.
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		boolean makeVisible = isPlaying && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (makeVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (makeVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// statusText is updated even when no title view exists, so onSaveInstanceState still keeps it.
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Ignores every broadcast while the service holds another playlist. Otherwise it maps state
	// changes to the title, buttons, seek bar and blink timer, and maps position, text and error
	// broadcasts to the time and title views.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// STATE must name an AudioService.PlaybackState constant. valueOf throws
				// IllegalArgumentException on an unknown name and NullPointerException when the
				// extra is missing.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows pause at once, resets the time to 0:00 and blinks it until
					// playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseVisibility(true);

						startProgressTicker();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// Stopped resets the seek bar and time, shows play and keeps the time
					// blinking.
					case Stopped:
						resetSeekBar();

						updatePlayPauseVisibility(false);

						startProgressTicker();

						// clear status text if service is stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// refreshPlaybackState also restarts the one-second updater and sets the
					// buttons.
					case Playing:
						refreshPlaybackState();

						updatePlayPauseVisibility(true);

						startProgressTicker();
						break;

					case Paused:
						updatePlayPauseVisibility(false);

						stopProgressTicker();
						break;

					default:
						break;
				}

				// Every row is redrawn after a state change so the list's status reflects it.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text that arrives while the service is
				// stopped blanks the title, unless the title is null or already shows no_track.
				if (message == null || message.length() == 0)
					message = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					message = "";

				setTrackTitle(message);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	// Writes what onCreate reads back. trackInfoItem is written only while a fetch runs, and its
	// presence is what tells onCreate that the info is pending.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live view only while the dialog shows.
				// Otherwise the key is absent and onCreate falls back to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// mark as retaining instance
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Reports a phone unless a TelephonyManager exists and says PHONE_TYPE_NONE; a missing manager
	// counts as a phone.
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (result && telephonyManager != null)
		{
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}

	// Expands the refresh item's action view as a progress indicator. Before the menu exists, it
	// records progressPending so that onCreateOptionsMenu does it later.
	private void showRefreshAction()
	{
		boolean progress = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}

		progressPending = progress;
	}

	// Collapses the indicator and clears progressPending, so a request made before the menu
	// existed is not shown later.
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressPending = false;
	}

	// The playlist reaches the manager through setCurrentPlaylist; the intent only names the file.
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.SAVE", null, this, Radio264552_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264552_playlist.json");
		Radio264552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// maxAge is in milliseconds. Per onCreate, 0 forces a refresh now and 86400000 accepts a saved
	// file up to 24 hours old. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.LOAD", null, this, Radio264552_PlaylistManager.class);
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264552_playlist.json");
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	// Reconciles the cache service's records with the playlist in the background. Cached items
	// whose file check fails are unmarked, downloaded items are marked cached or reset to NONE,
	// queued items are queued again, and play states of items not really playing are reset. It
	// returns whether any record changed, and onPostExecute then redraws the list.
	final class CacheSyncTask extends AsyncTask
	{
		Radio264552 listener;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dataSetChanged = false;

			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (listener.playlist != null && listener.audioCacheService != null)
			{
				boolean enabled = NetworkState.isWifi();
				boolean wiFiOnly = NetworkState.isDownloadAllowed();

				if (listener.audioService != null)
				{
					boolean isPlaylistPlaying = listener.playlist.isSamePlaylist(listener.audioService.getPlaylist());

					// get current playlist item, guaranteed empty if playlist is not current
					AudioItem currentItem = isPlaylistPlaying ? listener.audioService.getCurrentItem() : AudioItem.empty();

					int count = listener.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = listener.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;

							boolean itemIsCurrent = audioItem.isSameAs(currentItem);

							// see if item is supposed to be downloaded
							if (listener.audioCacheService.isAvailable(url))
							{
								CacheItem cacheItem = listener.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									// check if file is missing from cache
									if (!(enabled && listener.isCachedFile(cacheItem.fileName)))
									{
										listener.audioCacheService.markCached(url, false);
										dataSetChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check if file is available in cache
									if (enabled && listener.isCachedFile(cacheItem.fileName))
										listener.audioCacheService.markCached(url, true);
									else
										listener.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

									dataSetChanged = true;
								}

								// A QUEUED item is queued again when allowed. A PLAYING or
								// STREAMING record becomes STOPPED unless it is the service's
								// current item on this playlist.
								CacheItem.CacheState state = cacheItem.state;
								if (wiFiOnly && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										listener.audioCacheService.queueDownload(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !itemIsCurrent))
								{
									// reset status if we aren't playing it properly
									listener.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}

							// The current item then gets STREAMING, PLAYING or PAUSED from the
							// service. A stopped service leaves its record untouched through
							// continue.
							if (isPlaylistPlaying && itemIsCurrent)
							{
								// update status of the currently playing item
								CacheItem.CacheState newState;
								if (listener.audioService.isPlaying())
								{
									if (listener.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!listener.audioService.isPaused())
										continue;

									newState = CacheItem.CacheState.PAUSED;
								}

								listener.audioCacheService.setItemStatus(url, newState);
								dataSetChanged = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the cached and downloaded flags are
					// reconciled. The continue statements skip items needing no change, so those
					// items do not set dataSetChanged.
					int count = listener.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = listener.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;

							// see if item is supposed to be downloaded
							if (listener.audioCacheService.isAvailable(url))
							{
								CacheItem cacheItem = listener.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									// check if file is missing from cache
									if (enabled && listener.isCachedFile(cacheItem.fileName))
										continue;

									listener.audioCacheService.markCached(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									// check if file is available in cache
									if (enabled && listener.isCachedFile(cacheItem.fileName))
										listener.audioCacheService.markCached(url, true);
									else
										listener.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								dataSetChanged = true;
							}
						}
					}
				}
			}

			return dataSetChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task, such as one cancelled in onStop, never touches the list.
			if (!isCancelled() && (Boolean) result && listener.recyclerView != null)
			{
				RecyclerView.Adapter offlineListAdapter = listener.recyclerView.getAdapter();
				if (offlineListAdapter != null)
					offlineListAdapter.notifyDataSetChanged();
			}
		}
	}
}
