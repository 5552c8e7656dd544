/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio264223_PlaylistManager to load or expand it; the manager replies with local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes all of it. When the service connects, playerConnection reconciles the two playlists and
 * runs a one-time auto-play. Buttons, list clicks and context menu items become service intents,
 * dialogs, permission requests or helper-service starts, with shared fields carrying state between
 * these asynchronous callbacks.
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
 * Acts as click listener for the transport buttons and receives the adapter's row click and row
 * context-menu callbacks; the adapter gets this instance for all three roles in refreshTrackList.
 */
public class Radio264223 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * File name used for every PlaylistManager load and save request and for the load intent
	 * nested in the download-and-play PendingIntent, so all of them refer to the same stored
	 * playlist.
	 */
	protected static final String PLAYLIST_NAME = "Radio264223_playlist.json";

	/**
	 * Keys in the activity's private preferences, written together by savePlaylistPosition;
	 * LIST_INDEX is read back by refreshTrackList to restore the scroll position.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; GETTING_TRACK_INFO holds
	 * the parcelable pendingTrack and is written only when a lookup is in flight.
	 */
	private static final String SHOWN_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Request codes for the storage permission request; the same value is kept in
	 * pendingRequestCode and selects the ringtone type in onRequestPermissionsResult.
	 * REQUEST_WRITE_SETTINGS is kept apart because it goes through startActivityForResult instead.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. Each entry added in onCreateItemContextMenu uses one of these as
	 * group and the track index as item id, so onContextItemSelected switches on the group and
	 * reads the index from the item id.
	 */
	private static final int RINGTONE_MENU_ID = Menu.FIRST;
	private static final int NOTIFY_MENU_ID = Menu.FIRST + 1;
	private static final int ALARM_MENU_ID = Menu.FIRST + 2;
	private static final int SHARE_MENU_ID = Menu.FIRST + 3;
	private static final int TRACK_INFO_ID = Menu.FIRST + 5;

	/**
	 * Ids for the activity's managed dialogs: onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills or starts it on every showDialog until removeDialog discards it.
	 */
	private static final int	DIALOG_TRACK_INFO = 2;
	private static final int    DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean	useDefaults = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private	   static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Remember which ringtone type (request code) and which track index wait on a permission or
	 * settings grant; -1 in both means nothing is pending. Every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionResult = -1;
	/**
	 * Reassigned from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat taps replace the text
     * shown instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Set from the toolbar swatch and used to paint the music controls. The two text colors below
     * are overwritten by applyToolbarColors, which onCreate always calls.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    private LocalBroadcastManager broadcastManager;

	/**
	 * The list this activity shows. It starts null and is built in onCreate, replaced by the
	 * PlaylistManager's object on load or expand, or swapped for the service's own object when
	 * both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding is
	 * set as soon as bindService is issued, so onStart does not bind a second time while a bind is
	 * still pending.
	 */
	private boolean serviceBound, cacheBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    private TrackInfoLoader cacheDialog;

	/**
	 * Gate the context-menu entries and their handlers: ringtone, notification and alarm actions
	 * start disabled, sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean shareVisible = true;

	/**
	 * Lowercases the activity type and appends a suffix: "Radio" becomes "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
    	return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists so it can be saved in
	 * the bundle; the receiver compares it with the no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * Passed unchanged to StationNames.getName to build the fallback share text.
	 */
	int appNameResId = -1;


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Empty body without a super call, so any base-class handling of this hook does not run for
	 * this activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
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
     * Called with the toolbar's swatch colors; -1 as background means no color, so the music
     * controls keep their layout color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // The text color goes through applyToolbarColors, where -1 selects the theme's text color
        // instead.
        applyToolbarColors(textColor);
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Radio264223_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Radio");
	}

	/**
	 * Delegates to the static checker shared by all instances.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The framework calls this only when the activity is being recreated for a configuration
	 * change; the flag records that and onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        retainedForConfigChange = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, saved state is
	 * restored before the playlist decision (which reads showingTrackInfo), and the intent's
	 * auto-play request is read before any playlist can trigger playback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Used to register and unregister the three receivers; local broadcasts reach only this
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264223_activity_title);

		/* See if we need to create a music/media control layout */
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The music_controls id may be absent from the layout, in which case no controls are
		// inflated and the button lookups below stay null.
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id given to it by radio_controls instead of taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			// When inflation yields no view, the stub is hidden so it takes no space.
			if (inflatedView == null)
				musicControls.setVisibility(View.GONE);
		}

		/* Assign button listeners for music/media controls */
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// A layout without a play control leaves playButton null; only controls that exist are
		// wired to onClick, and pause and stop follow the same rule.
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

		// Row changes do not resize the RecyclerView itself, so the list skips a relayout on each
		// adapter update.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track-info dialog was showing or a lookup was in flight at save time; it
		// makes the saved playlist load with a max age of 0 instead of 86400000 ms (one day).
		boolean trackInfoPending = false;

		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOWN_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pendingTrack means an info lookup was interrupted by recreation, which
            // counts as track info pending.
            if (pendingTrack != null)
            	trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// The restored status text is pushed to the title view at once so the bar does not
			// show its layout default until the service reports.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;

		/* Check for an audio track to play */
		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh start honors the AutoPlayTrack extra; on recreation it becomes -1 so
			// rotating the screen does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		/* Auto-play only on a fresh start that did not come from the notification */
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While a PlaylistManager operation for this activity is running, its result broadcast
		// will deliver the playlist, so no new request is made here.
		if (! Radio264223_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264223_track_types, R.array.Radio264223_track_files);
			if (playlistExpandable)
			{
				// Expandable playlists always get the refresh action, and the saved copy is
				// requested; the result arrives at PlaylistManagerReceiver only after onStart has
				// registered it.
				needRefreshAction = true;
				/* Get the expanded playlist if we already have it. If we don't, PlaylistManager will
				 * send a broadcast with it later. */
				requestPlaylistLoad(! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once; the shuffle mode comes from getPlaylistMode, with repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio264223/radio_playlist_1041433_437239_264223";
				expander = expander.fromResources(this, R.array.Radio264223_track_files, R.array.Radio264223_track_titles, R.array.Radio264223_track_descriptions, R.array.Radio264223_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// On recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264223_track_types, R.array.Radio264223_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the running operation is an expansion, the refresh spinner is shown, or deferred
			// until the menu exists.
			if (Radio264223_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

		// Saved so the rotation in effect at creation is known; it stays -1 when no display is
		// returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Asks the PlaylistManager service to read PLAYLIST_NAME; the answer is a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long expiryMillisecs)
	{
		/* Request a load of the saved playlist */
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.action.LOAD", null, this, Radio264223_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		/* If the saved playlist has expired, the broadcast will signal a failure and we'll
		 * make a new one and ask PlaylistManager to save it. */
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
		// The manager runs as a started service, so the request proceeds even if the activity
		// stops before it finishes.
		startService(intent);
	}

	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
    private boolean retainedForConfigChange;

	private boolean needRefreshAction;

	/**
	 * Saves through the PlaylistManager service; the playlist is not put in the intent but handed
	 * over through the manager's static current playlist, the same slot getCurrentPlaylist reads
	 * after a load.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.action.SAVE", null, this, Radio264223_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Radio264223_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row together with the playlist's state and current index;
	 * onPause and the refresh action call it.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION appears when no row is fully visible, for example an empty list, and is
			// stored as row 0.
			int lastTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastTrack == RecyclerView.NO_POSITION)
				lastTrack = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, lastTrack);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before the pause or
					// the refresh continues.
					editor.commit();
				}
			}
		}
	}

	private int displayRotation = -1;

	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can redraw it and so it
	 * survives recreation through the bundle.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info lookup is about to start or running; set before showDialog, consumed by
	 * onPrepareDialog and cleared on result, cancel or failure.
	 */
	AudioItem pendingTrack;

    TrackInfoTask infoTask;

	/**
	 * Compared by isNewHtml so a live-stream URI held here gets an empty info result without a new
	 * lookup; volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the dialog removals rely on that.
     */
    private final Handler handler = new Handler();

	/**
	 * Builds each managed dialog once; filling its views and starting lookups happens in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle
				(
					R.string.track_info_dialog_title
				)
				.setView(trackInfoView)
				.setPositiveButton
				(
					android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						// OK and cancel both clear showingTrackInfo, so a closed dialog is not
						// reported as showing in the saved state.
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}
				)
				.create();
			  }

			case DIALOG_GETTING_TRACK_INFO:
			{
			    // Indeterminate progress shown while an info task runs.
			    final ProgressDialog progress = new ProgressDialog(this);
			    progress.setMessage(getString(R.string.getting_track_info));
			    progress.setIndeterminate(true);
				progress.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						// Cancelling stops the task and clears pendingTrack; removeDialog discards
						// the dialog so the next showDialog rebuilds it and onPrepareDialog starts
						// a fresh lookup.
						public void onCancel(DialogInterface dialogInterface)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);
			    return(progress);
			 }
		}

		return(super.onCreateDialog(id));
	}

	/**
	 * Binds the audio service on every start and registers the receivers that were unregistered in
	 * onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Skipped while bound or while a bind is already pending, so a restart does not stack
		// connections.
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			// The START action with player type 3 plus BIND_AUTO_CREATE creates the service if it
			// is not running; onServiceConnected follows asynchronously.
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep a receiver from being registered twice; onStop clears each
		// reference after unregistering it.
		if (audioReceiver == null)
		{
			/* Register to receive state information from the AudioService */
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
	        filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
	        filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			/* Register to receive state information from the PlaylistManager */
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until audioService is set, which happens in onServiceConnected, so the real
		// refresh of the bar comes from there.
		updateNowPlayingUi();

	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels background work, unbinds, unregisters,
	 * and stops the timers that touch views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// No save request while the manager is already saving, so two saves of the same file do
		// not overlap.
		if (playlistExpandable && ! Radio264223_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The sync task reads the activity's fields, so it is cancelled before the service
		// references go stale.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		textBlinker.stop();

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Clearing trackTitleView makes the next updateNowPlayingUi rewrite the title, since it
		// sets the title only when this reference is null.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressWhenReady, so a spinner pending for a menu that no longer exists is
		// not replayed later.
		hideRefreshAction();
	}

	/**
	 * Cancels the info task and drops pendingTrack and the service reference before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/* Stream info is only looked up for html that has not already failed to parse */
	private boolean isNewHtml(final String html)
	{
		return(html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * Called when an info lookup finishes, possibly on a background thread. The task fields are
	 * cleared at once, while all view work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
        infoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post
            (
            	new Runnable()
            	{
            		public void run()
            		{
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String shoutcastText;

                        // A null result or the shared empty instance means no stream data: the
                        // dialog shows only the item title and no stream section.
                        if (info == null || info == StreamInfo.empty())
                        {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        else
                        {
                            /* display song info | listener info | ... in description frame */
                            String crlf = System.getProperty("line.separator");
                            // With a song title the dialog title becomes the item title, two line
                            // separators and the song, e.g. "Station", "", "Song X" on three
                            // lines; without one it is just the item title.
                            trackInfoTitle = info.getSongTitle().length() > 0
                                           ? item.title + crlf + crlf + info.getSongTitle()
                                           : item.title;
            				// Five lines: online or offline (any nonzero status counts as online),
            				// current and unique listeners, peak, maximum, and bitrate, each
            				// formatted by its string resource.
            				shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
			                shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
			                shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
			                shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
			                shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        // Artist, album and year are blanked so onPrepareDialog hides those rows,
                        // and the scroll resets to the top for the new content.
                        trackInfoShoutcast = shoutcastText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
            		}
            	}
            );
        }
	}

    /**
     * Recolors the music controls: -1 means take the text color from the toolbar theme, any other
     * value is used as given. The accent starts as the text color and is replaced by the theme's
     * accent when a toolbar theme exists.
     */
    private void applyToolbarColors(final int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
            this.toolbarTextColor = toolbarTextColor;

        this.toolbarAccentColor = this.toolbarTextColor;

        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
        }

        // Views are looked up by id each time, so this works before or after the button fields are
        // assigned and skips controls the layout lacks.
        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.toolbarTextColor);

        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.toolbarTextColor);

        final ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; back or
     * tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action, then gets storage permission before setting a ringtone. Without
     * permission it requests it, showing the rationale dialog first when the platform asks for
     * one, and the result arrives in onRequestPermissionsResult. With permission it acts
     * immediately.
     */
    private void startRingtoneAction(int requestCode, int itemIndex)
	{
	    pendingRequestCode = requestCode;
	    pendingPermissionResult = itemIndex;

	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    	!= PackageManager.PERMISSION_GRANTED)
	    {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale
	        (
	        	this,
	        	Manifest.permission.WRITE_EXTERNAL_STORAGE
	        ))
	        {
	            // Only OK proceeds to the request, using the saved request code; Cancel, other
	            // buttons and dismissal all clear the pending pair.
	            showConfirmDialog
	            (
        			getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener()
            		{
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        	switch (id)
                        	{
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions
                                    (
                                    	Radio264223.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPermissionResult = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionResult = -1;
                        	}
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                        	pendingRequestCode = -1;
                            pendingPermissionResult = -1;
                        }
                    }
				);
	        }
	        else
	        {
	            // The system dialog's answer is routed by requestCode to
	            // onRequestPermissionsResult.
	            ActivityCompat.requestPermissions
	            (
	            	this,
	                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                requestCode
	            );
	        }
	    }
	    else
	    {
	    	/* Permission is already available */
	        switch (requestCode)
	        {
		        // The request code picks the RingtoneManager type: ringtone, notification or
		        // alarm.
		        case REQUEST_RINGTONE_PERMISSION:
		        	setMediaAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
		        	break;

		        case REQUEST_NOTIFICATION_PERMISSION:
		        	setMediaAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
		        	break;

		        case REQUEST_ALARM_PERMISSION:
		        	setMediaAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
		        	break;
	        }

	        // Cleared only after acting, because setMediaAsRingtone has already received the index
	        // it needs.
	        pendingRequestCode = -1;
	        pendingPermissionResult = -1;
	    }
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return(Settings.System.canWrite(this));
		else
			return(true);
	}

	/**
	 * Sends the user to the system write-settings page for this app. The pending pair survives the
	 * trip so onActivityResult can resume with startRingtoneAction.
	 */
	private void startWriteSettingsAction(int requestCode, int itemIndex)
	{
	    pendingRequestCode = requestCode;
	    pendingPermissionResult = itemIndex;

	    showConfirmDialog
        (
			getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener()
    		{
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                	switch (id)
                	{
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS exists from API 23, the same level
                            // where canWriteSettings can first return false.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page of this app, whose package
                            // is com.dalroren.radio.al.alam.
                            intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPermissionResult = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPermissionResult = -1;
                	}
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialogInterface)
                {
                	pendingRequestCode = -1;
                    pendingPermissionResult = -1;
                }
            }
		);
	}

	/**
	 * The settings page's outcome is judged by canWriteSettings, not resultCode. If granted, the
	 * saved ringtone action continues through the storage-permission step; otherwise the pending
	 * pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// The pending values are checked again because a dismissed confirm dialog may already
			// have reset them.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionResult != -1)
					startRingtoneAction(pendingRequestCode, pendingPermissionResult);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionResult = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The ringtone type comes from the request code and the track index from
	 * pendingPermissionResult, which startRingtoneAction stored before requesting.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case REQUEST_RINGTONE_PERMISSION:
	        {
	            /* If request is cancelled, the result arrays are empty */
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	setMediaAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
	            break;
	        }

	        case REQUEST_NOTIFICATION_PERMISSION:
	        {
	            /* If request is cancelled, the result arrays are empty */
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	setMediaAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        }

	        case REQUEST_ALARM_PERMISSION:
	        {
	            /* If request is cancelled, the result arrays are empty */
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            	setMediaAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
	            break;
	        }

	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }

	    // Runs after every branch, including the default one passed to super, so a later
	    // permission result cannot reuse a stale index.
	    pendingRequestCode = -1;
	    pendingPermissionResult = -1;
	}

	/**
	 * Only the three RingtoneManager types used in this class have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int labelId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return(getString(labelId));
	}

	/**
	 * Checks whether the device has a phone radio
	 */
	private boolean isCellularPhone()
	{
	    // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
	    // phone radio.
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	    return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for the ringtone type a phone radio. Each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the type, and reports
	 * back to SetRingtoneReceiver.
	 */
	private void setMediaAsRingtone(final int itemIndex, final int ringtoneType)
	{
		/* Make sure external storage is present */
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An invalid index gives a null item, which shows the could-not-get-item toast
				// instead of throwing.
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					// Live streams have no fixed file to install, so they are refused with a
					// message naming the requested sound type.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						/* Check cellular capability */
						if (! isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist judges equal to this
	 * one; most UI updates and all receiver handling depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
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

		// Saved on every pause, so the scroll position survives both backgrounding and recreation.
		savePlaylistPosition();

        retainedForConfigChange = false;
	}

	/**
	 * Saves only plain values; the dialog itself is saved by the managed-dialog mechanism, and
	 * onCreate rebuilds the rest from these keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

        if (pendingTrack != null)
        	savedState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        savedState.putString(LAST_BAD_HTML, lastBadHtml);
		savedState.putBoolean(SHOWN_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog shows; otherwise the key is not written
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs only when coming back from stopped, before onStart. An expandable playlist is
	 * re-expanded if the manager's status says EXPANDED, or reloaded with a one-day max age if it
	 * says SAVED; other statuses do nothing here.
	 */
	@Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
			AdManager.refresh();

			// readStatus reports what the manager last did with this activity's playlist, which
			// decides between rebuilding and reading the saved copy.
			PlaylistStatus state = Radio264223_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (state == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
        }
    }

	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Builds the menu and captures the refresh item for showRefreshAction; a spinner requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, share is pinned as a toolbar action with its icon.
		if (shareVisible)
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
			menu.removeItem(R.id.share);

		// Without the refresh action the item is removed and refreshMenuItem cleared, so
		// showRefreshAction only records the request.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	/* Shows the refresh progress, or remembers to show it once the menu item exists */
	private void showRefreshAction()
	{
		// expandActionView shows the item's action view, which serves as the spinner;
		// progressWhenReady is also saved in the bundle, so a deferred spinner survives
		// recreation.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Collapses the spinner if the item exists and always drops any deferred request.
	 */
	private void hideRefreshAction()
	{
        if (refreshMenuItem != null)
        	MenuItemCompat.collapseActionView(refreshMenuItem);

	    progressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}

    /**
     * matched stays true for handled items; false hands the item to the base class, which also
     * happens for the shuffle items after they take effect.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean matched = true;

        switch (item.getItemId())
        {
	    	case R.id.stop:
	    		if (audioService != null)
	    		{
					/* Tell the service to stop */
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	    		break;

	    	// Share text prefers the service's now-playing text (unless it equals no_track), with
	    	// a remote item's URI appended; otherwise the playlist's current item; otherwise a
	    	// line with the station name.
	    	case R.id.share:
	    		String shareText = "";
	    		if (audioService != null && audioService.hasTrack())
	    		{
	    			String nowPlaying = audioService.getNowPlayingText();
	    			if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)))
	    				shareText = getString(R.string.listening_to, nowPlaying);
    				// E.g. now-playing "Song A" on a remote item gives the listening_to text for
    				// "Song A", a space, then the item's URI.
    				AudioItem audio = audioService.getCurrentItem();
    				if (audio != null && audio.isRemote())
    				{
	    		    	if (shareText.length() > 0)
	    		    		shareText += " ";
	    		    	shareText += audio.uri;
    				}
	    		}
	    		else
	    		if (playlist != null && playlist.getCurrentIndex() != -1)
	    		{
	    			shareText = buildListeningToText(playlist.getCurrentItem());
	    		}

	    		if (shareText.length() == 0)
	    			shareText = getString(R.string.listening_to, StationNames.getName(this, appNameResId));

	    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    		sendIntent.setType("text/plain");
	    		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	    		startActivity(sendIntent);
	    		break;

	    	// The scroll position is saved first, because the expanded playlist replaces the
	    	// adapter's data and refreshTrackList scrolls back to it.
	    	case R.id.refresh:
	    		/* Save off current list position of visible items */
	    		savePlaylistPosition();

	    		/* Request the PlaylistManager to expand the playlist again */
	    		startPlaylistExpand();

	    		getAnalyticsEvent();
		        getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264223");
	    		break;

	    	case R.id.goto_current_track:
	    		// No current track
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		break;

	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		matched = false;
	    		break;

	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		matched = false;
	    		break;

	    	case R.id.repeat_mode_off:
	    		if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		else
	    			matched = false;
	    		break;

	    	case R.id.repeat_mode_single:
	    		if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		else
	    			matched = false;
	    		break;

	    	case R.id.repeat_mode_all:
	    		if (playlist != null)
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		else
	    			matched = false;
	    		break;

           default:
        	   matched = false;
	    }
        if (! matched)
        	matched = super.onOptionsItemSelected(item);
        return(matched);
    }

	protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

	/**
	 * Runs on every showDialog: DIALOG_TRACK_INFO copies the stored strings into the view, and
	 * DIALOG_GETTING_TRACK_INFO starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId)
		{
			// Nothing is drawn when the flag is off or the view was never inflated.
			case DIALOG_TRACK_INFO:
				if (! showingTrackInfo || trackInfoView == null)
					break;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}
				// Artist, album, year, stream and description each show heading, divider and text
				// only when their string is non-empty, and hide all three otherwise; showTrackInfo
				// blanks artist, album and year, so those stay hidden for its results.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastFileHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastFileLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastFileText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastFileHeading != null)
						shoutcastFileHeading.setVisibility(View.VISIBLE);
					if (shoutcastFileLine != null)
						shoutcastFileLine.setVisibility(View.VISIBLE);
					if (shoutcastFileText != null)
					{
						shoutcastFileText.setText(trackInfoShoutcast);
						shoutcastFileText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastFileHeading != null)
						shoutcastFileHeading.setVisibility(View.GONE);
					if (shoutcastFileLine != null)
						shoutcastFileLine.setVisibility(View.GONE);
					if (shoutcastFileText != null)
						shoutcastFileText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The restored scroll offset is applied in a posted runnable, after the
						// new text has been laid out; scrolling before layout would be clamped to
						// the old height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post
							(
								new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;

			// Picks one lookup for pendingTrack: a live stream uses StreamInfoTask, a packaged
			// asset AssetInfoTask, anything else RemoteInfoTask. Each task gets a callback built
			// from this activity and the item.
			case DIALOG_GETTING_TRACK_INFO:
		        AudioItem item = pendingTrack;
		        if (item != null)
		        {
		            if (item.type.isLiveStream())
		            {
				        // A live-stream URI equal to lastBadHtml, or a null URI, skips the network
				        // and shows the dialog with empty stream info.
				        if (isNewHtml(item.uri))
				        {
				            /* Save the item that info was looked up for 'cause we may still need it */
				            pendingTrack = item;

				            Radio264223StreamInfoCallback callback = new Radio264223StreamInfoCallback
				            (
				                this,
				                item
				            );

				            infoTask = new StreamInfoTask(callback);
				            ((StreamInfoTask)infoTask).execute(new String[] { item.uri });
				        }
				        else
				        	showTrackInfo(item, StreamInfo.empty());
		            }
		            else
		            {
		                /* Save the item that info was looked up for 'cause we may still need it */
		                pendingTrack = item;

		                Radio264223TrackInfoCallback callback = new Radio264223TrackInfoCallback
				        (
		                    this,
		                    item
				        );

		                String path = item.uri;

		                // Asset paths are prefixed with the playlist folder when one is set:
		                // folder "music" and uri "a.mp3" open "music/a.mp3".
		                if (item.isAsset())
				        {
				            infoTask = new AssetInfoTask(callback);

				            try
				            {
				                path = item.uri;
				                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder))
				                	path = playlist.folder + "/" + path;
				                ((AssetInfoTask)infoTask).execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
				            }
				            catch (IOException e)
				            {
				                /* Error looking up file length */
				                e.printStackTrace();
				                // openFd throws IOException when the asset is missing; the lookup
				                // state is cleared so nothing waits on a task that never started.
				                infoTask = null;
				                pendingTrack = null;

				                /* See that dialog goes away ASAP */
				                if (handler != null)
				                {
				                    // Removal is posted instead of called directly because this
				                    // runs while showDialog is still preparing the same dialog.
				                    handler.post
				                    (
	                                    new Runnable()
	                                    {
	                                        public void run()
	                                        {
	                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
	                                        }
	                                    }
				                    );
				                }
				            }
				        }
				        else
				        {
				            /* Retrieve file information from the remote source */
				            infoTask = new RemoteInfoTask(callback);
				            ((RemoteInfoTask)infoTask).execute(new String[] { item.uri });
				        }
		            }
		        }
		        else
		        {
		            /* No item, so remove the dialog */
		            if (handler != null)
		            {
		                // With no pending item there is nothing to look up, so the progress dialog
		                // is removed in a posted runnable for the same reason.
		                handler.post
		                (
		                	new Runnable()
		                	{
		                		public void run()
		                		{
		                            removeDialog(DIALOG_GETTING_TRACK_INFO);
		                        }
		                    }
		                );
		            }
		        }
			break;
		}
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed once
	 * by onServiceConnected or refreshTrackList.
	 */
	private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; get() may return null, which is why
            // the code below tests audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        	serviceBound = true;

            /* If the Service is already playing something get information */
            updateNowPlayingUi();

            // Reconnecting to a service paused on this playlist restarts the blinking time display
            // that onStop stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
            	if (textBlinker != null)
            		textBlinker.start();
            }

			/* If we have a playlist, see if the Service needs to be updated with the Playlist object and/or track */
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service already holding a non-empty playlist keeps it. When it is the same
					// playlist, the activity adopts the service's object so both share one current
					// index and state; a different playlist is left alone.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// setPlaylist on the adapter makes the rows show the service's object,
						// which the service updates as it plays.
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							/* Use the Service's Playlist object */
							playlist = servicePlaylist;

			        		audioService.playerType = 3;
			        		audioService.setAutoPlay(false);

			                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			                if (adapter != null)
			                    adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						/* Service has no playlist but the Activity was able to load one */
						audioService.setPlaylist(playlist);
		        		// Player type 3 and auto-play off are set each time the activity hands the
		        		// service a playlist or adopts the service's.
		        		audioService.playerType = 3;
		        		audioService.setAutoPlay(false);
					}
					// An explicit track from the launching intent wins over the default auto-play
					// of track 0. Both flags are cleared so auto-play runs once. Playback starts
					// only when the service is stopped, or paused on a different playlist.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this reads stopped, or paused and on a
					// different playlist; a service playing anything, or paused on this playlist,
					// is left as it is.
					boolean mayPlay = audioService.isStopped() || audioService.isPaused() && ! samePlaylist;
					if (autoPlayTrack >= 0)
					{
						if (mayPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else
					if (autoPlayPending)
					{
						if (mayPlay)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
        	serviceBound = false;
        }
    };

    /**
     * On connect the cache service gets a data file selected and a load request for this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264223_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheDialog = null;
        }
    };

	/**
	 * Each tick flips the time view between visible and invisible, making a paused position blink;
	 * the Stopped, Preparing and Playing states stop it and force the view visible.
	 */
	private BlinkTimer textBlinker = new BlinkTimer
	(
	    new Runnable()
	    {
	        public void run()
	        {
            	if (currentTimeView != null)
            	{
	            	currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	                blinkVisible = ! blinkVisible;
            	}
	        }
	    }
	);

	/**
	 * Toggled by textBlinker; its value only says which visibility the next tick sets.
	 */
	private boolean blinkVisible;

	/**
	 * Refreshes the position once and, while the service plays, reschedules itself 1000 ms later
	 * on seekBar or, without one, on the time view; onStop removes it from both.
	 */
	private Runnable progressRunnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	if (audioService != null)
	    	{
	    		if (seekBar != null)
	    		{
			    	// A position of -1 means none known: the seek bar gets -1 and the time shows
			    	// 0:00.
			    	int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
	    		}
	    		else
	    		{
			    	int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
	    		}
	    	}
	    }
	};

	/**
	 * onCreateItemContextMenu stores the track index as the item id and the action as the group
	 * id; an item id of -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();

		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Only records the item and shows the progress dialog; onPrepareDialog picks and
				// starts the lookup.
				case TRACK_INFO_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
			                pendingTrack = audioItem;
			                showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// The write-settings grant is obtained first through the settings screen, then
				// storage permission in startRingtoneAction; both keep the track index in the
				// pending pair.
				case RINGTONE_MENU_ID:
			        if (ringtoneEnabled)
			        {
			            if (canWriteSettings())
			                startRingtoneAction(REQUEST_RINGTONE_PERMISSION, itemIndex);
			            else
			                startWriteSettingsAction(REQUEST_RINGTONE_PERMISSION, itemIndex);
			        }
					break;

				case NOTIFY_MENU_ID:
			        if (notificationEnabled)
			        {
			            if (canWriteSettings())
			                startRingtoneAction(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
			            else
			                startWriteSettingsAction(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
			        }
					break;

				case ALARM_MENU_ID:
			        if (alarmEnabled)
			        {
			            if (canWriteSettings())
			                startRingtoneAction(REQUEST_ALARM_PERMISSION, itemIndex);
			            else
			                startWriteSettingsAction(REQUEST_ALARM_PERMISSION, itemIndex);
			        }
					break;

				// Builds the share text for the long-pressed row rather than the playing track;
				// failures show a toast and start nothing.
				case SHARE_MENU_ID:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						AudioItem sharedItem = null;

						if (playlist != null)
						{
							sharedItem = playlist.getItem(itemIndex);
							if (sharedItem != null)
							{
								String shareText = buildListeningToText(sharedItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							break;
						}
					}
					break;

				// For a remote, non-live item: builds a PendingIntent that later tells
				// AudioService to play this index on this playlist, then asks the cache service to
				// download the file and fire it; without a bound cache service the same request
				// goes out as a DOWNLOAD intent.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
						{
							/* Ask the cache service to download the file and play it */
							int requestCode = RequestCodes.next();
							// The title extra is added only when non-empty.
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				            if (playlist != null)
				            	playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264223_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty())
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							// A second PendingIntent lets whoever fires the play intent reload the
							// saved playlist; each PendingIntent gets its own RequestCodes.next()
							// value so the system does not treat them as the same one.
							Intent loadIntent = Radio264223_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (intent != null)
							{
							    if (cacheService != null)
							    	cacheService.download(audioItem.uri, false, true, intent);
							    else
							    {
							        Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							        /* Specify the absolute URI of the file */
							        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
		        		            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", intent);
							        startService(cacheIntent);
							    }

						        getAnalyticsEvent();
						        getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264223");
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
					}
					break;

				// Queues a background download of a remote, non-live item without auto-play,
				// through the bound service or a DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
						{
							/* Tell the service to download and cache the file */
							if (cacheService != null)
								cacheService.queueDownload(audioItem.uri);
							else
							{
								Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								/* Specify the absolute URI of the file */
								cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
					            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							break;
						}
					}
					break;

				// Cancelling needs the bound cache service; without one the selection is consumed
				// and nothing happens.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							/* Tell the service to cancel the download */
							cacheService.cancelDownload(audioItem.uri);
							break;
						}
					}
					break;

				// Deletes the cached copy through the bound service or, if unbound, a DELETE
				// intent to the cache service.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else
							{
								/* Tell the service to remove the file */
							    Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							    /* Specify the absolute URI of the file */
							    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							    startService(cacheIntent);
							}
							break;
						}
					}
					break;

				// Both groups play the row, the same path as a row tap.
				case 14:
				case 15:
					playTrack(itemIndex);

			        getAnalyticsEvent();
			        getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264223");
					break;

				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
		        		audioService.playerType = 3;
		        		audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
		        		audioService.playerType = 3;
		        		audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Resets the stored playback progress to 0 and, if this row is the one playing,
				// also stops the service first; the list is refreshed only when something changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
			        		audioService.playerType = 3;
			        		audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
								cacheService.updateProgress(playlist.getUri(itemIndex), 0);
							changed = true;
						}
						else
						if (cacheService != null)
						{
							cacheService.updateProgress(playlist.getUri(itemIndex), 0);
							changed = true;
						}
						if (changed)
						{
							/* Update the adapter */
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
		    					adapter.notifyDataSetChanged();
						}
					}
					break;

				// Unknown groups go to the base class; every handled group returns true below.
				default:
					return(super.onContextItemSelected(item));
			}

			return(true);
		}

		return(super.onContextItemSelected(item));
	}

	/**
	 * Requests a fresh expansion from the PlaylistManager. The manager's current playlist is
	 * seeded with id, source, shuffle and repeat but no tracks, while the track resources travel
	 * as ids in the intent. The expanded result is saved and reported as PLAYLIST_EXPANDED, and
	 * the spinner stays until that or ERROR_EXPANDING.
	 */
	protected void startPlaylistExpand()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264223_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio264223/radio_playlist_1041433_437239_264223";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// Seeded before startService so the manager finds these settings when it builds the
		// expanded list.
		Radio264223_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264223_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264223_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264223_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264223_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		/* Request that the PlaylistManager store the expanded playlist */
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The saved PLAYLIST_MODE preference wins; valueOf throws IllegalArgumentException for a
	 * stored name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		// Without a saved mode, falls back to this playlist's mode, then the service's, then
		// SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return(mode);
	}

	/**
	 * Shows the current playlist, restores the saved scroll row and, when the service is already
	 * bound, performs the same one-time auto-play as onServiceConnected; whichever of the two runs
	 * with both playlist and service present consumes it.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as row click and context-menu listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264223));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		/* Restore the saved list position */
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play pending the method returns early, before the flag-clearing
				// line below.
				if (! autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/* Hands a newly loaded playlist to the service, keeping the service's current track where possible */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a new playlist to the service while carrying over the service's current track.
		// Callers assign playlist before calling, so playlist and newPlaylist are the same object
		// here.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (! servicePlaylist.matches(playlist))
				{
					// A service playing a different playlist is left untouched and does not
					// receive the new list.
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service playlist's own index is kept when its item matches what the
					// service reports as current; otherwise the current item is searched in the
					// new list by identity, then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// E.g. the service plays the item at index 4 of its old list; the new
							// list holds it at index 6, so the new current index becomes 6.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copying the service's state keeps the rows' playing or paused markers right once
				// the new list is shown.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Every entry uses the row index as item id; the ringtone entry is also hidden on devices
	 * without a phone radio, matching setMediaAsRingtone's own check.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			/* Track Info, add contextual title */
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_ID, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isCellularPhone())
				menu.add(RINGTONE_MENU_ID, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(NOTIFY_MENU_ID, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(ALARM_MENU_ID, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(SHARE_MENU_ID, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A row tap plays that row and logs a play event; negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex >= 0)
		{
			playTrack(itemIndex);

	        getAnalyticsEvent();
	        getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio264223");
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
	        switch (view.getId())
	        {
	        	case R.id.play:
	        		// Play pushes this playlist to the service and starts its current index, or 0
	        		// when there is no playlist.
	        		if (audioService != null)
	        		{
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;

		                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
		                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					    startService(intent);

				        getAnalyticsEvent();
				        getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264223");
	        		}
                    break;

	        	case R.id.pause:
	    	        if (audioService != null)
	    	        {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
	    	        }
	    		    break;

	        	case R.id.stop:
	    	        if (audioService != null)
	    	        {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
	    	        }
	    		    break;

	        	case R.id.prev:
            		// Previous and next go to the service only while it plays this playlist;
            		// otherwise just the activity's playlist cursor moves and the rows are
            		// redrawn, with no playback.
            		if (isPlayingThisPlaylist())
            		{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
            		}
            		else
            		{
			        	if (playlist != null)
			        	{
			        		playlist.previous();
				        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
			        	}
			        	else
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            		break;

	        	case R.id.next:
            		if (isPlayingThisPlaylist())
            		{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
            		}
            		else
            		{
			        	if (playlist != null)
			        	{
			        		playlist.advance(Playlist.AdvanceReason.MANUAL);
				        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
			        	}
			        	else
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            		break;

	        	case R.id.indicator_shuffle:
	        		// Shuffle toggles against the saved or current mode from getPlaylistMode and
	        		// toasts the new state.
	        		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
	                	/* Shuffle mode off, turn it on */
	                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	                else
	                	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        		break;

	        	case R.id.indicator_repeat:
	        		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
	        		// playlist or mode counts as OFF.
	        		Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	        		switch (repeat)
	        		{
	        			case OFF:
	                        setRepeatMode
	                        (
	                        	Playlist.RepeatMode.ONE_TRACK,
	                        	getString(R.string.repeating_current_song)
	                        );
	        				break;

	        			case ONE_TRACK:
	                        setRepeatMode
	                        (
	                        	Playlist.RepeatMode.ALL_TRACKS,
	                        	getString(R.string.repeating_all_songs)
	                        );
	        				break;

	        			case ALL_TRACKS:
	                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        				break;
	        		}
	        		break;

	        	default:
	        		break;
	        }
		}
	}

	/**
	 * Formats the share line for one item. E.g. title "T", album "A", no artist, year "Y" gives "T
	 * (A, Y)"; artist "R" alone gives "T (R)"; none gives "T". Remote items get their URI
	 * appended, an untitled item uses its URI, and a null item formats an empty string.
	 */
	private String buildListeningToText(final AudioItem selectedAudioItem)
	{
    	String listeningToTitle = "";
    	if (selectedAudioItem != null)
    	{
    		String title = selectedAudioItem.title;
    		if (title != null && title.length() > 0)
    		{
    			String album = selectedAudioItem.album;
				String artist = selectedAudioItem.artist;
				String year = selectedAudioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				listeningToTitle = hasAlbum || hasArtist || hasYear ?
					title + " (" + (hasAlbum ? album + (hasArtist ? ", " + artist : "") + (hasYear ? ", " + year : "") :
					hasArtist ? artist + (hasYear ? ", " + year : "") : year) + ")" : title;
    			if (selectedAudioItem.isRemote())
    				listeningToTitle += " " + selectedAudioItem.uri;
    		}
    		else
    		{
    			String location = selectedAudioItem.uri;
    			if (location != null && location.length() > 0)
    				listeningToTitle = selectedAudioItem.uri;
    		}
    	}
    	return(getString(R.string.listening_to, listeningToTitle));
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects, which may be the
	 * same object, and persists it so getPlaylistMode returns it later.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = newMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = newMode;
		// commit writes synchronously before the optional toast appears.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

    /**
     * Shows the message through the shared Toast, creating it on first use; empty or null text
     * shows nothing.
     */
    private void showToast(final String toastMsg)
    {
        if (toastMsg != null && toastMsg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through its own setter, while the activity's playlist field is set
     * directly; the choice is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * A fixed-name preferences file, separate from the per-activity getPreferences file that holds
	 * the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return(getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE));
	}

    /**
     * statusText is recorded before the view lookup, so the text is kept and saved even when no
     * title view exists.
     */
    private void setTrackTitle(final String title)
	{
    	statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    private void setTimeText(final String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

    private void updatePlayPauseButtons(final boolean paused)
	{
    	// Pause shows and play hides only when the argument is true and the service plays this
    	// playlist; in every other case play shows and pause hides.
    	boolean playing = paused && isPlayingThisPlaylist();

    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null)
    	{
    		if (playing)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
    		if (playing)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
	}

    /**
     * Sets the playlist's current index, then starts the track through the service if the adapter
     * has an item at that index; without an adapter or item nothing is sent.
     */
    private void playTrack(final int trackIndex)
	{
		/* Update new playlist index */
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The item comes from the adapter, so an index the adapter does not hold starts nothing
		// even though the playlist index was already moved.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
	    		audioService.playerType = 3;
	    		audioService.setAutoPlay(false);

	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
	            startService(intent);

	            // Cleared so the following updateNowPlayingUi rewrites the title for the new
	            // track.
	            trackTitleView = null;

	            // When unbound, the same PLAY intent is used to bind, and onServiceConnected
	            // refreshes the UI once connected.
	            if (! serviceBound)
	            {
	    			serviceBinding = true;
	    			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            else
				    updateNowPlayingUi();
			}
		}
	}

    /**
     * Refreshes title, time and play/pause buttons from the service, but only while it plays this
     * playlist.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
        	if (audioService.hasTrack())
        	{
        		/* A track has been loaded, what is its title? */
        		boolean title = trackTitleView == null;
        		// The title is rewritten only when the view reference was cleared, by onStop or
        		// playTrack, so a title set by a broadcast is not overwritten on each call.
        		if (title)
        			setTrackTitle(audioService.getNowPlayingText());

        		/* Set initial time */
        		int currentPosition = audioService.getPosition();
        		// A position of -1 shows 0:00; while playing, the progress runnable is replaced
        		// and restarted 1000 ms later so only one copy ticks.
        		setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
        		if (audioService.isPlaying() && currentTimeView != null)
        		{
        			currentTimeView.removeCallbacks(progressRunnable);
        			currentTimeView.postDelayed(progressRunnable, 1000);
        		}
        	}
        	else
        		setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	/**
	 * Updates the controls from the audio service's broadcasts; every broadcast is ignored unless
	 * the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Checked first, so another playlist's state, position or errors never reach this
			// screen.
			boolean isPlaying = isPlayingThisPlaylist();

			if (! isPlaying)
				return;

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				final String serviceStateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or not a PlaybackState name.
				final AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(serviceStateName);

		        switch (serviceState)
		        {
		            // Stopped resets progress to 0:00, shows play, stops blinking with the time
		            // visible, and blanks the title unless it already shows no_track.
		            case Stopped:
		                if (seekBar == null)
		                	seekBar = (SeekBar) findViewById(R.id.seekbar);

		                if (seekBar != null)
		        		{
							seekBar.setProgress(0);
		        		}
		                setTimeText("0:00");
		                updatePlayPauseButtons(false);

		                if (textBlinker != null && currentTimeView != null)
		                {
		                	textBlinker.stop();
		                	currentTimeView.setVisibility(View.VISIBLE);
		                }

		                if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
		                	setTrackTitle("");
		                break;

		            // Preparing shows the new track's text and the pause control and resets the
		            // progress before playback begins.
		            case Preparing:
		                if (audioService != null)
		                	setTrackTitle(audioService.getNowPlayingText());
		                updatePlayPauseButtons(true);

		                if (textBlinker != null && currentTimeView != null)
                        {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        	seekBar.setProgress(0);
                        setTimeText("0:00");
		                break;

		            case Playing:
		                updateNowPlayingUi();
	                    updatePlayPauseButtons(true);

		                if (textBlinker != null && currentTimeView != null)
		                {
		                	textBlinker.stop();
		                	currentTimeView.setVisibility(View.VISIBLE);
		                }

		                break;

		            // Paused shows play and starts the blinking time display.
		            case Paused:
                        updatePlayPauseButtons(false);
		                if (textBlinker != null)
		                	textBlinker.start();
		                break;

		            default:
		                break;
		        }

		        /* Update the adapter */
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so each row's playing marker follows
				// the service.
				if (adapter != null)
			    	adapter.notifyDataSetChanged();
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					int currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					int currentPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text shows the no_track string. While the service is stopped,
				// new text blanks the title unless the title currently shows no_track.
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
                else
    			{
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
				}
                setTrackTitle(nowPlayingText);
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				// The error text replaces the track title; a missing message leaves the title as
				// it is.
				String errorPayload = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorPayload != null)
					setTrackTitle(errorPayload);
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
        	final String action = intent.getAction();
        	if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
        	{
        	}
        	else
        	if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
        	{
        	}
		}
	}

	/**
	 * Set to null and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the audio service plays. It returns whether any record changed, and onPostExecute then
	 * redraws the rows. Each loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads.
		 */
		Radio264223 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a record is changed, so onPostExecute redraws the list only
			// when needed.
			boolean synced = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
                // A file counts as present only when isWifi is true and the named file exists;
                // isDownloadAllowed decides whether queued downloads are resubmitted.
                boolean isWifi = NetworkState.isWifi();
                boolean hasMobileConnection = NetworkState.isDownloadAllowed();

            	if (activity.audioService != null)
            	{
	            	// When the service plays another playlist, the empty item stands in as now
	            	// playing so no row matches it.
	            	boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	            	AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					/* Examine each item in the playlist and make sure the cache service
					 * reports it correctly */
					for (int i = 0, numTracks = activity.playlist.size(); i < numTracks && ! isCancelled(); i++)
					{
						// For each item the cache knows, a cached flag or DOWNLOADED state is
						// checked against the file; QUEUED items are resubmitted; PLAYING or
						// STREAMING on a row that is not now playing becomes STOPPED.
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isNowPlaying = item.isSameAs(audioItem);

							if (activity.cacheService.containsItem(uri))
							{
								/* The cache knows about it. Is it real? */
								CacheItem status = activity.cacheService.getItem(uri);
								// A cached record whose file is not present loses its cached mark.
								if (status.cached)
								{
									boolean inCache = isWifi && activity.cacheService != null && status.fileName != null && status.fileName.length() > 0
														&& new File(activity.cacheService.getFilePath(status.fileName)).exists();
									if (! inCache)
									{
										activity.cacheService.markCached(uri, false);
										synced = true;
									}
								}
								else
								if (status.state == CacheItem.CacheState.DOWNLOADED)
								{
									// DOWNLOADED becomes cached when the file is present and NONE
									// when it is not.
									boolean inCache = isWifi && activity.cacheService != null && status.fileName != null && status.fileName.length() > 0
														&& new File(activity.cacheService.getFilePath(status.fileName)).exists();
									if (! inCache)
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									else
										activity.cacheService.markCached(uri, true);
									synced = true;
								}
								// The state is read from the record fetched before the changes
								// above, so a record just reset to NONE can still be resubmitted
								// here if it was QUEUED.
								CacheItem.CacheState state = status.state;
								if (hasMobileConnection && state == CacheItem.CacheState.QUEUED)
								{
		                            if (item.isRemote() && ! item.type.isLiveStream())
		                            	activity.cacheService.queueDownload(item.uri);
								}
								else
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									/* It is reported in the cache as playing... */
									if (! samePlaylist || ! isNowPlaying)
									{
										/* Not the now playing */
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										synced = true;
									}
								}
							}
							// The now-playing row gets STREAMING or PLAYING while the service
							// plays and PAUSED while paused; in any other state the row is skipped
							// without counting as a change.
							if (samePlaylist && isNowPlaying)
							{
								/* The track is playing or paused so change track reported status to reflect that state */
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else
								if (activity.audioService.isPaused())
		        					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;

								synced = true;
							}
						}
					}
            	}
            	else
                {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    for (int i = 0, numTracks = activity.playlist.size(); i < numTracks && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String audioUrl = audioItem.uri;
							if (activity.cacheService.containsItem(audioUrl))
							{
								/* If the cache says it's there, find out if it really is or not */
							    CacheItem item = activity.cacheService.getItem(audioUrl);
							    if (item.cached)
							    {
							    	boolean inCache = isWifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
							    						&& new File(activity.cacheService.getFilePath(item.fileName)).exists();
							        if (! inCache)
							        {
							            activity.cacheService.markCached(audioUrl, false);
							            synced = true;
							        }
							    }
							    else
							    if (item.state == CacheItem.CacheState.DOWNLOADED)
							    {
							    	boolean inCache = isWifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0
														&& new File(activity.cacheService.getFilePath(item.fileName)).exists();
							        if (! inCache)
							            activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
							        else
							            activity.cacheService.markCached(audioUrl, true);
							        synced = true;
							    }
						    }
						}
                    }
                }
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// The result is boxed because the raw AsyncTask passes Object to onPostExecute.
			return(new Boolean(synced));
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object taskResult)
		{
			Boolean changed = (Boolean)taskResult;
			// Skipped for cancelled tasks, unchanged results or a missing list.
			if (! isCancelled() && changed.booleanValue() && activity.recyclerView != null)
			{
				/* Update the adapter */
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the PlaylistManager's results and installs the new playlist into the activity, the
	 * service and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	    	// On load, autoPlay is computed before playlist is replaced, because it compares the
	    	// service's playlist with the old one; a service with no playlist also qualifies.
	    	if ("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
				boolean autoPlay = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat comes from the old playlist and shuffle from getPlaylistMode, so the
				// user's modes survive replacing the object.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264223_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order: hand the new list to the service keeping its current track, show it
					// and run any pending auto-play, then save it through the manager.
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					// The service receives the new object when it had no playlist or played the
					// same one, so it plays from the object shown in the list.
					if (autoPlay)
	                {
	    	        	audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	                }
					updateNowPlayingUi();

			        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			        {
			        	if (textBlinker != null)
			        		textBlinker.start();
			        }
				}
	        }
	    	else
	    	if ("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	    		/* Generate this Playlist again */
	    		startPlaylistExpand();
	        }
	    	else
	        if ("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
				// An expansion follows the same steps as a load except the save, which the expand
				// request already asked the manager to do; it also ends the refresh spinner.
				boolean autoPlay = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264223_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (autoPlay)
	                {
	    	        	audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	                }
				}
		        hideRefreshAction();
	        }
	    	else
	    	if ("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
	        else
	        if ("com.dalroren.radio.al.alam.Radio264223.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	// The STATUS extra names a PlaylistStatus; valueOf throws for other names, and
	        	// only ERROR_EXPANDING changes the screen.
	        	String errorPayload = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (errorPayload != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(errorPayload);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Error expanding playlist, take away the progress indicator
					    	hideRefreshAction();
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

	/**
	 * Loads the content ad into the same layout as onCreate once the base class reports a delayed
	 * ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
	}
}
