/*
 * Drives a radio playlist screen. It gets its playlist in one of two ways: built directly from
 * string-array resources, or loaded and expanded through Radio264543_PlaylistManager when the
 * tracks are expandable. It shows the playlist in a RecyclerView and controls playback by sending
 * action intents to AudioService. Service state comes back through the bound ServiceConnection and
 * through local broadcasts that onStart registers and onStop unregisters; the playlist,
 * audioService and a set of flags are the state these callbacks share. Autoplay requests, list
 * scroll position, shuffle and repeat mode, and the track-info dialog contents are carried across
 * restarts in preferences or instance state. Track info is fetched in two dialog steps: a progress
 * dialog whose onPrepareDialog starts a background task, then an info dialog filled from the
 * trackInfo fields.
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
 * Implements the adapter's item click and context menu callbacks, so a tap on a row reaches
 * onItemClick and a long press reaches onCreateItemContextMenu.
 */
public class Radio264543 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	// request codes
	final static int REQUEST_RINGTONE_PERMISSION = 1;
	final static int REQUEST_NOTIFICATION_PERMISSION = 2;
	final static int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. The three
	 * codes above go through onRequestPermissionsResult instead, and they also name the pending
	 * action stored in pendingRequestCode.
	 */
	final static int REQUEST_WRITE_SETTINGS = 50;

	// context menu groups
	private final static int CTX_GROUP_RINGTONE = 1;
	private final static int CTX_GROUP_NOTIFICATION = 2;
	private final static int CTX_GROUP_ALARM = 3;
	private final static int CTX_GROUP_SHARE = 4;
	private final static int CTX_GROUP_TRACK_INFO = 6;
	/**
	 * Each context menu item carries its action in the group id and the playlist index in the item
	 * id. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and
	 * share groups, but onContextItemSelected has a branch for every group listed here.
	 */
	private final static int CTX_GROUP_PLAY_CACHED = 11;
	private final static int CTX_GROUP_DOWNLOAD = 12;
	private final static int CTX_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int CTX_GROUP_PLAY = 14;
	private final static int CTX_GROUP_QUEUE = 15;
	private final static int CTX_GROUP_PAUSE = 16;
	private final static int CTX_GROUP_STOP = 17;
	private final static int CTX_GROUP_RESET = 18;
	private final static int CTX_GROUP_DELETE_DOWNLOAD = 19;

	// dialogs
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog: one for the progress dialog shown while track
	 * info is fetched, one for the dialog that displays the result.
	 */
	final static int DIALOG_GET_TRACK_INFO = 3;

	///////////////////////////////////////////////////////////////////////////
	// Member variables
	///////////////////////////////////////////////////////////////////////////
	private static boolean enabled = true;
	/**
	 * Static, so all instances share it; isParentReachable asks it whether the up-navigation
	 * target can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// internal
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private Playlist playlist;
   /**
    * Receives load, expand, save and error broadcasts from the playlist manager. onStart creates
    * and registers it when the field is null, and onStop unregisters it and nulls the field.
    */
   private PlaylistManagerReceiver PlaylistManagerReceiverReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Receives playback state, position, now-playing text and error broadcasts, but only between
	 * onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private TrackInfoLoader cacheServiceReceiver;
   /**
    * Re-read from PodcastPreferences on each onStart.
    */
   private PlayerType playbackSource = PlayerType.STREAM;
   /**
    * Set from the binder in onServiceConnected. Only onDestroy sets it back to null, so it can
    * outlive a disconnect, and every use checks it for null.
    */
   private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so that onStart and playTrack do not start a second bind while
	 * one is pending. onStop clears it together with serviceBound after unbinding.
	 */
	private boolean serviceBinding = false;
   /**
    * When this is non-null, the download, cancel and delete branches call the cache service
    * directly; otherwise they fall back to sending intents to it.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   /**
    * Created in onCreate so it exists before onStart registers receivers through it. Broadcasts
    * sent this way stay inside the app process.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and cleared in onStop if it is still running.
    */
   private CacheStateTask refreshTask;

	// android widgets
   private Toast toast = null;

	// graphics
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
   /**
    * Looked up only in resetProgress and nulled in onStop. When it is null, the progress loop and
    * position broadcasts update only the time text.
    */
   private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Cached title view. refreshPlaybackUi rewrites the title only while this is null, so
	 * playTrack and onStop null it to force a fresh title the next time the UI is refreshed.
	 */
	private TextView trackTitleView;
   /**
    * The last text passed to setTrackTitle. It is saved in instance state and compared with the
    * no_track string to decide whether the title may be blanked.
    */
   private String statusText;
   /**
    * The inflated body of the track info dialog. onCreateDialog creates it and onPrepareDialog
    * fills it in.
    */
   private View trackInfoView;
	/**
	 * Default tint for the player controls. applyToolbarColors replaces it when a toolbar theme or
	 * swatch supplies a color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Background color from the toolbar swatch, applied to the controls layout.
	 */
	private int toolbarColor;

	// options
	private boolean showRingtoneMenu = false;
	/**
	 * These flags decide both which items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen item.
	 */
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// timer
	private boolean timeBlinkedOut = false;
	/**
	 * Bound to the UI thread when the activity is created. Track info results are posted through
	 * it so that dialogs are shown from the main thread.
	 */
	private final Handler handler = new Handler();
   /**
    * Saved in instance state. It decides whether onCreate, onRestart and onStop go through the
    * playlist manager or use a playlist built from resources.
    */
   private boolean playlistIsExpandable;
   /**
    * True only on a fresh start that did not come from the notification. It is cleared once an
    * autoplay attempt is made while both the playlist and the service are present.
    */
   private boolean autoPlay;

   /**
    * Display rotation captured in onCreate; the default of -1 remains if no display is available.
    */
   private int rotation = -1;
	/**
	 * Set when the activity retains state for a configuration change and cleared again in onPause.
	 */
	private boolean isServiceRecreated;

   /**
    * The refresh menu item. Expanding its action view shows progress; it is null when the menu has
    * no refresh action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
    * progress once refreshMenuItem is known.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps the refresh action. It is true for expandable playlists and
    * saved across recreation.
    */
   private boolean needRefreshAction;

   /**
    * Index passed to StationNames.getName when share text falls back to a station name.
    */
   int stationIndex = -1;
	/**
	 * Together with pendingIndex, this holds the chosen action and track while the permission
	 * dialogs and the settings screen are open. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
   /**
    * Track index from the start intent's AutoPlayTrack extra, or -1. It is consumed by the first
    * autoplay attempt and takes priority over plain autoplay.
    */
   private int autoPlayTrack = -1;

   // track info
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is saved as a parcelable, and finding it on restore
    * marks a fetch that was interrupted.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask pendingTrackTask;
	/**
	 * isNewHtml compares a stream uri against this value; a matching uri skips the stream info
	 * request. It is saved and restored with instance state.
	 */
	volatile String lastBadHtml;
   /**
    * True while the track info dialog is showing. It is cleared by the dialog's OK button or by
    * cancelling the dialog.
    */
   boolean showingTrackInfo;

	///////////////////////////////////////////////////////////////////
	// ServiceConnection method
	//////////////////////////////////////////////////////////////////
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service hands back a ServiceBinder; the service is taken from its
			// serviceReference, and audioService may still be null after this, which is why the
			// checks below repeat.
			ServiceBinder binder = (ServiceBinder) service;
         Radio264543.this.audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Updates the title, time and play/pause buttons from the service before the playlist
			// is reconciled.
			refreshPlaybackUi();

         // if we're playing our list while paused, start blinking
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();

			if (playlist != null && audioService != null)
			{
            Playlist currentPlaylist = audioService.getPlaylist();
				// A service playlist that is null or empty counts as having none, so ours is
				// handed over in the else branch.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// When both lists are the same playlist, the activity adopts the service's
					// instance, so the current index and state the service changes are the ones
					// the list shows.
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						// it's the same playlist, use the service's
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// audio service doesn't have one yet, so set it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

            // A track index passed in the start intent wins over plain autoplay. Both flags are
            // cleared so a later reconnect does not start playback again, and the return skips the
            // autoPlay branch. Autoplay never interrupts this playlist. It starts only when the
            // service is stopped, or paused on a different playlist.
            boolean autoPlayAllowed = audioService.isStopped()
               || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0)
            {
               if (autoPlayAllowed)
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlay = false;
               return;
            }
            if (autoPlay)
            {
               if (autoPlayAllowed)
                  playTrack(0);
               autoPlay = false;
            }
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// From here on audioCacheService is non-null, and the context menu download, cancel
			// and delete branches call it directly instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264543_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheServiceReceiver = null;
		}
	};

   // toggles the visibility of the current time while paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // setTimeText finds the view lazily, so a tick can arrive before it exists.
         if (timeCurrentView != null)
         {
            if (timeBlinkedOut)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            // Each tick flips the phase, so the time text alternates between visible and invisible
            // once per tick.
            timeBlinkedOut = !timeBlinkedOut;
         }
      }
   });

   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         // The loop stops without rescheduling when there is no service reference.
         if (audioService == null)
            return;

         if (seekBar != null)
         {
            int pos = audioService.getPosition();
            // A position of -1 means the service has no position yet; it is shown as 0:00.
            if (pos != -1)
            {
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else
            {
               seekBar.setProgress(pos);
               setTimeText("0:00");
            }

            // Rescheduling only while playing lets the loop end by itself on pause or stop.
            // refreshPlaybackUi restarts it and removes any pending copy first.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(Radio264543.this.progressRunnable, 1000L);
            }
         }
         else
         {
				int pos = audioService.getPosition();
            if (pos != -1)
               setTimeText(TimeFormatter.format(pos));
            else
               setTimeText("0:00");

            if (audioService.isPlaying())
            {
               timeCurrentView.postDelayed(Radio264543.this.progressRunnable, 1000L);
            }
         }
      }
   };

	////////////////////////////////////////////////////////////////////////
	/// activity lifecycle events
	///////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers all three receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the toolbar title
      setToolbarTitle(R.string.Radio264543_activity_title);

      // player controls (include)
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The stub is replaced by the radio_controls layout. With NO_ID as the inflated id, the
      // inflated root keeps the id given in its own layout.
      if (stub != null)
      {
      	stub.setLayoutResource(R.layout.radio_controls);
      	stub.setInflatedId(View.NO_ID);
   		View v = stub.inflate();
      	if (v == null)
      		stub.setVisibility(View.GONE);
      }

      // The buttons are optional in the layout; a listener is attached only to those found, so the
      // fields can remain null.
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

      // list
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Item changes do not resize the RecyclerView, which lets it skip relayout of the view
      // itself when the adapter changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

		// get restored flags
		boolean savedShowingTrackInfo = false;
		boolean savedGettingTrackInfo = false;

      if (savedInstanceState != null)
		{
      	final Bundle saved = savedInstanceState;

         // Each key read here matches one written in onSaveInstanceState.
         savedShowingTrackInfo = saved.getBoolean("ShowingTrackInfo");
         showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = saved.getString("LastBad7Html");

			// A non-null pending item means a track info fetch was in progress when state was
			// saved.
			pendingTrackItem = (AudioItem) saved.getParcelable("GettingTrackInfo");
			savedGettingTrackInfo = (pendingTrackItem != null);

         trackInfoTitle = saved.getString("TrackInfoTitle");
         trackInfoAlbum = saved.getString("TrackInfoAlbum");
         trackInfoArtist = saved.getString("TrackInfoArtist");
         trackInfoYear = saved.getString("TrackInfoYear");
         trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
         trackInfoDescription = saved.getString("TrackInfoDescription");

         trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);

         statusText = saved.getString("StatusText");
         // Restores the title text and, through setTrackTitle, statusText.
         if (statusText != null)
				setTrackTitle(statusText);

         // Restores progress and refresh-action state so the menu shows the same state after
         // recreation.
         progressWhenReady = saved.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = saved.getBoolean("NeedRefreshAction");
         playlistIsExpandable = saved.getBoolean("PlaylistIsExpandable");
		}

		final Intent startIntent = getIntent();
      boolean fromNotification = false;
      if (startIntent != null)
      {
         // Only a fresh start reads AutoPlayTrack, so a recreation such as a rotation does not
         // start the track again.
         autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = startIntent.getBooleanExtra("fromNotification", false);
      }

      // only auto play on a fresh start that didn't come from the notification
      autoPlay = (savedInstanceState == null && !fromNotification);

      // When the manager is already loading, the result arrives later through
      // PlaylistManagerReceiver, so none of this setup runs.
      if (!Radio264543_PlaylistManager.isLoading(this))
      {
         // Expandability is decided from the track types and files arrays together.
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264543_track_types, R.array.Radio264543_track_files);

         if (playlistIsExpandable)
         {
            // load
            needRefreshAction = true;

            // wait a bit if we're displaying the track info or getting the track info so we don't get in the way
            // otherwise load right away
            long maxAge = 0;
            // Example: with no track info being shown or fetched, maxAge is 24 * 60 * 60 * 1000 =
            // 86,400,000 ms; otherwise it stays 0.
            if (!savedShowingTrackInfo && !savedGettingTrackInfo)
               maxAge = 24 * 60 * 60 * 1000;
            loadPlaylist(maxAge);
         }
         else
         {
            // build from resources
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The same path, source, modes and id are used in expandPlaylist, so both paths build
            // playlists with matching settings.
            builder.path = "Radio264543/radio_playlist_1041433_437239_264543";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio264543_track_files, R.array.Radio264543_track_titles, R.array.Radio264543_track_descriptions, R.array.Radio264543_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = currentShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            // The class name serves as the playlist id.
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();

            // A resource-built playlist is available at once, so the list is filled here without
            // waiting for a broadcast.
            refreshList();
         }
      }
      else
      {
      	// On recreation the restored playlistIsExpandable and needRefreshAction are kept; only a
      	// fresh start recomputes them.
      	if (savedInstanceState == null)
      	{
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264543_track_types, R.array.Radio264543_track_files);
            needRefreshAction = playlistIsExpandable;
         }

         // If an expansion is already running, the refresh item shows progress until
         // PLAYLIST_EXPANDED or an expansion error arrives.
         if (Radio264543_PlaylistManager.isExpanding(this))
            updateRefreshItem();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
      // Loads the content ad into the layout with id contentAdLayout.
      AdManager.loadContentAd(this, contentView);

      final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      // The rotation is recorded only when a default display is available.
      if (display != null)
			rotation = display.getRotation();

      // -1 tells applyToolbarColors to take the text color from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      // Reloads the content ad into the same layout that onCreate used.
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
   }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio264543_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an info fetch still in flight and forgets its item along with it.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;

      // Dropping the reference here is the only place audioService returns to null.
      audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
      super.onRestart();

		// Only expandable playlists re-check the manager's status when the activity comes back
		// from the background.
		if (playlistIsExpandable)
		{
         AdManager.refresh();
         // EXPANDED triggers a fresh expansion and SAVED a load with a 24-hour maximum age; every
         // other status leaves the playlist as it is.
         PlaylistStatus status = Radio264543_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(24 * 60 * 60 * 1000);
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
	protected void onPause()
	{
      super.onPause();

		// Stores the scroll position, the player state and the current track in this activity's
		// preferences.
		savePosition();
		// The flag is cleared so that a retain for a later configuration change sets it again.
		isServiceRecreated = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When the share action is enabled it is pinned to the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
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
		{
			menu.removeItem(R.id.share);
		}

      // Only activities that need refreshing keep the refresh item. Keeping a reference to it is
      // what lets updateRefreshItem and hideRefreshItem expand and collapse it.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // Applies a progress request that was made before this menu existed.
         if (progressWhenReady)
            updateRefreshItem();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// handle click on app icon or up button
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
			// This handler reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

         case R.id.refresh:
         {
            // Saves the scroll position first so the reloaded list can be scrolled back to it.
            savePosition();
            expandPlaylist();
            activityName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264543");
            processed = true;
            break;
         }

			// The three repeat items take effect only when a playlist exists; without one they
			// fall through to super.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.share:
			{
				String text = "";
				// When the service has a track, the text comes from the service. For example,
				// now-playing text "Song" with a remote item gives the listening_to text for Song,
				// a space, then the item uri.
				if (audioService != null && audioService.hasTrack())
				{
               String title = audioService.getNowPlayingText();
               if (title != null
                  && title.length() > 0
                  && ! title.equals(getString(R.string.no_track)))
               {
                  // The no_track placeholder is never quoted as a title.
                  text = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote())
               {
                  if (text.length() > 0)
                     text += " ";
                  text += audioItem.uri;
               }
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the playlist's current item is described instead.
					text = describeItem(playlist.getCurrentItem());
				}
				// The station name is used only when both sources above gave an empty string.
				text = (text.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				processed = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The stop action is sent only when a service reference exists, but the item counts as
			// handled either way.
			case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            processed = true;
            break;
		}

		if (processed)
			return processed;

		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

   private static String activityName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   private void loadPlaylist(long maxAgeMillis)
   {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
      // receiver start an expansion.
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.action.LOAD", null, this, Radio264543_PlaylistManager.class);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264543_playlist.json");
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private boolean isPlayingThisPlaylist()
   {
      // Compares playlist identity only; the service may be stopped or paused and this still
      // returns true.
      return 	(audioService != null) &&
         (playlist != null) &&
         (playlist.isSamePlaylist(audioService.getPlaylist()));
   }

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is handed this playlist before the play action, so the track index
				// refers to our list. Without a playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);
				activityName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264543");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// While the service plays our list, the service steps backward; otherwise only our own
			// selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the effective mode from currentShuffleMode, so a mode stored in
			// preferences takes precedence over the playlist's own mode.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();
		// Item ids carry playlist indexes, so -1 marks an item that did not come from the row
		// menu.
		if (index == -1)
			return super.onContextItemSelected(item);

		// A group whose break leaves the switch still returns true at the end, so the event is
		// consumed even when nothing was done.
		switch (item.getGroupId())
		{
			case CTX_GROUP_RINGTONE:
			{
				if (!showRingtoneMenu)
					break;
				// Ringtone-type actions first need permission to write system settings and then
				// storage permission; each step stores the action and index in the pending fields.
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, index);
				else
					requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
				return true;
			}

			case CTX_GROUP_NOTIFICATION:
			{
				if (!showNotificationMenu)
					break;
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, index);
				else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
				return true;
			}

			case CTX_GROUP_ALARM:
			{
				if (!showAlarmMenu)
					break;
				if (canWriteSettings())
					requestRingtonePermission(REQUEST_ALARM_PERMISSION, index);
				else
					requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
				return true;
			}

			case CTX_GROUP_SHARE:
			{
				if (!showShareMenu)
					break;

				// A share intent is built only for an existing item; otherwise the user sees a
				// toast and the branch ends without starting an activity.
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String text = describeItem(audioItem);
						text = (text.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
				break;
			}

         case CTX_GROUP_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  // is it a webcast?
                  boolean isStream = audioItem.type.isLiveStream();

                  // get track info
                  pendingTrackItem = audioItem;
                  // Only the item is stored here; onPrepareDialog for the progress dialog starts
                  // the actual fetch.
                  showDialog(DIALOG_GET_TRACK_INFO);
               }
            }
            return true;
         }

			case CTX_GROUP_PLAY_CACHED:
			{
				if (playlist != null)
				{
               AudioItem audioItem = playlist.getItem(index);
					// Only downloadable items that are not live streams can be cached and then
					// played.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// set up play intent
						int requestId = RequestCodes.next();
						// The play intent names the track index, the playlist id and the manager
						// prefix, so the service can find the track once the download completes.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264543_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

						Intent loadIntent = Radio264543_PlaylistManager.createLoadIntent(this, "Radio264543_playlist.json");
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// load intent and the play intent are kept apart instead of being matched
						// as one.
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// wrap in pending intent which is started after the download
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						// Without a PendingIntent nothing can start playback afterwards, so the
						// download is not attempted.
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// try to download
						if (audioCacheService != null)
						{
							// The same request goes either as a direct call to the bound cache
							// service or as a DOWNLOAD intent carrying the uri, the autoplay flag
							// and the PendingIntent.
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						activityName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264543");
						return true;
					}
				}
				break;
			}

			case CTX_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
               AudioItem audioItem = playlist.getItem(index);
					// A plain download queues the item with autoplay off and no play intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// try to download
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			}

			case CTX_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (playlist != null && audioCacheService != null)
				{
               AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			case CTX_GROUP_PLAY:
			case CTX_GROUP_QUEUE:
			{
				playTrack(index);
				activityName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264543");
				return true;
			}

			case CTX_GROUP_PAUSE:
			{
				// Pause and stop act only when the row is the service's current item in this same
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case CTX_GROUP_STOP:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case CTX_GROUP_RESET:
			{
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					// For the current track, playback stops and the stored progress is reset to 0.
					// For any other track only the stored progress is reset, and only when the
					// cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						reset = true;
					}

					// The rows are redrawn so the progress reset shows.
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case CTX_GROUP_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
               AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			// Invalid indexes produce an empty menu. Every item added uses the row index as its
			// id.
			boolean validIndex = playlist.isValidIndex(index);
			if (validIndex)
			{
            AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
               // Track info is offered only when the item exists; the header then shows the item's
               // title.
               menu.add(CTX_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also requires telephony, matching the check in setRingtoneOf.
				if (showRingtoneMenu && isPhoneCapable())
					menu.add(CTX_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

				if (showNotificationMenu)
					menu.add(CTX_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

				if (showAlarmMenu)
					menu.add(CTX_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

				if (showShareMenu)
					menu.add(CTX_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only an album "B" it gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						// with artist, album and summary
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							// with album and summary
							title += album;
							if (hasYear)
								title += ", " + year;
						}
						else
						{
							if (hasYear)
								title += year;
						}
					}
					title += ")";
				}
				text = title;
				// For remote items the uri is appended after a space, as the share action does.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				// no title, use the uri
				String uri = item.uri;
				// An item with neither title nor uri leaves the text empty.
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		// The result is always passed through the listening_to format, even when text is empty.
		return getString(R.string.listening_to, text);
	}

	private void setPlayPauseVisible(boolean bUserPause)
	{
		// The pause button shows only when the caller reports playing and the service is on this
		// playlist; in every other case the play button shows.
		boolean playPause = bUserPause && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playPause ? View.VISIBLE : View.GONE);
	}

	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void requestRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;
		// When storage permission is missing, the flow ends here and onRequestPermissionsResult
		// finishes it using pendingIndex.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks again on OK; a negative answer or a cancel clears the
			// pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264543.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// With the permission already held, the action runs at once.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				setRingtoneOf(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtoneOf(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_PERMISSION:
				setRingtoneOf(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		// The pending action is cleared once it has been dispatched.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no separate write-settings permission, so the answer is always
		// true.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	private void requestWriteSettingsPermission(int requestType, int index)
	{
		pendingRequestCode = requestType;
		pendingIndex = index;
		// OK opens the system screen for this package; its result comes back to onActivityResult
		// under REQUEST_WRITE_SETTINGS.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		// Both buttons share one listener, which switches on the button id.
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The index comes from the pending field, not from the permission result. A request that
		// was cancelled has empty result arrays and sets nothing.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOf(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOf(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_ALARM_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOf(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending state is cleared for every request code, including ones passed to super.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// After a grant, the flow continues into the storage permission step with the stored
			// action and index.
			if (canWriteSettings())
			{
				// Nothing resumes when either pending value was already cleared.
				if (pendingRequestCode != -1 && pendingIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setRingtoneOf(int index, int ringtoneType)
	{
		// check if external storage is mounted
		String state = Environment.getExternalStorageState();
		// The checks run in this order: storage mounted, playlist present, index valid, not a live
		// stream, and telephony for the ringtone type. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					// live streams can't be used
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// see if we can do ringtone
					if (!(isPhoneCapable()) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the ringtone
					// type; its reply arrives as a local broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used in this class have names; any other
				// type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	/// playlist
	////////////////////////////////////////////////////////////////////////

	private void expandPlaylist()
	{
		// The template playlist is handed to the manager through its static slot, and the resource
		// array ids travel in the intent. The manager saves after expanding and broadcasts
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264543_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio264543/radio_playlist_1041433_437239_264543";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The id and modes match the resource-built path, so the expanded list is recognised by
		// isSamePlaylist.
		Radio264543_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264543_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264543_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264543_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264543_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264543_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

      // show progress wheel
      updateRefreshItem();
	}

	/////////////////////////////////////////////////////////////////////////////
	/// refresh list
	///////////////////////////////////////////////////////////////////////////

	private void refreshList()
	{
		// bind the list to the adapter
      if (recyclerView == null)
         return;

      // The adapter is created once; later refreshes swap in the new playlist.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_radio264543));
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Scrolls back to the first fully visible row that savePosition stored, or to row 0 if none
      // was stored.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int idx = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(idx);
		}

      // Autoplay needs both a playlist and a service. If either is missing, autoPlay stays set and
      // onServiceConnected tries again.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlay)
         {
            boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist))
            {
               playTrack(0);
            }
         }
         else
            return;
         // Reached only after an autoplay attempt, so plain autoplay is tried at most once.
         autoPlay = false;
      }
   }

   @Override
   public final void onItemClick(int index)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (index < 0)
         return;
      playTrack(index);
      activityName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264543");
   }

   private void playTrack(int index)
   {
      // The selection moves even without a service, so the list can show it.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      // The item comes from the adapter, so the index must be valid for the adapter's playlist.
      AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
      if (item == null || audioService == null)
         return;

      // tell audio service to play this item
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
      startService(intent);

      // Nulling the cached view makes the next refreshPlaybackUi write the new track's title.
      trackTitleView = null;

      // bind the service if it isn't
      if (!serviceBound)
      {
         serviceBinding = true;
         // The same play intent is used to bind. Once connected, onServiceConnected refreshes the
         // UI, which replaces the call below.
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         return;
      }

      refreshPlaybackUi();
   }

   private void savePosition()
	{
      if (layoutManager != null)
      {
         // NO_POSITION, as with an empty list, is stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
	               // The player state is saved by enum name together with the current index.
	               editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before the activity stops.
               editor.commit();
            }
         }
      }
	}

   // match the new playlist to the playlist the service is playing
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // When the service's list differs from our previous one but shares an id with the new
            // list, the service's current track is located in the new list.
            if (!servicePlaylist.matches(this.playlist))
            {
               // A service playing some other playlist is left alone, apart from the handover
               // below.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // if our track is different than theirs, find it in the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // When the service's index does not match its current item, the item is searched
               // for first by item and then by uri; an index of -1 leaves the new list's selection
               // unchanged.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null)
                  {
                     index = newPlaylist.indexOf(audioItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(audioItem.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // get the service player state
            newPlaylist.playerState = audioService.getState();
         }

         // The new playlist becomes the service's playlist even if the service had none.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

	// callback from the playlist manager
   public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
         String action = intent.getAction();
         boolean isCurrentPlaylist = false;

         // isCurrentPlaylist is computed against the old playlist before it is replaced, so it
         // tells whether the service was on our list or on none.
         if ("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
               isCurrentPlaylist = true;

            // Repeat and shuffle modes are carried over from before, because the manager's copy
            // does not keep them.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            // The loaded list is read from the manager's static slot, not from the intent.
            Playlist serviceList = Radio264543_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null)
            {
               playlist = serviceList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               // Saving again stores the synced index and modes.
               savePlaylist();

               // The service follows the new instance only if it was on our list or had no list.
               if (isCurrentPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               // A paused service on this list resumes blinking after the swap.
               if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                  startBlinking();
            }
         }
         else if ("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When loading fails, the playlist is rebuilt from resources through the manager.
            expandPlaylist();
         }
         else if ("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
               isCurrentPlaylist = true;

            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            Playlist serviceList = Radio264543_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null)
            {
               playlist = serviceList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();

               if (isCurrentPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // Progress is hidden even when the manager has no playlist to offer.
            hideRefreshItem();
         }
         else if (!"com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra names a PlaylistStatus value; valueOf throws
            // IllegalArgumentException for any other string.
            String message = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
            if (message != null)
				{
					// Only ERROR_EXPANDING ends the refresh progress; load and save errors change
					// nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status)
               {
						case ERROR_SAVING:
						case ERROR_LOADING:
                     break;

	               case ERROR_EXPANDING:
	                  hideRefreshItem();
                     break;

                  default:
                     break;
					}
				}
         }
		}
	}

   ////////////////////////////////////////////////////////////////////
   // dialogs
   ////////////////////////////////////////////////////////////////////

   @Override
   protected Dialog onCreateDialog(int id)
   {
   	switch (id)
   	{
   		case DIALOG_TRACK_INFO:
   		{
            // The view is kept in trackInfoView so that onPrepareDialog can fill it each time the
            // dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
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
   		}

   		case DIALOG_GET_TRACK_INFO:
   		{
   			// Indeterminate because the fetch gives no progress.
   			ProgressDialog progressDialog = new ProgressDialog(this);
   			progressDialog.setMessage(getString(R.string.getting_track_info));
   			progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
					@Override
               public final void onCancel(DialogInterface dialog)
					{
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							// Removing the dialog makes the next showDialog build a new one, so
							// the fetch runs again with a fresh item.
							Radio264543.this.removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
            });
   			return progressDialog;
   		}

   		default:
   			return super.onCreateDialog(id);
		}
   }

   ////////////////////////////////////////////////////////////////////////
   /// audio service event receivers
   ///////////////////////////////////////////////////////////////////////

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts about other playlists are ignored.
         if (!isPlayingThisPlaylist())
            return;

         if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
         {
            String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
            intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

            // The state extra is an enum name; valueOf throws for any other string.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
            switch (state)
            {
               case Preparing:
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  setPlayPauseVisible(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               }

               case Stopped:
               {
                  // A stop resets the time, shows the play button and ends blinking.
                  resetProgress();
                  setPlayPauseVisible(false);
                  stopBlinking();

            		// blank out the status text, unless there is a top level error message
            		if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
                  	setTrackTitle("");
                  break;
               }

               case Playing:
               {
                  refreshPlaybackUi();
                  setPlayPauseVisible(true);
                  stopBlinking();
                  break;
               }

               case Paused:
               {
                  // A pause shows the play button and makes the time blink until playback resumes
                  // or stops.
                  setPlayPauseVisible(false);
                  startBlinking();
                  break;
               }

               default:
                  break;
            }

            // update the views
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows are redrawn so each row's playing or paused state updates.
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing extra counts as position 0.
               int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else
            {
					int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String track = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track string. When stopped, other text is blanked unless
            // the status already shows no_track.
            if (track == null || track.length() == 0)
               track = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
	            // blank out the status text, unless there is a top level error message
               if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
                  track = "";
            }
            setTrackTitle(track);
         }
         else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
         {
            // nothing to do
         }
         else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
         {
            // Error messages replace the title, and statusText with it.
            String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
         }
      }
   }

   private void setTrackTitle(String text)
   {
      // statusText is updated even when no title view exists, so the text survives into saved
      // state.
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   private void stopBlinking()
   {
      if (blinkTimer != null && timeCurrentView != null)
      {
         blinkTimer.stop();
         // The timer may stop mid-phase, so the time is forced visible.
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking()
   {
      // Starts toggling the current-time view through blinkTimer's runnable.
      if (blinkTimer != null)
         blinkTimer.start();
   }

   private void resetProgress()
   {
      // This is the only place seekBar is looked up, so a seek bar first appears after a reset.
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setTimeText("0:00");
   }

   // callback from ringtone service
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
      SharedPreferences prefs = getPrefs();
      // Order of precedence: the saved preference, then the playlist, then the service, then
      // SEQUENTIAL.
      String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      // The stored name must be a ShuffleMode constant, or valueOf throws.
      Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

      if (shuffleMode != null)
			return shuffleMode;

		// return mode from playlist
		if (playlist != null)
			return playlist.shuffleMode;

		// return mode from audioService
		if (audioService != null)
			return audioService.getShuffleMode();

		// return default
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// set in playlist
		if (playlist != null)
			playlist.shuffleMode = mode;

		// set in audioService
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's list may be our own instance; setting the mode twice is harmless.
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// This key is the same one currentShuffleMode reads, so the choice persists.
				editor.putString(SHUFFLE_MODE_PREFNAME, mode.name());
				editor.commit();
			}
		}

		if (message != null && (message.length() > 0))
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter, while our playlist's field is set
		// directly.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFNAME, mode.name());
				editor.commit();
			}
		}

		if (message != null && (message.length() > 0))
			showToast(message);
	}

	private final static String SHUFFLE_MODE_PREFNAME = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_PREFNAME = "REPEAT_MODE";

	private SharedPreferences getPrefs()
	{
		// A shared named file, separate from getPreferences, which holds this activity's list
		// position.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as phone capable.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean cachedFileExists(String path)
	{
		// False for an empty path or when the cache service is unbound; otherwise the cache
		// service resolves the path and the file's existence decides.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on each start.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// The service is bound only when neither bound nor binding, so repeated starts do not
		// stack bindings.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Registration happens only when the field is null, which is after onCreate or onStop.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, so a broadcast must carry that category to
			// match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

      if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

      if (PlaylistManagerReceiverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiverReceiver = new PlaylistManagerReceiver();
			if (PlaylistManagerReceiverReceiver != null)
			{
				localBroadcastManager.registerReceiver(PlaylistManagerReceiverReceiver, filter);
			}
		}

		// Has an effect only when a service reference exists, for example one kept from before an
		// onStop.
		refreshPlaybackUi();
	}

   private void refreshPlaybackUi()
   {
      // Nothing updates unless the service is on this playlist.
      if (audioService != null && isPlayingThisPlaylist())
      {
         if (audioService.hasTrack())
         {
            // The title is written only when the view is not cached, which is after playTrack or
            // onStop.
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }

            // set current time
            int time = audioService.getPosition();
            // A position of -1 shows as 0:00.
            String timeText = ((time != -1) ? TimeFormatter.format(time) : "0:00");
            setTimeText(timeText);

            // update periodically if playing
            if (audioService.isPlaying() && timeCurrentView != null)
            {
               // Removing the callback first keeps only one progress loop pending.
               timeCurrentView.removeCallbacks(progressRunnable);
               timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
         }
         else
         {
            setTimeText("0:00");
         }

         // The play/pause buttons follow the service's actual playing state.
         setPlayPauseVisible(audioService.isPlaying());
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		isServiceRecreated = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only during a fetch; its presence on restore is what marks the fetch
		// as interrupted.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

////////////////////////////////////////////////////
//	show native alert dialog with components of track info
////////////////////////////////////////////////////

	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
      // Clears the pending fetch before posting, so a save that happens meanwhile does not record
      // it again.
      pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, on the main
					// thread.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;

					// show the data we have
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

               isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcast;
		// The comparison is by reference against StreamInfo.empty(), so only that shared instance
		// counts as having no info.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String breakLine = System.getProperty("line.separator");
			// Example: title "Station" and song "Tune" give "Station", two line separators, then
			// "Tune"; an empty song title leaves just "Station". The stats text after it starts
			// with online or offline, depending on whether status is nonzero.
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + breakLine + breakLine + streamInfo.getSongTitle() : audioItem.title;

         // format shoutcast stats into a string
			shoutcast = new StringBuilder()
				.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(breakLine)
				.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(breakLine)
				.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(breakLine)
				.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(breakLine)
				.append(getString(R.string.metadata_bitrate, streamInfo.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// for everything showTrackInfo shows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, so the view always shows the current trackInfo fields.
		if (id == DIALOG_TRACK_INFO)
		{
         // Fields are applied only while showingTrackInfo is set and the view exists.
         if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				// title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title is shown as the track_has_no_title string.
				if (textView != null)
               textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				// artist
				View textHeading = trackInfoView.findViewById(R.id.artist_heading);
				View textLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section hides its heading, line and text together when its value is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (textHeading != null)
						textHeading.setVisibility(View.VISIBLE);
					if (textLine != null)
						textLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
						textHeading.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// album
				textHeading = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (textHeading != null)
						textHeading.setVisibility(View.VISIBLE);
					if (textLine != null)
						textLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
						textHeading.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// year
				textHeading = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (textHeading != null)
						textHeading.setVisibility(View.VISIBLE);
					if (textLine != null)
						textLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
						textHeading.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// shoutcast info that is stream specific
				textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// Only stream results fill this section; file info sets it to an empty string.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (textHeading != null)
						textHeading.setVisibility(View.VISIBLE);
					if (textLine != null)
						textLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
						textHeading.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// description
				textHeading = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (textHeading != null)
						textHeading.setVisibility(View.VISIBLE);
					if (textLine != null)
						textLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// do this on a handler so textview is calculated first
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting the scroll waits until the text has been laid out, so the
							// restored offset is still valid.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (textHeading != null)
						textHeading.setVisibility(View.GONE);
					if (textLine != null)
						textLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
         // This branch starts the fetch each time the progress dialog is prepared.
         final AudioItem audioItem = pendingTrackItem;
         // Without an item there is nothing to fetch, so the dialog is removed through a post.
         if (audioItem == null)
         {
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               });
            }
            return;
         }

         // get the track info
         if (audioItem.type.isLiveStream())
         {
            // A stream whose uri matches lastBadHtml skips the request and shows empty info at
            // once.
            if (isNewHtml(audioItem.uri))
            {
               pendingTrackItem = audioItem;
               StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
               {
                  @Override
                  public void onStreamInfo(StreamInfo streamInfo)
                  {
                     showTrackInfo(audioItem, streamInfo);
                  }

                  @Override
                  public void onError(String url, int code)
                  {
                     // onStreamInfo follows with the empty info.
                  }
               };
               StreamInfoTask task = new StreamInfoTask(listener);
               pendingTrackTask = task;
               task.execute(new String[]{audioItem.uri});
               return;
            }
            // Empty info shows only the title and description.
            showTrackInfo(audioItem, StreamInfo.empty());
            return;
         }

         // Local and remote files share one listener, which builds the info fields on the main
         // thread.
         pendingTrackItem = audioItem;
         TrackInfoListener listener = new TrackInfoListener()
         {
            @Override
            public void onTrackInfo(final TrackInfo info)
            {
               pendingTrackTask = null;
               pendingTrackItem = null;
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                        // A null result leaves artist, album and year empty, so those sections are
                        // hidden.
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                  });
               }
            }
         };
         // Assets are opened from the playlist folder. Example: folder "music" and uri "a.mp3"
         // give "music/a.mp3", while an empty or null folder uses the uri alone.
         if (audioItem.isAsset())
         {
            // local file
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTrackTask = task;
            try
            {
               String filename = audioItem.uri;
               String folder = playlist != null ? playlist.folder : null;
               String path = (folder != null && !("".equals(folder))) ? folder + "/" + filename : filename;
               task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
               return;
            }
            catch (IOException x)
            {
               x.printStackTrace();
               pendingTrackTask = null;
               pendingTrackItem = null;
               // If the asset cannot be opened, the dialog falls back to the item's own title and
               // description.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        // use the basic info from the audio item
                        showTrackInfo(audioItem, null);
                     }
                  });
               }
               return;
            }
         }

         // remote file
         RemoteInfoTask task = new RemoteInfoTask(listener);
         // Remote files are fetched from the item's uri.
         pendingTrackTask = task;
         task.execute(new String[]{audioItem.uri});
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null uri is never new.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264543.PlaylistManager.action.SAVE", null, this, Radio264543_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264543_playlist.json");
      // The manager reads the list from its static slot; the intent only carries the file name.
      Radio264543_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving.
		if (playlistIsExpandable && ! Radio264543_PlaylistManager.isSaving(this))
			savePlaylist();

      if (refreshTask != null)
      {
         refreshTask.cancel(true);
         refreshTask = null;
      }

		// Unbinds only a connected service; a bind still pending keeps serviceBinding set.
		if (serviceBound)
		{
         unbindService(serviceConnection);
			serviceBound = false;
         serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

      if (setRingtoneReceiver != null)
		{
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

      if (PlaylistManagerReceiverReceiver != null)
		{
         localBroadcastManager.unregisterReceiver(PlaylistManagerReceiverReceiver);
			PlaylistManagerReceiverReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);

		// Nulling the views makes them be found again and makes the title get refreshed after
		// restart.
		trackTitleView = null;
      seekBar = null;

      // Collapses refresh progress and clears any pending progress request.
      hideRefreshItem();
	}

   private void updateRefreshItem()
   {
      // The expanded action view serves as the progress indicator.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      // With no menu item yet, the request is remembered for onCreateOptionsMenu.
      progressWhenReady = (refreshMenuItem == null);
   }

   private void hideRefreshItem()
   {
      // Collapses the progress view and drops any progress request that is still waiting.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      progressWhenReady = false;
   }

//////////////////////////////////////////////////////////
// setup
//////////////////////////////////////////////////////////

	@Override
	protected void setContentView()
	{
		// The controls stub, recycler and ad layout that onCreate looks up all come from
		// audio_main.
		setContentView(R.layout.audio_main);
	}

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      // -1 means the swatch gave no background color, and the controls keep their background.
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;

         LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsLayout != null)
            controlsLayout.setBackgroundColor(toolbarColor);
      }

      // A swatch text color of -1 falls back to the theme color in applyToolbarColors.
      applyToolbarColors(textColor);
   }

	private void applyToolbarColors(int titleTextColor)
	{
		// -1 means take the text color from the toolbar theme
		if (titleTextColor == -1)
		{
			// If the theme id is 0, textColor keeps its previous value.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.textColor = titleTextColor;
			}
		}
		else
		{
			this.textColor = titleTextColor;
		}

		// The accent color is computed from the theme when one exists; otherwise iconColor is the
		// text color.
		iconColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		// change the color of the image buttons
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		// set controls
      TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		// These local views shadow the fields of the same name, so the cached views are left
		// unchanged.
		if (trackTitleView != null)
			trackTitleView.setTextColor(textColor);
      TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(textColor);
      ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Returning false leaves window coloring to the base class's default path.
		return false;
	}

	////////////////////////////////////////////////////
	// checks the cache state of the playlist items
	////////////////////////////////////////////////////

	final class CacheStateTask extends AsyncTask
	{
		Radio264543 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles each item's cache record with files on disk and with the playback state;
			// changed reports whether the rows need redrawing.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageReady = NetworkState.isWifi();
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service is on another list, currentItem is AudioItem.empty(), so no
					// item counts as current.
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							// Items with no cache record skip the file checks but can still be
							// marked as current below.
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An item marked cached loses the mark when storageReady is false
								// or its file is gone.
								if (cacheItem.cached)
								{
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.markCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes cached if its file exists;
									// otherwise its state is reset to NONE.
									if (storageReady && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.markCached(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again only when downloading is allowed
								// and the item can be cached.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.queueDownload(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
								{
									// Only the current item may stay PLAYING or STREAMING; any
									// other item is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// a current item in any other state is skipped.
							if (playingThisList && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run, with the same rules as above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A cached item whose file is present is already consistent
									// and is skipped.
									if (storageReady && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.markCached(uri, false);
								}
								else
								{
									// Only finished downloads are checked; items in every other
									// state are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReady && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.markCached(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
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
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
